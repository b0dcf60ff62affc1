/*
 * Checks push messaging against the Parse server and inside the app. The first test registers an
 * installation for bob that points at his user and has alice send a message. It then queries the
 * server's _PushStatus rows by the conversation's groupId and checks the payload fields and the
 * delivery count. The second test feeds push broadcasts to the app through the private push helper
 * and reads the NotificationManager shadow. It expects a notification with no screen open, none
 * while the main screen is on top, and none for the conversation on screen, while other
 * conversations still notify.
 */
package me.tordatix.speakon;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLEncoder;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Push: every send pushes to the recipient; the receiver notifies, except over the open conversation. */
public class PushTest extends ChatTestBase {

    @Test
    public void sendingPushesToTheRecipientsDevice() throws Exception {
        contacts("EN", "EN");
        // Bob's phone, registered for pushes
        rest("POST", "classes/_Installation", "{\"deviceType\":\"android\",\"installationId\":\"" + UUID.randomUUID()
                + "\",\"deviceToken\":\"token-" + bob.getObjectId() + "\",\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\""
                + bob.getObjectId() + "\"}}");
        ConversationActivity chat = startChat(openApp(alice));
        send(chat, "ping");
        // Matches any push whose payload string contains the conversation's groupId, which ties
        // the push to this chat alone; the JSON is URL-encoded because it travels in the query
        // string.
        String where = URLEncoder.encode("{\"payload\":{\"$regex\":\"" + chat.groupId + "\"}}", "UTF-8");
        // The push is recorded on the server some time after send returns, so the count is polled
        // until exactly one row matches.
        waitFor("the push", () -> rest("GET", "classes/_PushStatus?where=" + where, null).getJSONArray("results").length() == 1);
        JSONObject push = rest("GET", "classes/_PushStatus?where=" + where, null).getJSONArray("results").getJSONObject(0);
        JSONObject payload = new JSONObject(push.getString("payload"));
        assertEquals(alice.getString("fullname") + " sent a message", payload.getString("alert"));
        assertEquals(alice.getObjectId(), payload.getString("userId"));
        assertEquals(alice.getString("fullname"), payload.getString("description"));
        // optInt gives 0 until numSent appears on the row, so this waits until the server reports
        // one device reached, the installation registered above.
        waitFor("the delivery", () -> rest("GET", "classes/_PushStatus/" + push.getString("objectId"), null).optInt("numSent") == 1);
    }

    @Test
    public void notificationShowsUnlessItsConversationIsOpenAndOpensTheApp() throws Exception {
        contacts("EN", "EN");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No activity of the app has been opened in this test yet, so the incoming push must
        // produce a notification.
        push("elsewhere");
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Bob sent a message", shadowOf(shown.get(0)).getContentText());
        // Firing the notification's PendingIntent only queues the launch; idling the main looper
        // lets it run before the started activity is read.
        shown.get(0).contentIntent.send();
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SpeakOnActivity.class.getName(), opened.getComponent().getClassName());

        // Nothing while the main screen is on top
        notifications.cancelAll();
        SpeakOnActivity main = openApp(alice);
        push("elsewhere");
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        // Nothing for the conversation on screen; the others still notify
        ConversationActivity chat = startChat(main);
        // With the main screen hidden, the conversation is the screen on top when the pushes
        // arrive.
        hide(main);
        push(chat.groupId);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        push("elsewhere");
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    /** Parse's push service hands the device a push for the conversation. */
    private void push(String groupId) {
        // setPackage limits the broadcast to this app's receivers; com.parse.Data carries the JSON
        // payload in the same shape the server sends, with the given groupId choosing which
        // conversation it belongs to.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", "{\"alert\":\"Bob sent a message\",\"groupId\":\"" + groupId
                        + "\",\"description\":\"Bob\",\"userId\":\"" + bob.getObjectId() + "\"}"));
        // The receiver runs on the main looper, so idling it here makes any notification exist
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
    }
}
