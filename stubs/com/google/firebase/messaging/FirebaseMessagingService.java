// Stand-in for Firebase Messaging's service base class (com.google.firebase:firebase-messaging):
// the real library needs the Google Play services app and Google's servers, which can't be had
// here. Only what the app overrides, and the dispatch of deleted-messages events; see README
// "Stand-ins".
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** The app's messaging service; the stand-in's FirebaseMessaging tells it about a new token. */
public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    public void onDeletedMessages() {
    }

    /**
     * A message event, as Google Play services starts the app's service with it: one whose
     * message_type is deleted_messages goes to onDeletedMessages.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other message event is dropped here, whereas the real base class hands a received
        // message to onMessageReceived.
        if (intent != null && "deleted_messages".equals(intent.getStringExtra("message_type"))) {
            onDeletedMessages();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Runs the service on the application's context and hands it the token. */
    final void newToken(Context context, String token) {
        attachBaseContext(context);
        onNewToken(token);
    }
}
