// Stand-in for Firebase Messaging's service base class (com.google.firebase:firebase-messaging):
// the real library needs the Google Play services app and Google's servers, which can't be had
// here. Only what the app overrides; see README "Stand-ins".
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
