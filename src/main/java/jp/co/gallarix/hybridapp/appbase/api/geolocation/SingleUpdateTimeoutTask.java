/*
 * Runs when a getCurrentPosition timeout elapses: it reports error 1002 on the listener's callback
 * and unregisters the listener, so a late fix sends no second reply.
 */
package jp.co.gallarix.hybridapp.appbase.api.geolocation;

public final class SingleUpdateTimeoutTask implements Runnable {

    public final Geolocation.SingleUpdateListener listener;

    public final String callbackId;

    @Override
    public final void run() {
        listener.getGeolocation().failWithCode(callbackId, 1002);
        listener.getGeolocation().locationManager.removeUpdates(listener);
    }

    public SingleUpdateTimeoutTask(Geolocation.SingleUpdateListener listener, String callbackId) {
        super();
        this.listener = listener;
        this.callbackId = callbackId;
    }
}
