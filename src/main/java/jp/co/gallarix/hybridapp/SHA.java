/*
 * Computes SHA digests through native code. The constructor sets up a native digest of the chosen
 * width, and digestFile hashes a file by its absolute path and returns the digest bytes. No handle
 * is kept in Java, so the native state is tied to this object and released in finalize.
 */
package jp.co.gallarix.hybridapp;

import java.io.File;
import java.nio.ByteBuffer;

public class SHA {

    public enum DigestType {
        /**
         * bits is what nativeCreateInstance receives; SHA1 passes 1 rather than its 160-bit output
         * width, while each other constant equals its output width in bits.
         */
        SHA1(1),
        SHA224(224),
        SHA256(256),
        SHA384(384),
        SHA512(512);

        public final int bits;

        DigestType(int bits) {
            this.bits = bits;
        }
    }

    public SHA(DigestType type) {
        nativeCreateInstance(type.bits);
    }

    public byte[] digestFile(File file) {
        return nativeCalcFileDigest(file.getAbsolutePath());
    }

    @Override
    public void finalize() {
        nativeDestroyInstance();
    }

    private native byte[] nativeCalcByteArrayDigest(byte[] data);

    private native byte[] nativeCalcByteBufferDigest(ByteBuffer buffer);

    private native byte[] nativeCalcFileDigest(String path);

    private native byte[] nativeCalcFdDigest(int fd);

    private native void nativeCreateInstance(int bits);

    private native void nativeDestroyInstance();

    private native int nativeGetBlockSize();

    private native void nativeUpdateByteArrayDigest(byte[] data, int size);

    private native byte[] nativeFinalizeDigest();

    private native int nativeGetDigestSize();

    private native void nativeInitializeDigest();
}
