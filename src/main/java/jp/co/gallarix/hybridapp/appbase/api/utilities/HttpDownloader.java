/*
 * Fetches a URL over HttpURLConnection and streams the response body into outputFile, reporting
 * start, byte progress and a final ResultCode to an optional Listener. The caller sets listener
 * and calls run() once; every callback arrives on the thread running it. Within this class the
 * executor is only a cancel flag: shutting it down from another thread stops the copy loop with
 * CANCELLED, and run() shuts it down itself when done. Status code, content length and response
 * headers stay in public fields for the listener to read.
 */
package jp.co.gallarix.hybridapp.appbase.api.utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ネットワークファイルダウンロードクラス。
 *
 */
class HttpDownloader implements Runnable {

    /**
     * 実行結果
     */
    public enum ResultCode {
        /**
         * SUCCESS also covers HTTP error statuses other than 401, 403 and 407; the server's error
         * body is then what ends up in outputFile.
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
        GET,
        POST,
        PUT;
    }

    /**
     * リスナ
     */
    public interface Listener {
        public void onStart(HttpDownloader downloader);
        public void onProgress(HttpDownloader downloader, long complete, long contentLength);
        public void onFinished(HttpDownloader downloader, ResultCode code);
    }

    /** 読み書きバッファ */
    public final byte[] buffer = new byte[4096];

    /** シャットダウンされていればキャンセル扱い */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** リクエストURL */
    public final URL url;
    /** リクエストヘッダ */
    public final Map<String, String> requestHeaders;
    /** リクエストボディ */
    public final byte[] requestBody;
    /** 送信メソッド */
    public final HttpMethod method;
    /** HTTPステータスコード */
    public int statusCode;
    /** コンテント長 */
    public long contentLength;
    /** レスポンスヘッダ */
    public Map<String, String> responseHeaders;
    /** 出力ファイル */
    public final File outputFile;

    /**
     * Checked for null at each callback point, so with null run() reports nothing.
     */
    public Listener listener;

    /**
     * コンストラクタ。
     *
     * @param url
     *          リクエストURL
     * @param headers
     *          リクエストヘッダ
     * @param data
     *          リクエストボディ（使用されない）
     * @param method
     *          送信メソッド
     * @param output
     *          ダウンロード先出力ファイル
     */
    public HttpDownloader(URL url,
                          Map<String, String> headers,
                          byte[] data,
                          HttpMethod method,
                          File output) {

        this.url = url;
        this.requestHeaders = headers;
        this.requestBody = null;
        this.method = method;
        this.outputFile = output;
    }

    @Override
    public void run() {

        // If openConnection fails or the URL is not HTTP, nothing else runs and onFinished
        // receives this IO_ERROR.
        ResultCode result = ResultCode.IO_ERROR;
        HttpURLConnection conn = null;

        try {
            URLConnection con = url.openConnection();
            conn = (con instanceof HttpURLConnection ? (HttpURLConnection) con : null);
        }
        catch (IOException e) { }

        if (conn != null) {
            result = ResultCode.SUCCESS;

            // 接続設定
            conn.setUseCaches(false);
            conn.setDoInput(true);
            if (requestHeaders != null) {
                for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                    // setRequestProperty replaces any earlier value for the same key, so each map
                    // entry yields exactly one header value.
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // リクエストボディ送信
            if (requestBody != null && (HttpMethod.POST == method || HttpMethod.PUT == method)) {
                OutputStream os = null;
                try {
                    conn.setDoOutput(true);
                    conn.setFixedLengthStreamingMode(requestBody.length);

                    os = conn.getOutputStream();
                    os.write(requestBody);
                    os.flush();
                }
                catch (SocketTimeoutException e) {
                    // A timeout or IO failure while sending leaves result non-SUCCESS, so the
                    // download block is skipped and outputFile is not touched.
                    result = ResultCode.TIMEOUT;
                }
                catch (IOException e) {
                    result = ResultCode.IO_ERROR;
                }
                finally {
                    if (os != null) {
                        try { os.close(); } catch (IOException ignored) { }
                    }
                }
            }

            // ダウンロード
            if (ResultCode.SUCCESS == result) {

                if (listener != null) {
                    listener.onStart(this);
                }

                InputStream is = null;
                OutputStream os = null;
                try {
                    // If this throws, statusCode keeps its previous value, 0 on a first run, so
                    // the auth check below cannot match.
                    statusCode = conn.getResponseCode();
                    // getContentLength gives -1 when the server sends no length, and onProgress
                    // then receives -1 as the total.
                    contentLength = conn.getContentLength();
                    conn.getContentType();

                    // レスポンスヘッダ取得
                    Map<String, List<String>> headerFields = conn.getHeaderFields();
                    if (headerFields != null) {
                        responseHeaders = new HashMap<>();
                        for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                            String key = entry.getKey();
                            // HttpURLConnection lists the status line under a null key; it is kept
                            // out of responseHeaders.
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

                    // HTTPエラーなら、ErrorStreamを取得して読み込む
                    InputStream errorStream = conn.getErrorStream();
                    // For an error status with a body the error stream is non-null, and
                    // getInputStream would throw, so that error body is what gets saved.
                    if (errorStream == null) {
                        is = new BufferedInputStream(conn.getInputStream(), buffer.length);
                    }
                    else {
                        is = new BufferedInputStream(errorStream, buffer.length);
                    }
                    // FileOutputStream creates or truncates outputFile, so any earlier content at
                    // that path is lost from here on.
                    os = new BufferedOutputStream(new FileOutputStream(outputFile), buffer.length);

                    int bufferOffset = 0;
                    long complete = 0;
                    while (true) {
                        // Cancel is polled once per chunk, so a blocked read must return or time
                        // out before a cancel takes effect.
                        if (executor.isShutdown()) {
                            result = ResultCode.CANCELLED;
                            break;
                        }

                        bufferOffset = is.read(buffer);
                        if (bufferOffset < 0) {
                            break;
                        }

                        os.write(buffer, 0, bufferOffset);
                        // With full reads, a 10000-byte body makes onProgress report 4096, 8192,
                        // then 10000.
                        complete += bufferOffset;

                        if (listener != null) {
                            listener.onProgress(this, complete, contentLength);
                        }
                    }

                    os.flush();
                }
                catch (SocketTimeoutException e) {
                    result = ResultCode.TIMEOUT;
                }
                catch (IOException e) {
                    result = ResultCode.IO_ERROR;
                }
                finally {
                    if (os != null) {
                        try { os.close(); } catch (IOException ignored) { }
                    }
                    if (is != null) {
                        try { is.close(); } catch (IOException ignored) { }
                    }
                }

                // 認証エラーになったらOutputFileを消す
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
                        statusCode == HttpURLConnection.HTTP_FORBIDDEN ||
                        statusCode == HttpURLConnection.HTTP_PROXY_AUTH) {
                    // An auth status overrides any other outcome, including CANCELLED, TIMEOUT and
                    // IO_ERROR, as long as the status line was read.
                    result = ResultCode.AUTH_ERROR;
                }

                if (ResultCode.SUCCESS != result) {
                    // Any non-SUCCESS result at this stage deletes outputFile, whether it holds a
                    // partial download, an error body or older content.
                    outputFile.delete();
                }
            }
        }

        // onFinished runs on every path, including a failed connect, and before the executor is
        // shut down here.
        if (listener != null) {
            listener.onFinished(this, result);
        }
        if (!executor.isShutdown()) {
            // After this, a second run() would stop at its first cancel check with CANCELLED.
            executor.shutdown();
        }
    }
}
