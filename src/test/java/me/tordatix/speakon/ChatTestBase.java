package me.tordatix.speakon;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the chat tests share: two users who are contacts, the app opened by the launcher for one of
 * them, conversations opened from the main screen, dialogs answered, and the realtime database read.
 */
public abstract class ChatTestBase extends JobTestBase {
    protected static final String DB = "https://chatapp-db.example/";

    protected ParseUser alice;
    protected ParseUser bob;
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /** Bob, then Alice, who has Bob as a contact and is the current user. */
    protected void contacts(String aliceLanguage, String bobLanguage) throws Exception {
        bob = signUp("Bob " + unique("B"));
        bob.put("language", bobLanguage);
        bob.save();
        alice = signUp("Alice " + unique("A"));
        alice.put("language", aliceLanguage);
        alice.save();
        ParseObject people = new ParseObject("People");
        people.put("user1", alice);
        people.put("user2", bob);
        people.save();
    }

    /** Logs the user in and starts the launcher, which syncs and routes to the main screen. */
    protected SpeakOnActivity openApp(ParseUser user) throws Exception {
        logIn(user);
        registeredPrefs(false);
        prefs.edit().remove(app.getString(R.string.FIRST_SYNC_CONTACTS)).commit();
        MainActivity main = open(MainActivity.class, null);
        return next(main, SpeakOnActivity.class);
    }

    /** Alice starts a conversation with Bob from the chats tab's button. */
    protected ConversationActivity startChat(SpeakOnActivity main) throws Exception {
        main.chatsFragment.openMenu.performClick();
        choose(0);
        choose(0);
        return next(main, ConversationActivity.class);
    }

    /** Taps the chat list's row. */
    protected ConversationActivity openChat(SpeakOnActivity main, int row) throws Exception {
        ListView list = main.chatsFragment.getListView();
        list.performItemClick(list.getChildAt(row), row, row);
        return next(main, ConversationActivity.class);
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Waits for the activity to start the expected one, and starts it. */
    protected <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        waitFor(type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /** Puts the screen behind another: pause, stop, and its window hidden as the system does. */
    protected void hide(Activity activity) {
        controllers.get(activity).pause().stop();
        activity.getWindow().getDecorView().setVisibility(View.INVISIBLE);
    }

    /** Leaves the screen: pause, stop, destroy. */
    protected void close(Activity activity) throws Exception {
        controllers.remove(activity).pause().stop().destroy();
        waitFor("the close", () -> true);
    }

    /** Taps the given item of the list dialog on screen. */
    protected static void choose(int item) throws Exception {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = ((AlertDialog) dialog).getListView();
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        waitFor("the dialog to close", () -> !dialog.isShowing());
    }

    /** Types the text and taps the send button. */
    protected static void send(ConversationActivity chat, String text) throws Exception {
        ((EditText) chat.findViewById(R.id.send_text)).setText(text);
        View button = chat.findViewById(R.id.send_message);
        ShadowLooper.idleMainLooper();
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The value at the path of the realtime database, as the app would read it. */
    protected static Object read(String path) throws Exception {
        return read(new Firebase(DB + path));
    }

    /** The Recent rows of a conversation, by key. */
    @SuppressWarnings("unchecked")
    protected static Map<String, Map<String, Object>> recents(String groupId) throws Exception {
        Object rows = read(new Firebase(DB + "Recent").orderByChild("groupId").equalTo(groupId));
        return rows == null ? new HashMap<String, Map<String, Object>>() : (Map<String, Map<String, Object>>) rows;
    }

    private static Object read(Query query) throws Exception {
        final Object[] value = new Object[1];
        final boolean[] done = new boolean[1];
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                done[0] = true;
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
        waitFor("a read", () -> done[0]);
        return value[0];
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> node(String path) throws Exception {
        Map<String, Object> map = (Map<String, Object>) read(path);
        return map == null ? new HashMap<String, Object>() : map;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row view at the position of the list on screen. */
    protected static View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }
}
