package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jp.co.gallarix.hybridapp.LocalContentsServer;
import jp.co.gallarix.hybridapp.SHA;
import jp.co.gallarix.hybridapp.ZipExtractor;
import jp.co.gallarix.hybridapp.ZipExtractorListener;
import jp.co.gallarix.hybridapp.appbase.notification.BaseNotification;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContentsManager implements ZipExtractorListener, ApplicationLifecycleListener {
    /**
     * Held weakly so a running extraction does not keep the Context alive; onFinish skips
     * persisting and cleanup once it has been cleared.
     */
    public WeakReference<Context> contextRef;
    public File contentsDir;
    /**
     * Digest of the archive being installed; currentDigest is the one already installed, and the
     * two only become equal when onFinish sees success.
     */
    public String digest;
    public String currentDigest;
    /**
     * -1 means no version; onFinish resets it to -1 after every update, so it has to be assigned
     * again before each startUpdate.
     */
    public int version = -1;
    public int currentVersion = -1;
    public ContentsUpdateCallback updateCallback;
    public ZipExtractor zipExtractor;
    public File tempFile;
    public ContentsConfig config;
    public int defaultBackgroundColor;
    public String bundledContentsDigest;
    public LocalContentsServer server;
    public int serverPort;
    /**
     * Iterated under synchronized(listeners) in onEnterForeground; cleared references are skipped
     * there but are never removed.
     */
    public final List<WeakReference<ContentsManagerListener>> listeners
            = new ArrayList<>();

    /**
     * Holder idiom: INSTANCE is built when this class is first initialised, which the JVM performs
     * once and thread-safely.
     */
    public static final class InstanceHolder {
        public static final ContentsManager INSTANCE = new ContentsManager();
    }

    /**
     * Bases that resolveUri accepts for a scheme-less relative URI.
     */
    public enum LocalDirectoryRoot {
        CACHE,
        EXTERNAL_CACHE,
        FILES,
        CONTENTS,
    }

    public static ContentsManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Each byte becomes two lowercase hex digits, with negative bytes taken as unsigned: 0x0a
     * gives "0a" and -1 gives "ff". A 32-byte SHA-256 digest therefore gives 64 characters.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b: bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Layout is <root>/<version>/<digest>, so version 3 with digest "ab" gives contents/3/ab; each
     * version directory can hold several digests.
     */
    public static File contentsDirFor(@NonNull Context context, @NonNull String digest, int version) {
        return new File(contentsRootDir(context), String.format(
                Locale.ENGLISH, "%d%s%s", version, File.separator, digest));
    }

    public static File contentsRootDir(@NonNull Context context) {
        return new File(context.getNoBackupFilesDir(), "contents");
    }

    public ContentsManager() {
    }

    /**
     * Returns false without recording the digest or callback when the archive cannot be opened or
     * hashed. On success the directory uses the version field as it is at call time, and
     * completion arrives through onFinish because this object registers itself as the extractor's
     * listener.
     */
    public final boolean startUpdate(@NonNull final Context context, @NonNull final File source,
                                ContentsUpdateCallback callback) {
        zipExtractor = new ZipExtractor();
        if (!zipExtractor.open(source)) {
            return false;
        }
        byte[] sha = new SHA(SHA.DigestType.SHA256).digestFile(source);
        if (null == sha) {
            return false;
        }
        this.digest = toHex(sha);
        this.updateCallback = callback;
        contentsDir = contentsDirFor(context, this.digest, version);
        contextRef = new WeakReference<>(context);
        zipExtractor.listener = new WeakReference<>(this);
        zipExtractor.extract(contentsDir);
        return true;
    }

    @Override
    public void onFinish(int result) {
        if (null != contextRef) {
            Context context = contextRef.get();
            if (null != context) {
                // Result 0 is success. The digest and version are persisted before the in-memory
                // current values change, so a later launch can restore them.
                if (0 == result) {
                    SharedPreferences prefs = context.getSharedPreferences(
                            "contents_manager", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("current_contents_digest", digest);
                    editor.putInt("current_contents_version", version);
                    // apply() writes asynchronously, which is why the in-memory fields are also
                    // updated right away.
                    editor.apply();
                    currentDigest = digest;
                    currentVersion = version;
                    if (null != updateCallback) {
                        updateCallback.onSuccess();
                    }
                } else {
                    if (null != updateCallback) {
                        updateCallback.onFailure();
                    }
                }
                // Remove stale contents directories.
                String versionString = String.valueOf(currentVersion);
                FileUtilities.deleteAll(contentsRootDir(context).listFiles(new DirectoryNameFilter(versionString)), true);
                FileUtilities.deleteAll(new File(contentsRootDir(context), versionString).listFiles(new DirectoryNameFilter(this)), true);
            }
            contextRef = null;
        }
        if (null != tempFile) {
            tempFile.delete();
            tempFile = null;
        }
        // Per-update state is always cleared, whatever the result, so the next startUpdate begins
        // with version -1.
        digest = null;
        version = -1;
        contentsDir = null;
        zipExtractor = null;
        updateCallback = null;
    }

    @Override
    public void onProgress(@NonNull File source, File target, int entryIndex, int entryCount,
                           int fileIndex, int fileCount,
                           int entryBytesTransferred, int entryBytesTotal,
                           int totalBytesTransferred, int totalBytesTotal) {
        // do nothing
    }

    @Override
    public void onEntry(@NonNull File source, File target, int index, int count) {
        // do nothing
    }

    /**
     * Without an installed version, a file that is missing, or JSON that is unreadable, this falls
     * back to an empty JSONObject. config is therefore non-null after every call, and notification
     * channels are resynced each time.
     */
    public void loadConfig(@NonNull Context context) {
        File config = null;
        if (null != currentDigest && -1 != currentVersion) {
            File contentsDir = contentsDirFor(context, currentDigest, currentVersion);
            config = new File(contentsDir, "contents.config.json");
        }
        JSONObject value = null;
        if (null != config && config.isFile()) {
            FileReader reader = null;
            try {
                StringBuilder json = new StringBuilder();
                reader = new FileReader(config);
                char[] buff = new char[4096];
                // Reads in 4096-character blocks while the reader reports data is ready.
                while (reader.ready()) {
                    int count = reader.read(buff);
                    if (count > 0) {
                        json.append(buff, 0, count);
                    }
                }
                value = new JSONObject(json.toString());
            } catch (IOException | JSONException e) {
                // do nothing
            } finally {
                if (null != reader) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // do nothing
                    }
                }
            }
        }
        if (null == value) {
            value = new JSONObject();
        }
        this.config = new ContentsConfig(context, value);
        BaseNotification.getInstance().syncChannels(context);
    }

    /**
     * Does nothing if a server already exists or no contents are installed. The served directory
     * is the config's rootDir under the installed contents, and any failure, including a missing
     * directory, is swallowed.
     */
    public void startServer(@NonNull Context context) {
        if (null != server) {
            return;
        }
        File contentsDir = currentContentsDir(context);
        if (null == contentsDir) {
            return;
        }
        loadConfig(context);
        File servedDirectory = new File(contentsDir, config.rootDir).getAbsoluteFile();
        try {
            LocalContentsServer.Builder builder = new LocalContentsServer.Builder();
            if (!servedDirectory.exists() || !servedDirectory.isDirectory()) {
                throw new FileNotFoundException();
            }
            // The canonical path resolves any ".." or links in rootDir before it is handed to the
            // server.
            String rootPath = builder.rootPath = servedDirectory.getCanonicalPath();
            builder.tlsEnabled = false;
            server = new LocalContentsServer(rootPath, "", builder.pathMappings, builder.headers,
                    null, false);
            // serverPort keeps whatever port startListening reports; toRelativeUrl compares
            // against this field.
            serverPort = server.startListening(0);
        } catch (Exception e) {
            // do nothing
        }
    }

    @Nullable
    public File currentContentsDir(@NonNull Context context) {
        File contentsDir = null;
        if (null != currentDigest && -1 != currentVersion) {
            contentsDir = contentsDirFor(context, currentDigest, currentVersion);
        }
        return contentsDir;
    }

    @Nullable
    public final String getScheme() {
        String scheme = null;
        if (null != server) {
            scheme = server.isTlsSupported() ? "https" : "http";
        }
        return scheme;
    }

    @Nullable
    public String getRootUrl() {
        if (null == server) {
            return null;
        }
        // A port of zero or below is treated as not listening, and no URL is produced.
        int port = server.getListenPort();
        if (port <= 0) {
            return null;
        }
        String url = null;
        try {
            url = new URL(getScheme(), "localhost", port, "/")
                    .toString();
        } catch (MalformedURLException e) {
            // do nothing
        }
        return url;
    }

    @Nullable
    public String getServerUrl(@Nullable String path) {
        if (null == server) {
            return null;
        }
        int port = server.getListenPort();
        if (port <= 0) {
            return null;
        }
        String url = null;
        try {
            if (null == path) {
                // A null path falls back to the configured entry path, which requires loadConfig
                // to have run first.
                path = InstanceHolder.INSTANCE.config.entryPath;
            }
            // A relative entry path such as "index.html" is taken from the server root.
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            url = new URL(getScheme(), "localhost", port, path).toString();
        } catch (MalformedURLException e) {
            // do nothing
        }
        return url;
    }

    @Nullable
    public File resolveUri(@NonNull Context context, @NonNull String uri,
                           @Nullable LocalDirectoryRoot relativeBase) {
        File root = null;
        File cacheDir = context.getCacheDir();
        File externalCacheDir = context.getExternalCacheDir();
        File filesDir = context.getFilesDir();
        File contentsDir = currentContentsDir(context);
        Uri u = Uri.parse(uri);
        if ("file".equals(u.getScheme())) {
            String path = u.getPath();
            if (null == path) {
                return null;
            }
            String[] elements = path.split("\\/");
            if (2 > elements.length) {
                return null;
            }
            switch (elements[1]) {
                case "cache":
                    root = cacheDir;
                    break;
                case "external-cache":
                    if (null == externalCacheDir) {
                        return null;
                    }
                    root = externalCacheDir;
                    break;
                case "files":
                    root = filesDir;
                    break;
                case "contents":
                    root = contentsDir;
                    break;
                default:
                    return null;
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 2; i < elements.length; ++i) {
                sb.append(File.separator).append(elements[i]);
            }
            uri = sb.toString();
        } else if (null == u.getScheme() && null != relativeBase) {
            switch (relativeBase) {
                case CACHE:
                    root = cacheDir;
                    break;
                case EXTERNAL_CACHE:
                    // The external cache can be null here; the root check below then returns null.
                    root = externalCacheDir;
                    break;
                case FILES:
                    root = filesDir;
                    break;
                case CONTENTS:
                    root = contentsDir;
                    break;
                default:
                    return null;
            }
        } else {
            return null;
        }
        File resolved = new File(root, uri);
        if (null == root || !isInsideDirectory(root, resolved)) {
            return null;
        }
        return resolved;
    }

    private static boolean isInsideDirectory(@NonNull File base, @NonNull File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The separator is appended so that base "/data/files" does not accept
            // "/data/files2/x" merely because it shares the prefix.
            return filePath.equals(basePath)
                    || filePath.startsWith(basePath.endsWith(File.separator)
                            ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Nullable
    public String toRelativeUrl(@Nullable String url) {
        if (null == url) {
            return null;
        }
        String scheme = getScheme();
        if (null == scheme) {
            return url;
        }
        Uri uri = Uri.parse(url);
        if (serverPort != uri.getPort()
                || !scheme.equalsIgnoreCase(uri.getScheme())
                || !"localhost".equalsIgnoreCase(uri.getHost())) {
            return url;
        }
        return uri.buildUpon().scheme(null).authority(null).build().toString();
    }

    /**
     * The path of a URL on the local server, or null for any other URL.
     */
    @Nullable
    public String getContentsPath(@Nullable String url) {
        String relativeUrl = toRelativeUrl(url);
        // toRelativeUrl returns its input unchanged for URLs that are not on the server, so
        // equality is the sign that the URL is not local.
        if (null == relativeUrl || relativeUrl.equals(url)) {
            return null;
        }
        return Uri.parse(relativeUrl).getPath();
    }

    @Nullable
    public File toLocalPath(@NonNull Context context, @NonNull File file) {
        File cacheDir = context.getCacheDir();
        File externalCacheDir = context.getExternalCacheDir();
        File filesDir = context.getFilesDir();
        File contentsDir = currentContentsDir(context);
        String path = file.getAbsolutePath();
        String rootName;
        String relativePath;
        if (path.startsWith(cacheDir.getAbsolutePath())) {
            relativePath = path.substring(cacheDir.getAbsolutePath().length());
            rootName = "cache";
        } else if (null != externalCacheDir
                && path.startsWith(externalCacheDir.getAbsolutePath())) {
            relativePath = path.substring(externalCacheDir.getAbsolutePath().length());
            rootName = "external-cache";
        } else if (path.startsWith(filesDir.getAbsolutePath())) {
            relativePath = path.substring(filesDir.getAbsolutePath().length());
            rootName = "files";
        } else if (null != contentsDir && path.startsWith(contentsDir.getAbsolutePath())) {
            relativePath = path.substring(contentsDir.getAbsolutePath().length());
            rootName = "contents";
        } else {
            return null;
        }
        return new File(File.separator + rootName, relativePath);
    }

    @Override
    public void onEnterForeground() {
        if (null != server) {
            // Resuming can report a different port. Listeners are told only when it changes, so
            // pages can rebuild their server URLs.
            int port = server.resumeListening();
            if (port != serverPort) {
                serverPort = port;
                synchronized (listeners) {
                    for (WeakReference<ContentsManagerListener> ref : listeners) {
                        ContentsManagerListener listener = ref.get();
                        if (null == listener) {
                            continue;
                        }
                        listener.onServerPortChanged(serverPort);
                    }
                }
            }
        }
    }

    @Override
    public void onEnterBackground() {
        // Paired with resumeListening in onEnterForeground.
        if (null != server) {
            server.suspendListening();
        }
    }

    /**
     * Returns the rule of the first key, in the map's iteration order, whose regex is found
     * anywhere in the URL. Invalid patterns are skipped. Without config, URL or match, a new rule
     * built from defaultBackgroundColor is returned, so the result is never null.
     */
    public ContentsConfig.NavigationBarRule getNavigationBarRule(@Nullable String url) {
        ContentsConfig.NavigationBarRule rule = null;
        if (null != config && null != url) {
            for (Map.Entry<String, ContentsConfig.NavigationBarRule> r : config.navigationBarRules.entrySet()) {
                try {
                    Pattern p = Pattern.compile(r.getKey());
                    if (p.matcher(url).find()) {
                        rule = r.getValue();
                        break;
                    }
                } catch (PatternSyntaxException e) {
                    // do nothing
                }
            }
        }
        if (null == rule) {
            rule = new ContentsConfig.NavigationBarRule(defaultBackgroundColor);
        }
        return rule;
    }

    /**
     * Same first-match search as getNavigationBarRule, run over the status bar rules.
     */
    public ContentsConfig.StatusBarRule getStatusBarRule(@Nullable String url) {
        ContentsConfig.StatusBarRule rule = null;
        if (null != config && null != url) {
            for (Map.Entry<String, ContentsConfig.StatusBarRule> r : config.statusBarRules.entrySet()) {
                try {
                    Pattern p = Pattern.compile(r.getKey());
                    if (p.matcher(url).find()) {
                        rule = r.getValue();
                        break;
                    }
                } catch (PatternSyntaxException e) {
                    // do nothing
                }
            }
        }
        if (null == rule) {
            rule = new ContentsConfig.StatusBarRule(defaultBackgroundColor);
        }
        return rule;
    }
}
