package me.tordatix.speakon;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import me.tordatix.speakon.structures.Recent;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests of a signed-in user share: contacts (People rows), entering the app through MainActivity,
 * the Firebase Recent rows, dialogs and list rows, results between activities, and a gallery answering
 * picks with a picture the test makes.
 */
public abstract class InAppTestBase extends JobTestBase {
    static final String RECENT = "https://chatapp-db.example/Recent";

    /** Signs me up last (I stay current) with a People row for each contact. */
    protected ParseUser me(String fullname, ParseUser... contacts) throws Exception {
        ParseUser me = signUp(fullname);
        for (ParseUser contact : contacts) {
            ParseObject people = new ParseObject("People");
            people.put("user1", me);
            people.put("user2", contact);
            people.save();
        }
        return me;
    }

    /** A user with a picture and a thumbnail. */
    protected ParseUser withPicture(String fullname) throws Exception {
        ParseUser user = signUp(fullname);
        user.put("picture", upload("picture.jpg"));
        user.put("thumbnail", upload("thumbnail.jpg"));
        user.save();
        return user;
    }

    protected static ParseFile upload(String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        ParseFile file = new ParseFile(name, out.toByteArray());
        file.save();
        return file;
    }

    /** A registered user opens the app: MainActivity syncs and routes to the main screen. */
    protected SpeakOnActivity enterApp() throws Exception {
        registeredPrefs(false);
        final MainActivity main = start(MainActivity.class, null);
        waitFor("the main screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        return follow(main, SpeakOnActivity.class);
    }

    /** Waits for the chats tab to list the number of conversations, and returns its list. */
    protected static ListView chats(final SpeakOnActivity main, final int count) throws Exception {
        waitFor(count + " chats", () -> main.chatsFragment.adapter.getCount() == count);
        return main.chatsFragment.getListView();
    }

    /** The Recent rows of a conversation or group. */
    protected static List<Recent> recents(String groupId) throws Exception {
        final List<Recent> rows = new ArrayList<>();
        final boolean[] done = {false};
        new Firebase(RECENT).orderByChild("groupId").equalTo(groupId).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot child : snapshot.getChildren())
                    rows.add(child.getValue(Recent.class));
                done[0] = true;
            }

            public void onCancelled(FirebaseError error) {
            }
        });
        waitFor("Recent rows", () -> done[0]);
        return rows;
    }

    /** The Recent of one user in a conversation, or null. */
    protected static Recent recentOf(String groupId, String userId) throws Exception {
        for (Recent recent : recents(groupId))
            if (recent.getUserId().equals(userId))
                return recent;
        return null;
    }

    /** A one-to-one conversation as the other device left it: a Recent for each side. */
    protected static String chat(ParseUser me, ParseUser other) {
        String groupId = me.getObjectId() + other.getObjectId();
        String[] members = {me.getObjectId(), other.getObjectId()};
        writeRecent(other.getString("fullname"), other.getObjectId(), me.getObjectId(), members, groupId);
        writeRecent(me.getString("fullname"), me.getObjectId(), other.getObjectId(), members, groupId);
        return groupId;
    }

    protected static void writeRecent(String description, String profileId, String userId, String[] members, String groupId) {
        Firebase ref = new Firebase(RECENT).push();
        String now = String.valueOf(System.currentTimeMillis());
        ref.setValue(new Recent(0, now, now, description, userId, members, profileId, ref.getKey(), userId, groupId, 1, 0));
    }

    /** Rows of a class on the server, read with the master key; where is a JSON query. */
    protected static JSONArray rows(String className, String where) throws Exception {
        return rest("GET", "classes/" + className + "?where=" + URLEncoder.encode(where, "UTF-8"), null).getJSONArray("results");
    }

    protected static String pointer(ParseUser user) {
        return "{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + user.getObjectId() + "\"}";
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps an item of a list the way a finger does. */
    protected static void clickItem(AdapterView<?> list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    protected static void longClickItem(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
    }

    /** Hands "from" the result of the activity it started last, as the device gives it. */
    protected static void answer(Activity from, int resultCode, Intent data) {
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivity(), resultCode, data);
    }

    /** Hands "from" the result that the activity it started (and the test followed) has set. */
    protected static void returnResult(Activity from, Activity started) {
        shadowOf(from).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    /** Taps the digits on the PIN keypad. */
    protected static void type(Activity keypad, String digits) {
        for (char digit : digits.toCharArray())
            keypad.findViewById(PinToOpenActivity.NUMS[digit - '0']).performClick();
    }

    /** The device's gallery: a pick answers with a content Uri whose file is a picture made here. */
    protected Intent galleryPick() throws Exception {
        final File file = new File(app.getExternalFilesDir(null), unique("pick") + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ShadowContentResolver.registerProviderInternal("media", new ReadOnlyProvider() {
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
                MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
                cursor.addRow(new Object[]{file.getAbsolutePath()});
                return cursor;
            }

            public String getType(Uri uri) {
                return "image/jpeg";
            }
        });
        return new Intent().setData(Uri.parse("content://media/external/images/media/1"));
    }
}
