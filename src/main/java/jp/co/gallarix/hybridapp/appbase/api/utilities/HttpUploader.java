/*
 * Sends the bytes of the file field as a request body over HttpURLConnection, under a
 * multipart/form-data Content-Type built from the boundary field, then reads the reply into
 * responseBody as UTF-8 text. The caller sets boundary, file and listener on the public fields,
 * then calls run() once; start, upload progress and the final ResultCode reach the Listener on the
 * thread running it. Within this class the executor is only a cancel flag, polled in both the
 * upload and response loops, and run() shuts it down when done. The uploaded file is deleted after
 * any send attempt, and statusCode and responseHeaders stay in public fields.
 */
package jp.co.gallarix.hybridapp.appbase.api.utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTPアップロード
 *
 */
class HttpUploader implements Runnable {

    /**
     * 実行結果
     */
    public enum ResultCode {
        /**
         * SUCCESS also covers HTTP error statuses other than 401, 403 and 407; their error body
         * then lands in responseBody.
         */
        SUCCESS,
        CANCELLED,
        AUTH_ERROR,
        IO_ERROR,
        TIMEOUT;
    }

    /**
     * 送信メソッド
     */
    public enum HttpMethod {
        /**
         * value is the string handed to setRequestMethod.
         */
        POST("POST"),
        PUT("PUT"),
        PATCH("PATCH");

        public final String value;
        HttpMethod(String m) { value = m; }
    }

    /**
     * Content-Transfer Encoding
     */
    public enum TransferEncoding {
        BINARY("binary"),
        BASE64("base64");

        public final String value;
        TransferEncoding(String encoding) { value = encoding; }
    }

    /**
     * リスナ
     */
    public interface Listener {
        public void onStart(HttpUploader upload);
        /**
         * complete and contentLength count request-body bytes taken from the file's length;
         * reading the response reports no progress.
         */
        public void onProgress(HttpUploader upload, long complete, long contentLength);
        public void onFinished(HttpUploader upload, ResultCode code);
    }

    /**
     * アップロードファイル
     */
    public static class UploadFile {
        /** アップロードファイル */
        public File file;
        /** バイト列ファイル */
        public byte[] data;
        /** Fieldname */
        public String fieldName;
        /** ファイル名 */
        public String fileName;
        /** Content-Type */
        public String contentType;
        /** Content-Transfer Encoding */
        public TransferEncoding transferEncoding;

        /**
         * コンストラクタ
         */
        public UploadFile(File file, byte[] data, String fieldName, String fileName, String contentType, TransferEncoding transferEncoding) {
            this.file = file;
            this.data = data;
            this.fieldName = fieldName;
            this.fileName = fileName;
            this.contentType = contentType;
            this.transferEncoding = transferEncoding;
        }
    }

    /** 読み書きバッファ */
    public final byte[] buffer = new byte[4096];

    /** シャットダウンされていればキャンセル扱い */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** リクエストURL */
    public final URL url;
    /** リクエストヘッダ */
    public final Map<String, String> requestHeaders;
    /** 送信メソッド */
    public final HttpMethod method;
    /** HTTPステータスコード */
    public int statusCode;

    public final List<UploadFile> files;

    /**
     * Stays null until response headers are read, so runs that stop earlier leave it null.
     */
    public Map<String, String> responseHeaders;
    /**
     * Set only when the reply is read through without cancel or read error, and decoded as UTF-8
     * whatever charset the server declares.
     */
    public String responseBody;

    /**
     * Checked for null at each callback point, so with null run() reports nothing.
     */
    public Listener listener;

    /** バウンダリ */
    public String boundary;

    /** 送信するファイル */
    public File file = null;

    /**
     * コンストラクタ。
     *
     * @param url
     *          アップロード先のURL
     * @param headers
     *          HTTPヘッダ格納マップ
     * @param method
     *          送信メソッド
     * @param files
     *          UploadFileのリスト
     */
    public HttpUploader(URL url, Map<String, String> headers,
                        HttpMethod method, List<UploadFile> files) {

        this.url = url;
        this.requestHeaders = headers;
        this.method = method;
        this.files = files;
    }

