/*
 * Replaces the Parse push library's default notification with a custom one. onPushReceive parses
 * the JSON under the com.parse.Data extra and skips the push while the main screen, or the
 * conversation with the same groupId, is on screen. Otherwise it saves description, groupId and
 * userId to the app preferences and to static fields, then posts a notification. Tapping that
 * notification broadcasts the Parse open action and dismissing it broadcasts the delete action.
 * The open action returns to onPushOpen, which starts SpeakOnActivity.
 */
package me.tordatix.speakon.receivers;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.NotificationCompat;

import com.parse.ParsePushBroadcastReceiver;

import java.util.List;
import java.util.Random;

import me.tordatix.speakon.R;
import me.tordatix.speakon.SpeakOnActivity;
import me.tordatix.speakon.utils.SpeakonConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class MyParseBraodcastreceiver extends ParsePushBroadcastReceiver {

    public static final String PARSE_DATA_KEY = "com.parse.Data";
    /**
     * These statics are shared by every instance of the receiver and hold the values from the
     * latest push that got past the visibility check.
     */
    static String mensaje;
    static String nombre;
    static String groupId;
    static String userId;

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor sharedPreferencesEdit;

    /**
     * onPushReceive below builds and posts its own notification and never calls this method.
     */
    @Override
    protected Notification getNotification(Context context, Intent intent) {
        return null;
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION_PUSH_OPEN)) {
            Intent i = new Intent(context, SpeakOnActivity.class);
            // A receiver's Context is not an Activity, and Android requires this flag to start an
            // activity from such a context.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        // Each getString below throws JSONException when its key is missing, which ends handling
        // in the catch with nothing saved or shown.
        JSONObject payload = getDataFromIntent(intent);
        try {
            String groupIdNotification = payload.getString("groupId");
            // No notification while the main screen or the same conversation is visible
            if (((SpeakonConstants.speakOnActivity != null) && SpeakonConstants.speakOnActivity.getWindow().getDecorView().isShown()) || ((SpeakonConstants.conversationActivity != null) && SpeakonConstants.conversationActivity.getWindow().getDecorView().isShown() && SpeakonConstants.conversationActivity.groupId.equals(groupIdNotification))) {
                return;
            }

            // apply() writes the three values asynchronously, and the caller is not told if the
            // write fails.
            sharedPreferences = context.getSharedPreferences(context.getString(R.string.SPEAKON_PREFERENCES), Context.MODE_PRIVATE);
            sharedPreferencesEdit = sharedPreferences.edit();
            sharedPreferencesEdit.putString("description", payload.getString("description"));
            sharedPreferencesEdit.putString("groupId", payload.getString("groupId"));
            sharedPreferencesEdit.putString("userId", payload.getString("userId"));
            sharedPreferencesEdit.apply();

            mensaje = payload.getString("alert");
            nombre = payload.getString("description");
            groupId = payload.getString("groupId");
            userId = payload.getString("userId");

            Bundle extras = intent.getExtras();
            // Random request codes give each push its own PendingIntents, so FLAG_CANCEL_CURRENT
            // below replaces only an earlier intent that happens to use the same code.
            Random generator = new Random();
            int notifId = generator.nextInt();
            int eventId = generator.nextInt();
            String packageName = context.getPackageName();
            // Both intents carry the push's original extras and are limited to this package, so
            // only this app's receivers get the open or delete broadcast.
            Intent activityIntent = new Intent(ACTION_PUSH_OPEN);
            activityIntent.putExtras(extras);
            activityIntent.setPackage(packageName);
            Intent eventIntent = new Intent(ACTION_PUSH_DELETE);
            eventIntent.putExtras(extras);
            eventIntent.setPackage(packageName);
            PendingIntent pActivityIntent = PendingIntent.getBroadcast(context, notifId, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            final PendingIntent pEventIntent = PendingIntent.getBroadcast(context, eventId, eventIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setContentTitle("SpeakOn");
            mBuilder.setContentText(mensaje);


            mBuilder.setContentIntent(pActivityIntent).setDeleteIntent(pEventIntent);
            mBuilder.setSmallIcon(getNotificationIcon());


            // Before Jelly Bean an empty vibration pattern is set; from Jelly Bean on, the
            // notification gets high priority instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                mBuilder.setVibrate(new long[0]);
            } else {
                mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            }
            mBuilder.setAutoCancel(true);
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(uri);
            // The tag and id are fixed, so each new push replaces the notification already shown
            // rather than adding another.
            mNotificationManager.notify("MyTag", 0, mBuilder.build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private int getNotificationIcon() {
        // From Lollipop on, status-bar icons are drawn as white silhouettes, so the silhouette
        // mipmap is chosen there.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.mipmap.ic_launcher_silhouette : R.mipmap.ic_launcher;
    }

    /**
     * Returns null when the extra's text is not valid JSON, because the JSONException is
     * swallowed.
     */
    private JSONObject getDataFromIntent(Intent intent) {
        JSONObject data = null;
        try {
            data = new JSONObject(intent.getExtras().getString(PARSE_DATA_KEY));
        } catch (JSONException e) {
        }
        return data;
    }

    /**
     * Compares the class's canonical name, ignoring case, with the base activity of every running
     * task. It returns true on the first match.
     */
    protected Boolean isActivityRunning(Class<?> activityClass, Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName()))
                return true;
        }

        return false;
    }

}
