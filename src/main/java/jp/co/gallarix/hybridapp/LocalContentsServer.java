/*
 * Wraps a native local content server that is created once from a root path, password, path
 * mappings, headers and a TLS flag; every method forwards the stored handle to a native call.
 * Listening begins with startListening on a port and can then be suspended, resumed or stopped,
 * and getListenPort reports the port in use. The native instance is freed only when the object is
 * finalized.
 */
package jp.co.gallarix.hybridapp;

import java.util.HashMap;
import java.util.Map;

public class LocalContentsServer {
    public long handle = 0;

    /**
     * Mutable holder for the same settings the constructor takes: TLS starts off, the root path
     * starts empty, and the two maps start empty and are final, so only their contents can change.
     */
    public static class Builder {
        public boolean tlsEnabled = false;
        public String rootPath = "";

        public final HashMap<String, String> pathMappings = new HashMap<>();

        public final HashMap<String, String> headers = new HashMap<>();
    }

    public LocalContentsServer(String rootPath,
                                String devicePassword,
                                final HashMap<String, String> pathMappings,
                                final HashMap<String, String> headers,
                                String commonName,
                                boolean tlsEnabled)
    {
        // The common name is not handed to the native server
        this.handle = nativeCreateInstance(rootPath, devicePassword, pathMappings, headers, null, tlsEnabled);
    }

    public int getListenPort() {
        return nativeGetListenPortNumber(this.handle);
    }

    public boolean isTlsSupported() {
        return nativeIsTlsSupported(this.handle);
    }

    public int resumeListening() {
        return nativeResumeListening(this.handle);
    }

    public int startListening(int port) {
        // Asks for at least as many worker threads as the runtime reports processors, for example
        // 8 on an eight-core device; the int result comes back unchanged from native code.
        return nativeStartListening(
                this.handle,
                port,
                Runtime.getRuntime().availableProcessors());
    }

    public void stopListening() {
        nativeStopListening(this.handle);
    }

    public void suspendListening() {
        nativeSuspendListening(this.handle);
    }

    @Override
    public void finalize() {
        // There is no explicit release method, so the native server lives until this object is
        // garbage-collected.
        nativeDestroyInstance(this.handle);
    }

    private native int nativeGetListenPortNumber(long handle);

    private native boolean nativeIsTlsSupported(long handle);

    private native long nativeCreateInstance(
            String rootPath,
            String devicePassword,
            final Map<String, String> pathMappings,
            final Map<String, String> headers,
            String commonName,
            boolean tlsEnabled);

    private native void nativeDestroyInstance(long handle);

    private native int nativeResumeListening(long handle);

    private native int nativeStartListening(long handle, int port, int minWorkerThread);

    private native void nativeStopListening(long handle);

    private native void nativeSuspendListening(long handle);
}
