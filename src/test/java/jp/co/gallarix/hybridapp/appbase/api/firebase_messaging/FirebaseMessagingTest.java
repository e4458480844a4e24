/*
 * Runs the Firebase messaging API through a page session, with shared helpers that invoke on
 * instance m and return either the first answer value or the error code. Tokens, flags, topics and
 * send are checked from their answers and from the events pushed to the page. A broadcast to
 * MessagingReceiver and a start of MessagingService play the incoming-message and deleted-messages
 * paths. Taking the plugin out of PluginManager checks the answer when it is missing.
 */
package jp.co.gallarix.hybridapp.appbase.api.firebase_messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import jp.co.gallarix.hybridapp.appbase.api.PageSession;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginClassSpec;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.MessagingReceiver;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.MessagingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Token, flags, topics, send, received messages stored, listed, deleted, sent as events, and
 * deleted-messages events.
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingTest {
    /**
     * Session set by start and used by the call and error helpers, so start must run first in each
     * test.
     */
    private PageSession page;

    private PageSession start() throws Exception {
        page = PageSession.start();
        page.initApi("firebasemessaging", "m", "{}");
        return page;
    }

    /**
     * opt returns null when the answer carries no value, so methods that answer with nothing can
     * still be called through here.
     */
    private Object call(String method, String tx, String args) throws Exception {
        page.invokeApi("m", method, tx, args);
        return page.success(tx).opt(0);
    }

    private int error(String method, String tx, String args) throws Exception {
        page.invokeApi("m", method, tx, args);
        return page.error(tx);
    }

    @Test
    public void aTokenIsIssuedToldToThePageKeptAndReplacedAfterDelete() throws Exception {
        start();
        // The first getFcmToken also pushes firebase_messaging_new_token to the page, and the
        // token sits in that event's second argument.
        String token = (String) call("getFcmToken", "t1", null);
        assertEquals(token, page.event("firebase_messaging_new_token").getJSONObject(1).getString("token"));
        // A second call returns the same kept token.
        assertEquals(token, call("getFcmToken", "t2", null));

        // After deleteToken the next getFcmToken gets a new token. Every script sent to the page
        // is searched for the event naming it.
        call("deleteToken", "d", null);
        String next = (String) call("getFcmToken", "t3", null);
        assertNotEquals(token, next);
        assertTrue(page.scripts.stream().anyMatch(s -> s.contains("firebase_messaging_new_token") && s.contains(next)));
    }

    @Test
    public void flagsRoundTripTopicsAndSendAnswer() throws Exception {
        start();
        // Each flag setter is checked by reading the flag back; setDeliveryMetricsExportToBigQuery
        // called with no arguments turns its flag on.
        call("setAutoInitEnabled", "a2", "{\"enable\": false}");
        assertEquals(false, call("isAutoInitEnabled", "a3", null));
        call("setDeliveryMetricsExportToBigQuery", "b2", "{}");
        assertEquals(true, call("deliveryMetricsExportToBigQueryEnabled", "b3", null));

        // Subscribing and unsubscribing a valid topic both answer success.
        call("subscribeToTopic", "s1", "{\"topic\": \"news\"}");
        call("unsubscribeFromTopic", "s2", "{\"topic\": \"news\"}");
        // The messaging task fails for a name Firebase does not take.
        assertEquals(1001, error("subscribeToTopic", "s3", "{\"topic\": \"no spaces\"}"));

        // send with receiver, messageId, a data object and ttl answers success; no answer value is
        // checked.
        call("send", "send", "{\"receiver\": \"123@fcm.googleapis.com\", \"messageId\": \"m1\", \"message\": {\"n\": 5}, \"ttl\": 60}");
    }

    @Test
    public void aReceivedMessageIsStoredListedSentToThePageAndDeleted() throws Exception {
        start();
        // Built as the receiver gets it from the platform. Keys under google. and
        // gcm.notification. and the from key become message fields, and only headline ends up in
        // data.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setClass(page.activity, MessagingReceiver.class)
                .putExtra("google.message_id", "0:42")
                .putExtra("from", "/topics/news")
                .putExtra("google.priority", "high")
                .putExtra("google.sent_time", 1700000000000L)
                .putExtra("headline", "rain")
                .putExtra("gcm.notification.title", "Weather")
                .putExtra("gcm.notification.body", "Rain at noon");
        // sendBroadcast delivers to MessagingReceiver, and pump runs the main looper so the event
        // reaches the page.
        page.activity.sendBroadcast(message);
        page.pump();

        JSONObject event = page.event("firebase_messaging_message_received").getJSONObject(1);
        String uuid = event.getString("uuid");
        JSONObject received = event.getJSONObject("remoteMessage");
        assertEquals("0:42", received.getString("messageId"));
        // Priority sent as high is reported as 1.
        assertEquals(1, received.getInt("priority"));
        assertEquals(1700000000000L, received.getLong("sentTime"));
        assertEquals("{\"headline\":\"rain\"}", received.getJSONObject("data").toString());

        // The received message is also stored, and getMessages lists it under the same uuid, now
        // with its notification title and body.
        JSONArray listed = (JSONArray) call("getMessages", "g1", null);
        assertEquals(1, listed.length());
        assertEquals(uuid, listed.getJSONObject(0).getString("uuid"));
        JSONObject stored = listed.getJSONObject(0).getJSONObject("remoteMessage");
        assertEquals("rain", stored.getJSONObject("data").getString("headline"));
        assertEquals("Weather", stored.getJSONObject("notification").getString("title"));
        assertEquals("Rain at noon", stored.getJSONObject("notification").getString("body"));

        // deleteMessage by that uuid empties the stored list.
        call("deleteMessage", "del", "{\"uuid\": \"" + uuid + "\"}");
        assertEquals(0, ((JSONArray) call("getMessages", "g2", null)).length());

        // Deleted messages: the host starts the app's service with that message event.
        Intent deleted = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message_type", "deleted_messages");
        // startCommand(0, 1) uses flags 0 and startId 1. The deleted_messages intent must make the
        // service push firebase_messaging_deleted_messages to the page.
        Robolectric.buildService(MessagingService.class, deleted).create().startCommand(0, 1);
        page.pump();
        page.event("firebase_messaging_deleted_messages");
    }

    @Test
    public void badArgumentsAndAMissingPluginAnswerErrors() throws Exception {
        start();
        // Missing or wrongly typed arguments answer 1: no topic, no receiver, no uuid, or a string
        // where a boolean is needed.
        assertEquals(1, error("subscribeToTopic", "e1", "{}"));
        assertEquals(1, error("unsubscribeFromTopic", "e2", "{}"));
        assertEquals(1, error("send", "e3", "{\"messageId\": \"m\"}"));
        assertEquals(1, error("deleteMessage", "e4", "{}"));
        assertEquals(1, error("setAutoInitEnabled", "e5", "{\"enable\": \"yes\"}"));
        // An empty receiver makes the message builder throw: the call fails as a whole.
        assertEquals(4, error("send", "e6", "{\"receiver\": \"\"}"));

        // With the class spec and the loaded plugin both removed, no firebase_messaging plugin can
        // be found, so every call answers 1000. classSpecs is static, so the spec is put back in
        // finally for other tests.
        PluginClassSpec spec = PluginManager.classSpecs.remove("firebase_messaging");
        try {
            PluginManager.getInstance().plugins.remove("firebase_messaging");
            assertEquals(1000, error("getFcmToken", "e7", null));
            assertEquals(1000, error("getMessages", "e8", null));
        } finally {
            PluginManager.classSpecs.put("firebase_messaging", spec);
        }
    }
}
