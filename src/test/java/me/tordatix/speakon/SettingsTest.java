/*
 * Checks the settings tab and the screens it opens: the notification switches, the rows that start
 * other screens, the PIN flow, the profile editor and its edge cases, log-out and account
 * deletion. The switches are stored as booleans on the user row and honoured by the sendPushToUser
 * cloud function. The static helpers read server state through rows(...): account and user fetch
 * the _User row, installationLinked looks at this device's _Installation row, and pushesTo counts
 * _PushStatus rows naming a user. messageFrom briefly logs in as the sender so that the cloud
 * function runs in the sender's session. Log-out and deletion start through enterLinked so a link
 * already exists before it is expected to disappear.
 */
package me.tordatix.speakon;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseCloud;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends InAppTestBase {

    /** The row starts the screen or intent; returns what it started. */
    static Intent tap(Activity main, int row) {
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so each
        // tap consumes one started intent; it returns null when the click started nothing.
        main.findViewById(row).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    static String started(Activity main, int row) {
        // Only valid for rows that start an explicit activity; an implicit intent such as
        // ACTION_VIEW has no component, and getComponent returns null.
        return tap(main, row).getComponent().getClassName();
    }

    static JSONArray account(ParseUser user) throws Exception {
        // Filters _User by objectId; an empty array means the account no longer exists on the
        // server, which deleteAccount relies on.
        return rows("_User", "{\"objectId\":\"" + user.getObjectId() + "\"}");
    }

    static JSONObject user(ParseUser user) throws Exception {
        // Throws a JSONException when the account has no row, so use it only while the user
        // exists.
        return account(user).getJSONObject(0);
    }

    /** Whether the server links this device's installation to a user. */
    static boolean installationLinked() throws Exception {
        JSONArray rows = rows("_Installation", "{\"installationId\":\"" + ParseInstallation.getCurrentInstallation().getInstallationId() + "\"}");
        // A missing row and a row without a user pointer both count as unlinked; log-out is
        // expected to keep the row but drop the pointer.
        return rows.length() > 0 && rows.getJSONObject(0).has("user");
    }

    /** Enters the app and waits for the server to link the installation to me, as MainActivity asks. */
    SpeakOnActivity enterLinked() throws Exception {
        SpeakOnActivity main = enterApp();
        waitFor("the installation linked", () -> installationLinked());
        return main;
    }

    /** Pushes recorded for the user (the push query names the recipient). */
    static int pushesTo(ParseUser user) throws Exception {
        // The $regex matches any push whose stored query string contains the user's id, so the
        // count is cumulative over the whole test rather than per message.
        return rows("_PushStatus", "{\"query\":{\"$regex\":\"" + user.getObjectId() + "\"}}").length();
    }

    /** The other device sends a message to me: the cloud function the conversation calls. */
    void messageFrom(ParseUser other, ParseUser me) throws Exception {
        // The cloud function is called in the sender's session, so the sender must be the current
        // user during the call.
        logIn(other);
        Map<String, Object> params = new HashMap<>();
        params.put("recipientId", me.getObjectId());
        // The groupId is the two objectIds joined, recipient first; for ids abc and xyz it is
        // abcxyz.
        params.put("groupId", me.getObjectId() + other.getObjectId());
        params.put("kind", 0);
        params.put("description", other.getString("fullname"));
        ParseCloud.callFunction("sendPushToUser", params);
        // Logging back in as the recipient restores the session the rest of the test expects.
        logIn(me);
    }

    /** Settings: notification switches (honoured by the cloud functions) and the rows of the settings tab. */
    @Test
    public void settings() throws Exception {
        ParseUser bea = signUp("Bea Cruz");
        ParseUser me = me("Ana Lopez");
        SpeakOnActivity main = enterApp();

        assertEquals("Activated", text(main, R.id.notifications_chats_status));
        // Tapping the row flips the switch both on screen and on the server user row, as the next
        // two checks show.
        main.findViewById(R.id.notifications_chats).performClick();
        assertEquals("Deactivated", text(main, R.id.notifications_chats_status));
        assertFalse(user(me).getBoolean("chatNotifications"));
        messageFrom(bea, me);
        // With chat notifications off, the function records no push, so the count is still 0.
        assertEquals(0, pushesTo(me));
        main.findViewById(R.id.notifications_chats).performClick();
        assertTrue(user(me).getBoolean("chatNotifications"));
        messageFrom(bea, me);
        // Chats are back on, and this is the first push ever recorded for me, so the cumulative
        // count is 1.
        assertEquals(1, pushesTo(me));
        main.findViewById(R.id.notifications_groups).performClick();
        assertEquals("Deactivated", text(main, R.id.notifications_groups_status));
        assertFalse(user(me).getBoolean("groupNotifications"));

        assertEquals(TermsActivity.class.getName(), started(main, R.id.terms_web));
        assertEquals(PrivacyActivity.class.getName(), started(main, R.id.privacy_web));
        // The invite row starts a wrapper intent that carries the real share intent in
        // EXTRA_INTENT; that inner intent is checked, not the wrapper.
        Intent invite = tap(main, R.id.invited).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals(app.getString(R.string.share_speakon), invite.getStringExtra(Intent.EXTRA_TEXT));
        // The phone-change row starts an implicit view intent, so only its action can be checked.
        assertEquals(Intent.ACTION_VIEW, tap(main, R.id.cambiar_phone).getAction());
        assertEquals(BlockedUserActivity.class.getName(), started(main, R.id.blocked_users));
        assertEquals(ChangePINActivity.class.getName(), started(main, R.id.change_pin));
        assertEquals(MyProfileAtivity.class.getName(), started(main, R.id.edit_profile));
    }

    /** The PIN and its rules: the first PIN saves at once; a change needs the PIN, then a matching confirmation. */
    @Test
    public void pin() throws Exception {
        me("Ana Lopez");
        SpeakOnActivity main = enterApp();
        String pinKey = app.getString(R.string.USER_PIN_CODE);

        // No PIN is stored yet, so the row opens ChangePINActivity directly, without the
        // verification screen.
        main.findViewById(R.id.change_pin).performClick();
        ChangePINActivity change = follow(main, ChangePINActivity.class);
        // A first PIN needs no confirmation: one entry finishes the screen and is written to the
        // preferences.
        type(change, "1234");
        assertTrue(change.isFinishing());
        assertEquals("1234", prefs.getString(pinKey, ""));
        returnResult(main, change);
        // Once the result comes back, the row's label shows that a PIN now exists.
        assertEquals("Change PIN", text(main, R.id.change_pin));

        // With a PIN stored, the row first opens PinToOpenActivity, which must see the current PIN
        // before a change is allowed.
        main.findViewById(R.id.change_pin).performClick();
        PinToOpenActivity check = follow(main, PinToOpenActivity.class);
        type(check, "4321");
        // A wrong PIN keeps the check screen open and sets no result.
        assertFalse(check.isFinishing());
        type(check, "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
        returnResult(main, check);
        // Returning RESULT_OK from the check is what moves the flow on to ChangePINActivity.
        change = follow(main, ChangePINActivity.class);
        type(change, "5678");
        type(change, "5679");
        // A confirmation that differs from the first entry neither finishes nor saves, so the
        // stored PIN is still 1234.
        assertFalse(change.isFinishing());
        assertEquals("1234", prefs.getString(pinKey, ""));
        // After the mismatch the first entry 5678 is still pending, so this single entry confirms
        // it and saves it.
        type(change, "5678");
        assertTrue(change.isFinishing());
        assertEquals("5678", prefs.getString(pinKey, ""));
    }

    /** My profile from the settings tab; a new name (saved at once), then email, language and photo; Save. */
    @Test
    public void myProfile() throws Exception {
        final ParseUser me = me("Ana Lopez");
        SpeakOnActivity main = enterApp();
        main.findViewById(R.id.edit_profile).performClick();
        MyProfileAtivity profile = follow(main, MyProfileAtivity.class);
        assertEquals("Ana Lopez", text(profile, R.id.name));
        assertEquals("English", text(profile, R.id.idioma));
        assertEquals(me.getUsername(), text(profile, R.id.username));
        profile.findViewById(R.id.edit_nombre).performClick();
        ((EditText) profile.findViewById(R.id.name)).setText("Ana Maria Lopez");
        assertTrue(saveShown(profile));
        shadowOf(profile).clickMenuItem(R.id.action_save);
        // The name is read back right after Save with no wait, so the name update reaches the
        // server synchronously.
        assertEquals("Ana Maria Lopez", user(me).getString("fullname"));
        assertFalse(saveShown(profile));

        // A fresh instance with the same intent starts the second round of edits from a clean menu
        // state.
        profile = start(MyProfileAtivity.class, profile.getIntent());
        profile.findViewById(R.id.edit_email).performClick();
        final String email = unique("ana") + "@example.org";
        ((EditText) profile.findViewById(R.id.email)).setText(email);
        assertTrue(saveShown(profile));
        profile.findViewById(R.id.edit_idioma).performClick();
        ListView langs = (ListView) latestDialog().findViewById(R.id.languages_list);
        // The language list holds JSON objects; the row whose code is ES is clicked.
        for (int i = 0; i < langs.getCount(); i++)
            if (((JSONObject) langs.getItemAtPosition(i)).getString("code").equals("ES"))
                clickItem(langs, i);
        assertEquals("Spanish", text(profile, R.id.idioma));
        profile.findViewById(R.id.open_menu).performClick();
        Intent pick = galleryPick();
        // Column 0 of the gallery pick's row holds the file path; the path is opened later to
        // compare bytes.
        Cursor row = app.getContentResolver().query(pick.getData(), null, null, null, null);
        row.moveToFirst();
        File picked = new File(row.getString(0));
        row.close();
        // The source bytes are kept so that the final check can prove the upload left the picked
        // file unchanged.
        byte[] original = Files.readAllBytes(picked.toPath());
        answer(profile, Activity.RESULT_OK, pick);
        shadowOf(profile).clickMenuItem(R.id.action_save);
        // The picture upload finishes after Save returns, so the test polls until the user row has
        // a picture.
        waitFor("the profile saved", () -> user(me).has("picture"));
        JSONObject saved = user(me);
        // fullname_lower is the lowercase form of the name saved in the first round.
        assertEquals("ana maria lopez", saved.getString("fullname_lower"));
        assertEquals(email, saved.getString("email"));
        assertEquals("ES", saved.getString("language"));
        assertTrue(saved.has("thumbnail"));
        // The stored picture URL is cached in the preferences under USER_SERVER_PIC.
        assertEquals(saved.getJSONObject("picture").getString("url"), prefs.getString(app.getString(R.string.USER_SERVER_PIC), ""));
        assertArrayEquals(original, Files.readAllBytes(picked.toPath()));
        assertFalse(saveShown(profile));
    }

    /** My profile on plain edges: a name typed with a double space, a picture folder that cannot be made, a pick with no file path. */
    @Test
    public void myProfileEdges() throws Exception {
        // The double space leaves an empty word between the names, yet the initials are still AL,
        // so empty words add no letter.
        me("Ana  Lopez");
        MyProfileAtivity profile = start(MyProfileAtivity.class, null);
        assertEquals("AL", text(profile, R.id.profile_null));

        // A plain file named SpeakOn sits where the picture folder must go, so creating the folder
        // fails.
        File inTheWay = new File(Environment.getExternalStorageDirectory(), "SpeakOn");
        assertTrue(inTheWay.createNewFile());
        profile.findViewById(R.id.open_menu).performClick();
        // The file is removed right after the tap so that the later tap in this test can create
        // the folder.
        assertTrue(inTheWay.delete());
        // No chooser is started after the failure; only the error_file toast is shown.
        assertNull(shadowOf(profile).getNextStartedActivity());
        assertEquals(app.getString(R.string.error_file), ShadowToast.getTextOfLatestToast());

        profile.findViewById(R.id.open_menu).performClick();
        // Replaces the media provider so that any query returns one row whose DATA column is null:
        // a pick with no file path.
        ShadowContentResolver.registerProviderInternal("media", new ReadOnlyProvider() {
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
                MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
                cursor.addRow(new Object[]{null});
                return cursor;
            }
        });
        // The answer's URI falls under the replaced media authority, so the activity reads the
        // null path.
        answer(profile, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/2")));
        // Two toasts: the folder error above plus one for the pick that has no path.
        assertEquals(2, ShadowToast.shownToastCount());
        // No image bytes are loaded from the failed pick.
        assertNull(profile.byteArray);
    }

    /** Whether the Save action shows. */
    static boolean saveShown(MyProfileAtivity profile) {
        // A new RoboMenu is filled on each call, so the answer reflects the activity's state at
        // that moment rather than a cached menu.
        Menu menu = new RoboMenu(profile);
        profile.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.action_save).isVisible();
    }

    /** Log out. The installation loses its user, the preferences are cleared, the launcher starts. */
    @Test
    public void logOut() throws Exception {
        ParseUser me = me("Ana Lopez");
        SpeakOnActivity main = enterLinked();
        main.findViewById(R.id.cerrar_sesion).performClick();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The log-out work runs on the main looper and must finish before the started activity and
        // the preferences are checked.
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(ParseUser.getCurrentUser());
        assertTrue(prefs.getAll().isEmpty());
        // The server drops the installation's user pointer some time later, so the test polls for
        // it.
        waitFor("the installation unlinked", () -> !installationLinked());
        // Logging out keeps the account: the user row still exists.
        assertEquals(1, account(me).length());
    }

    /** Delete the account. The user is gone from the server, and the launcher starts. */
    @Test
    public void deleteAccount() throws Exception {
        final ParseUser me = me("Ana Lopez");
        final SpeakOnActivity main = enterLinked();
        main.findViewById(R.id.borrar_cuenta).performClick();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion runs in the background, and the screen finishes only when it is done, so the
        // test waits on isFinishing.
        waitFor("the account deleted", () -> main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, account(me).length());
        assertTrue(prefs.getAll().isEmpty());
        // By the time the screen finishes, the installation is already unlinked, so this is
        // checked without polling.
        assertFalse(installationLinked());
        // The current user is cleared later than the finish, so this is polled rather than
        // asserted.
        waitFor("logged out", () -> ParseUser.getCurrentUser() == null);
    }
}
