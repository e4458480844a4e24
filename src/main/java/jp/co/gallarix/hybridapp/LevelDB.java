/*
 * Gives Java access to a native key-value store. The constructor opens a database at a path with
 * an Options bundle and keeps the returned native handle, and every later call passes that handle
 * back to a native method. String overloads convert with the platform default charset on the way
 * in and out, while the byte-array overloads skip that conversion. Iteration goes through
 * LevelDBIterator, which owns its own native iterator handle; keys() and keyStrings() drain a
 * fresh iterator under the instance lock. close() closes the store and zeroes the handle, and
 * finalize() destroys the native instance with whatever handle remains.
 */
package jp.co.gallarix.hybridapp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LevelDB implements AutoCloseable {

    // ---------------------------------------------------------------------------------------------
    //  Public Enums
    // ---------------------------------------------------------------------------------------------

    public enum Status {
        /**
         * Each constant is given a numeric code, but the constructor keeps nothing, so in Java
         * only the constant and its ordinal exist; the ordinals happen to equal the listed codes,
         * 0 through 5.
         */
        Ok(0), NotFound(1), Corruption(2), NotSupported(3), InvalidArgument(4), IOError(5);

        Status(int value) {
        }
    }

    public enum CompressionType {
        /**
         * Options.compression is a plain int, and OptionsBuilder passes 1, the code listed here
         * for SnappyCompression.
         */
        NoCompression(0), SnappyCompression(1);

        CompressionType(int value) {
        }
    }

    // ---------------------------------------------------------------------------------------------
    //  Public Classes
    // ---------------------------------------------------------------------------------------------

    public static class Options {
        /**
         * The fields mirror the settings handed to nativeCreateInstance; all are final, so a
         * different configuration needs a new Options object.
         */
        public final boolean create_if_missing;
        public final boolean error_if_exists;
        public final boolean paranoid_checks;
        public final long write_buffer_size;
        public final int max_open_files;
        public final long block_size;
        public final int block_restart_interval;
        public final long max_file_size;
        public final int compression;

        public Options(boolean create_if_missing,
                       boolean error_if_exists,
                       boolean paranoid_checks,
                       long write_buffer_size,
                       int max_open_files,
                       long block_size,
                       int block_restart_interval,
                       long max_file_size,
                       int compression) {
            this.create_if_missing = create_if_missing;
            this.error_if_exists = error_if_exists;
            this.paranoid_checks = paranoid_checks;
            this.write_buffer_size = write_buffer_size;
            this.max_open_files = max_open_files;
            this.block_size = block_size;
            this.block_restart_interval = block_restart_interval;
            this.max_file_size = max_file_size;
            this.compression = compression;
        }
    }

    public static class OptionsBuilder {
        /**
         * This is the only setting the caller can change; it defaults to false, so a database that
         * does not exist is not created unless this is set.
         */
        public boolean createIfMissing = false;

        public OptionsBuilder() {
        }

        /**
         * Every other setting is fixed: no error if the store exists, no paranoid checks, a 4 MiB
         * write buffer (4 * 1024 * 1024 = 4194304 bytes), 1000 open files, 4096-byte blocks, a
         * restart interval of 16, a 2 MiB maximum file size and compression code 1.
         */
        public Options build() {
            return new Options(createIfMissing,
                    false,
                    false,
                    4 * 1024 * 1024,
                    1000,
                    4096,
                    16,
                    2 * 1024 * 1024,
                    1);
        }
    }

    /**
     * A non-static inner class so it can call the outer instance's native methods. Each instance
     * owns one native iterator handle that is released only in finalize, so the iterator lives
     * until garbage collection. next() returns whatever nativeIteratorNext yields, and callers
     * treat it as a Map.Entry of key bytes and value bytes.
     */
    public class LevelDBIterator implements Iterator {
        public final long handle;

        public LevelDBIterator(long handle) {
            this.handle = handle;
        }

        @Override
        public void finalize() {
            nativeDestroyIterator(handle);
        }

        @Override
        public boolean hasNext() {
            return nativeIteratorHasNext(handle);
        }

        @Override
        public Object next() {
            return nativeIteratorNext(handle);
        }
    }

    // ---------------------------------------------------------------------------------------------
    //  Public Fields
    // ---------------------------------------------------------------------------------------------

    public long handle = 0;

    // ---------------------------------------------------------------------------------------------
    //  Configuration
    // ---------------------------------------------------------------------------------------------

    public LevelDB(String path, Options options) {
        handle = nativeCreateInstance(path, options);
    }

    // ---------------------------------------------------------------------------------------------
    //  Public Methods
    // ---------------------------------------------------------------------------------------------

    public Iterator<Map.Entry<byte[], byte[]>> iterator() {
        long handle = nativeNewIterator(this.handle);
        // A 0 handle from the native side means no iterator was made, and null is returned then,
        // so callers must check for null as keys() does.
        return 0 != handle ? new LevelDBIterator(handle) : null;
    }

    public void put(String key, String value) {
        // getBytes() uses the platform default charset, and get(String) decodes with the same
        // default, so a string round-trips only while that charset stays the same; a null key or
        // value throws NullPointerException here.
        nativePut(handle, key.getBytes(), value.getBytes());
    }

    @Override
    public void close() {
        nativeClose(handle);
        // Zeroing the handle after nativeClose means later calls, finalize included, pass 0
        // instead of the closed handle.
        handle = 0;
    }

    @Override
    public void finalize() {
        // Runs at garbage collection with the current handle, which is 0 if close() was called
        // first.
        nativeDestroyInstance(handle);
    }

    public void delete(String key) {
        nativeDelete(handle, key.getBytes());
    }

    public void delete(byte[] key) {
        nativeDelete(handle, key);
    }

    public String get(String key) {
        byte[] value = nativeGet(handle, key.getBytes());
        // A null result from nativeGet is passed through as null rather than turned into a string.
        return null != value ? new String(value) : null;
    }

    public byte[] get(byte[] key) {
        return nativeGet(handle, key);
    }

    public List<byte[]> keys() {
        // put, get and delete do not take this lock, so it only orders keys() and keyStrings()
        // against each other and against other code that synchronizes on this instance.
        synchronized (this) {
            List<byte[]> keys = new ArrayList<>();

            Iterator<Map.Entry<byte[], byte[]>> iterator = iterator();

            // A null iterator leaves the list empty instead of throwing.
            while (null != iterator && iterator.hasNext()) {
                Map.Entry<byte[], byte[]> entry = iterator.next();
                byte[] key = entry.getKey();

                keys.add(key);
            }

            return keys;
        }
    }

    public List<String> keyStrings() {
        synchronized (this) {
            List<String> keys = new ArrayList<>();

            Iterator<Map.Entry<byte[], byte[]>> iterator = iterator();

            while (null != iterator && iterator.hasNext()) {
                Map.Entry<byte[], byte[]> entry = iterator.next();
                byte[] key = entry.getKey();

                // Decodes with the default charset, as get(String) does.
                keys.add(new String(key));
            }

            return keys;
        }
    }

    // ---------------------------------------------------------------------------------------------
    //  Private Methods
    // ---------------------------------------------------------------------------------------------

    private native void nativeDestroyIterator(long iterator);

    private native boolean nativeIteratorHasNext(long iterator);

    private native Map.Entry<byte[], byte[]> nativeIteratorNext(long iterator);

    private native long nativeCreateInstance(String path, Options options);

    private native void nativeDestroyInstance(long handle);

    private native void nativeClose(long handle);

    private native byte[] nativeGet(long handle, byte[] key);

    private native long nativeNewIterator(long handle);

    private native void nativePut(long handle, byte[] key, byte[] value);

    private native void nativeDelete(long handle, byte[] key);
}