    @Override
    public void run() {

        // If openConnection fails or the URL is not HTTP, this IO_ERROR is the outcome and no
        // request is made.
        ResultCode result = ResultCode.IO_ERROR;
        HttpURLConnection conn = null;

        try {
            URLConnection con = url.openConnection();
            if (con instanceof HttpURLConnection) {
                conn = (HttpURLConnection) con;
                // A refused method throws ProtocolException, an IOException, after conn is already
                // set; the empty catch lets run() go on with the connection's current method.
                conn.setRequestMethod(method.value);
            }
        }
        catch (IOException e) { }

        if (conn != null) {
            result = ResultCode.SUCCESS;

            // 接続設定
            conn.setUseCaches(false);
            conn.setDoInput(true);
            // Set before the caller's headers, so a Content-Type in requestHeaders replaces it;
            // boundary XyZ gives "multipart/form-data; boundary=XyZ".
            conn.setRequestProperty("Content-Type", String.format("multipart/form-data; boundary=%s", boundary));
            if (requestHeaders != null) {
                for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // アップロード開始
            if (listener != null) {
                // onStart fires before any body is sent, even when file later turns out to be
                // missing.
                listener.onStart(this);
            }

            // With file null no body is sent and run() goes straight to the response.
            if (file != null) {
                if (!file.exists()) {
                    // A missing file ends with IO_ERROR, skips the response stage and leaves the
                    // file field as it is.
                    result = ResultCode.IO_ERROR;
                }
                else {
                    // ファイルサイズ
                    long contentLength = file.length();

                    // アップロード
                    conn.setDoOutput(true);
                    // Fixed-length mode sends Content-Length equal to the file size and streams
                    // without buffering the whole body.
                    conn.setFixedLengthStreamingMode(contentLength);
                    // Both streams close on leaving the block; closing the connection stream
                    // completes the request body.
                    try (FileInputStream fis = new FileInputStream(file);
                         OutputStream os = conn.getOutputStream()) {

                        int bufferOffset = 0;
                        long complete = 0;
                        while (true) {
                            // Cancel is polled before each chunk read from the file.
                            if (executor.isShutdown()) {
                                result = ResultCode.CANCELLED;
                                break;
                            }

                            bufferOffset = fis.read(buffer);
                            if (bufferOffset < 0) {
                                break;
                            }

                            os.write(buffer, 0, bufferOffset);
                            complete += bufferOffset;

                            if (listener != null) {
                                // For a 10000-byte file with full reads, onProgress reports 4096,
                                // 8192 and 10000, each out of 10000.
                                listener.onProgress(this, complete, contentLength);
                            }
                        }

                        os.flush();
                    }
                    catch (SocketTimeoutException e) {
                        // A timeout makes result non-SUCCESS, so the response stage is skipped.
                        result = ResultCode.TIMEOUT;
                    }
                    catch (SecurityException | IOException e) {
                        // A cancel leaves the fixed-length body short, so closing the stream
                        // throws; the run stays cancelled.
                        if (ResultCode.CANCELLED != result) {
                            result = ResultCode.IO_ERROR;
                        }
                    }

                    // Runs after every send attempt, whether it succeeded, was cancelled or
                    // failed; clearing the field makes a second run() send no body.
                    file.delete();
                    file = null;
                }
            }

            // レスポンス
            if (ResultCode.SUCCESS == result) {
                try {
                    // getResponseCode waits for the status line; a failure here skips both the
                    // body read and the auth check.
                    statusCode = conn.getResponseCode();
                    conn.getContentLength();
                    conn.getContentType();
                }
                catch (IOException e) {
                    result = ResultCode.IO_ERROR;
                }

                // レスポンスボディ受信
                if (ResultCode.SUCCESS == result) {
                    // For an error status only the error stream is read and the input stream stays
                    // null, which try-with-resources skips on close; an error status without a
                    // body makes getInputStream throw, giving IO_ERROR.
                    try (InputStream errorStream = conn.getErrorStream();
                         InputStream is = (errorStream == null ? conn.getInputStream() : null);
                         ByteArrayOutputStream bos = new ByteArrayOutputStream()) {

                        int bufferOffset = 0;
                        // Headers are gathered only after the streams open, so an IOException from
                        // getInputStream leaves responseHeaders null.
                        Map<String, List<String>> headerFields = conn.getHeaderFields();
                        if (headerFields != null) {
                            responseHeaders = new HashMap<>();
                            for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                                String key = entry.getKey();
                                // HttpURLConnection lists the status line under a null key; it is
                                // kept out of responseHeaders.
                                if (key == null) {
                                    continue;
                                }

                                for (String value : entry.getValue()) {
                                    // Several values of one header are joined with ", ".
                                    String previous = responseHeaders.get(key);
                                    // For example, Set-Cookie values a=1 then b=2 end up stored as
                                    // "a=1, b=2".
                                    responseHeaders.put(key, previous == null ? value : previous + ", " + value);
                                }
                            }
                        }

                        while (true) {
                            // Cancel is polled before each chunk of the response.
                            if (executor.isShutdown()) {
                                result = ResultCode.CANCELLED;
                                break;
                            }

                            bufferOffset = errorStream != null ? errorStream.read(buffer) : is.read(buffer);

                            if (bufferOffset < 0) {
                                break;
                            }

                            // The whole body is buffered before decoding, so a multibyte UTF-8
                            // character split across two chunks still decodes correctly.
                            bos.write(buffer, 0, bufferOffset);
                        }

                        // A cancelled read leaves responseBody unchanged, null on a first run.
                        if (ResultCode.CANCELLED != result) {
                            bos.flush();
                            responseBody = new String(bos.toByteArray(), StandardCharsets.UTF_8);
                        }
                    }
                    catch (IOException e) {
                        result = ResultCode.IO_ERROR;
                    }

                    // 認証エラー判定（キャンセル時は判定しない）
                    if (ResultCode.CANCELLED != result &&
                            (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
                            statusCode == HttpURLConnection.HTTP_FORBIDDEN ||
                            statusCode == HttpURLConnection.HTTP_PROXY_AUTH)) {
                        // Applies after an IO_ERROR while reading the body too, but not after a
                        // cancel, and only once getResponseCode has succeeded.
                        result = ResultCode.AUTH_ERROR;
                    }
                }
            }
        }

        if (listener != null) {
            // onFinished runs on every path, including a failed connect, and before the executor
            // is shut down.
            listener.onFinished(this, result);
        }
        if (!executor.isShutdown()) {
            // After this, a second run() that reaches a body or response loop stops at its first
            // cancel check with CANCELLED.
            executor.shutdown();
        }
    }
}
