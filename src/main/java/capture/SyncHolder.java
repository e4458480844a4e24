package capture;

import stream.StreamThread;

/**
 * Holds a level together with a lock object.
 */
public class SyncHolder {
    public final Object lock = new Object();
    public int level;

    public SyncHolder(StreamThread streamThread, int level) {
        this.level = level;
    }
}
