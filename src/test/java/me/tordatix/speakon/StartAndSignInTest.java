/*
 * Checks the launch and sign-in path of the app. MainActivity picks the next screen from saved
 * preferences: DigitsActivity, RegisterActivity, the contacts-permission screen ReCoPeActivity, or
 * SpeakOnActivity. DigitsActivity signs in by phone number, and RegisterActivity validates its
 * fields before it signs a new user up. Migration rows on the server supply a sign-up for a known
 * number and are deleted once used. The tests drive activities under Robolectric, answer dialogs
 * through shadows, and check results both in server rows fetched by REST and in the shared
 * preferences. The private helpers at the end type into fields, compare icon glyph strings, wait
 * out the username check's typing pause, and answer the Digits phone dialog.
 */
package me.tordatix.speakon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;

import me.tordatix.speakon.structures.SpeakOnContacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch routing, phone sign-in and registration; with the routing and registration checks. */
public class StartAndSignInTest extends JobTestBase {

    /** A registered user's first launch asks for the contacts once, then syncs and opens the main screen. */
    @Test
    public void firstLaunchAsksForContactsThenOpensMainScreen() throws Exception {
        signUp("First Launch");
        registeredPrefs(false);
        // Removing the first-ask flag makes MainActivity treat this launch as the first time it
        // asks for the contacts.
        prefs.edit().remove(app.getString(R.string.FIRST_READ_CONTACTS_PERMISSION)).commit();
        // The permission starts out denied, so the ask screen has something to request.
        shadowOf(app).denyPermissions(ReCoPeActivity.READ_CONTACTS);
        // setup runs create, start and resume, so routing has already happened when main is
        // returned.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        ReCoPeActivity ask = follow(main.get(), ReCoPeActivity.class);
        // The ask screen opens over MainActivity, which stays alive to route again once the ask is
        // answered.
        assertFalse(main.get().isFinishing());
        ask.findViewById(R.id.continue_permission).performClick();
        assertEquals(ReCoPeActivity.READ_CONTACTS, shadowOf(ask).getLastRequestedPermission().requestedPermissions[0]);
        // Pops whatever the tap queued on the ask screen; the result is not checked.
        shadowOf(ask).getNextStartedActivity();
        // Simulates the user denying the request, with request code 1.
        ask.onRequestPermissionsResult(1, new String[]{ReCoPeActivity.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ask.isFinishing());
        assertTrue(prefs.getBoolean(app.getString(R.string.FIRST_READ_CONTACTS_PERMISSION), false));
        // The default true makes a missing key fail the check, so denial must be stored explicitly
        // as false.
        assertFalse(prefs.getBoolean(app.getString(R.string.READ_CONTACTS_PERMISSION), true));

        // Pausing and resuming MainActivity makes it route again, now with the ask answered, so it
        // goes on to sync and open the main screen.
        main.pause().resume();
        awaitStart(main.get(), SpeakOnActivity.class);
        assertTrue(main.get().isFinishing());
        assertTrue(prefs.getBoolean(app.getString(R.string.FIRST_SYNC_CONTACTS), false));
        // The static openContacts flag is left set after the contact sync.
        assertTrue(SpeakOnContacts.openContacts);
    }

    /** Sign-in and registration: an unknown number registers (after a failed try and a picture tap with no photo); the same phone later logs that user in again. */
    @Test
    public void registerThenSignInAgainWithSamePhone() throws Exception {
        // The modulo gives 0 to 89999998, and adding 10000000 keeps an eight-digit number, so the
        // phone always has ten digits; for a remainder of 12345678 it is 5522345678.
        String phone = "55" + (10000000 + System.nanoTime() % 89999999L);
        String username = unique("reg");
        String takenEmail = signUp("Taken Mail").getEmail();
        // The helper user was left logged in; logging out makes the phone sign-in start with no
        // session.
        ParseUser.logOut();
        DigitsActivity digits = start(DigitsActivity.class, null);
        signInByPhone(digits, phone);
        // The id saved by the phone sign-in is checked later against the server row and the second
        // sign-in.
        String digitsId = prefs.getString(app.getString(R.string.USER_DIGITS_ID), null);

        // An unknown number leads from DigitsActivity through MainActivity to RegisterActivity.
        RegisterActivity register = follow(follow(digits, MainActivity.class), RegisterActivity.class);
        type(register, R.id.user_name_input, "Rosa Registro");
        type(register, R.id.user_email_input, takenEmail);
        type(register, R.id.user_username_input, username);
        // The registration proceeds only after the username check reports the name free.
        awaitUsernameIcon(register, R.string.icon_ok_fat);
        register.findViewById(R.id.select_language).performClick();
        // The language dialog lists JSON objects; the item with code ES is clicked through the
        // list.
        ListView langs = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.languages_list);
        for (int i = 0; i < langs.getCount(); i++) {
            if (((JSONObject) langs.getItemAtPosition(i)).getString("code").equals("ES")) {
                langs.performItemClick(null, i, i);
            }
        }
        // The email is taken, so the sign-up fails: a picture tap after it (no photo is taken) marks nobody registered.
        register.findViewById(R.id.registrar).performClick();
        // The failed sign-up shows a snackbar; its text view appears only once that happens.
        waitFor("the sign-up error", () -> register.findViewById(R.id.snackbar_text) != null);
        register.findViewById(R.id.add_image).performClick();
        // Neither the failed sign-up nor the picture tap may mark anyone registered.
        assertFalse(prefs.getBoolean(app.getString(R.string.USER_REGISTER), false));
        type(register, R.id.user_email_input, username + "@example.com");
        register.findViewById(R.id.registrar).performClick();
        // With a free email, the sign-up succeeds and the screen hands back to MainActivity.
        awaitStart(register, MainActivity.class);

        JSONObject row = rest("GET", "users?where=" + URLEncoder.encode("{\"username\":\"" + username + "\"}", "UTF-8"), null)
                .getJSONArray("results").getJSONObject(0);
        assertEquals(digitsId, row.getString("digitsID"));
        // The server stores the number with +52 in front of the ten digits typed, for example
        // +525522345678.
        assertEquals("+52" + phone, row.getString("phone_number"));
        assertEquals("ES", row.getString("language"));
        assertEquals("Rosa Registro", row.getString("fullname"));
        assertEquals(username + "@example.com", row.getString("email"));

        ParseUser.logOut();
        // Logging out and clearing the preferences makes the second sign-in start like a fresh
        // install.
        prefs.edit().clear().commit();
        DigitsActivity again = start(DigitsActivity.class, null);
        signInByPhone(again, phone);
        awaitStart(again, MainActivity.class);
        assertEquals(digitsId, prefs.getString(app.getString(R.string.USER_DIGITS_ID), null));
        assertEquals(row.getString("objectId"), ParseUser.getCurrentUser().getObjectId());
        // The sign-in restores the registered flag, username and language from the server row into
        // the preferences.
        assertTrue(prefs.getBoolean(app.getString(R.string.USER_REGISTER), false));
        assertEquals(username, prefs.getString(app.getString(R.string.USER_USERNAME), null));
        assertEquals("ES", prefs.getString(app.getString(R.string.USER_IDIOM), null));
    }

    /** A number with a pending Migration row signs a new user up from it and uses the row up. */
    @Test
    public void pendingMigrationSignsUpItsUser() throws Exception {
        // 5500000000 plus a remainder of up to 99999998 stays within ten digits starting 55, and
        // the +52 prefix makes it a full number, the form the Migration row stores.
        String phone = "+52" + (5500000000L + System.nanoTime() % 99999999L);
        String username = unique("mig");
        // The Migration row carries the sign-up data for that number: username, email, language
        // and full name.
        rest("POST", "classes/Migration", new JSONObject().put("phone_number", phone).put("username", username)
                .put("email", username + "@example.com").put("language", "FR").put("fullname", "Mia Migrada").toString());
        DigitsActivity digits = start(DigitsActivity.class, null);
        signInByPhone(digits, phone);
        awaitStart(digits, MainActivity.class);

        // The new user takes the username from the Migration row.
        assertEquals(username, ParseUser.getCurrentUser().getUsername());
        JSONObject row = rest("GET", "users/" + ParseUser.getCurrentUser().getObjectId(), null);
        assertEquals(prefs.getString(app.getString(R.string.USER_DIGITS_ID), null), row.getString("digitsID"));
        assertEquals(phone, row.getString("phone_number"));
        assertEquals("FR", row.getString("language"));
        assertEquals("Mia Migrada", row.getString("fullname"));
        // fullname_lower is derived as the lowercase of the row's full name.
        assertEquals("mia migrada", row.getString("fullname_lower"));
        assertTrue(prefs.getBoolean(app.getString(R.string.USER_REGISTER), false));
        String where = "classes/Migration?where=" + URLEncoder.encode("{\"phone_number\":\"" + phone + "\"}", "UTF-8");
        // The used Migration row is deleted after the sign-up, some time later, so its absence is
        // polled.
        waitFor("the Migration row to go", () -> rest("GET", where, null).getJSONArray("results").length() == 0);
    }

    /** A Migration row whose sign-up fails (its username is taken) stays for a later try, and nobody is marked registered. */
    @Test
    public void failedMigrationSignUpKeepsItsRow() throws Exception {
        // The Migration row reuses this username, so the sign-up it triggers must fail.
        String taken = signUp("Taken Name").getUsername();
        ParseUser.logOut();
        String phone = "+52" + (5500000000L + System.nanoTime() % 99999999L);
        rest("POST", "classes/Migration", new JSONObject().put("phone_number", phone).put("username", taken)
                .put("email", unique("mig") + "@example.com").put("language", "FR").put("fullname", "Mia Migrada").toString());
        String where = "classes/Migration?where=" + URLEncoder.encode("{\"phone_number\":\"" + phone + "\"}", "UTF-8");
        DigitsActivity digits = start(DigitsActivity.class, null);
        // Two tries show that the row survives a failure and is still there for the next try.
        for (int attempt = 1; attempt <= 2; attempt++) {
            signInByPhone(digits, phone);
            assertFalse(prefs.getBoolean(app.getString(R.string.USER_REGISTER), false));
            // A copy that the lambda can capture; each try adds one toast, so the expected total
            // is 1 and then 2.
            int shown = attempt;
            waitFor("the sign-up error", () -> ShadowToast.shownToastCount() == shown);
            // Two seconds of wall time pass before the check, so a delete arriving late would be
            // seen.
            long settled = System.currentTimeMillis() + 2000;
            waitFor("a later delete", () -> System.currentTimeMillis() > settled);
            assertEquals(1, rest("GET", where, null).getJSONArray("results").length());
        }
        // No failed try may leave the phone screen for another activity.
        assertNull(shadowOf(digits).peekNextStartedActivity());
    }

    /** MainActivity routes each saved state: fresh install, unregistered session, later launch of a registered user. */
    @Test
    public void mainActivityRoutesEachSavedState() throws Exception {
        // With empty preferences, MainActivity sends a fresh install to the phone sign-in and
        // finishes itself.
        MainActivity fresh = start(MainActivity.class, null);
        awaitStart(fresh, DigitsActivity.class);
        assertTrue(fresh.isFinishing());

        // An active session with no registration routes to RegisterActivity.
        prefs.edit().putBoolean(app.getString(R.string.USER_SESSION_ACTIVE), true).commit();
        awaitStart(start(MainActivity.class, null), RegisterActivity.class);

        ParseUser user = signUp("Later Launch");
        registeredPrefs(false);
        // With the first contact sync already marked done, a registered user goes straight to the
        // main screen.
        prefs.edit().putBoolean(app.getString(R.string.FIRST_SYNC_CONTACTS), true).commit();
        awaitStart(start(MainActivity.class, null), SpeakOnActivity.class);
        // Routing a registered user links this device's installation to that user.
        assertEquals(user.getObjectId(), ParseInstallation.getCurrentInstallation().getParseUser("user").getObjectId());
    }

    /** RegisterActivity checks: name length, username taken / free / too short / lookup error, email form; incomplete data does not register. */
    @Test
    public void registerChecksItsFields() throws Exception {
        ParseUser user = signUp("Taken Name");
        String taken = user.getUsername();
        ParseUser.logOut();
        // The active-session flag lets RegisterActivity be opened directly, with no user logged
        // in.
        prefs.edit().putBoolean(app.getString(R.string.USER_SESSION_ACTIVE), true).commit();
        RegisterActivity register = start(RegisterActivity.class, null);

        // The picture folder cannot be made (a file holds its name): the tap shows an error, no crash.
        File inTheWay = new File(Environment.getExternalStorageDirectory(), "SpeakOn");
        assertTrue(inTheWay.createNewFile());
        register.findViewById(R.id.add_image).performClick();
        // The blocking file is removed at once so that it cannot affect later steps.
        assertTrue(inTheWay.delete());
        waitFor("the picture error", () -> register.findViewById(R.id.snackbar_text) != null);
        assertIcon(register, R.id.snackbar_text, R.string.error_file);

        type(register, R.id.user_name_input, "Ana");
        // A three-letter name is rejected and a six-letter one accepted.
        assertIcon(register, R.id.check_name_icon, R.string.icon_cancel);
        type(register, R.id.user_name_input, "Anabel");
        assertIcon(register, R.id.check_name_icon, R.string.icon_ok_fat);
        // An address with no dot after the @ is rejected.
        type(register, R.id.user_email_input, "anabel@example");
        assertIcon(register, R.id.check_email_icon, R.string.icon_cancel);
        type(register, R.id.user_email_input, "anabel@example.com");
        assertIcon(register, R.id.check_email_icon, R.string.icon_ok_fat);

        type(register, R.id.user_username_input, unique("free"));
        awaitUsernameIcon(register, R.string.icon_ok_fat);
        type(register, R.id.user_username_input, taken);
        awaitUsernameIcon(register, R.string.icon_cancel);
        // A taken username leaves usernameSuccess false as well as showing the cancel icon.
        assertFalse(register.usernameSuccess);
        type(register, R.id.user_username_input, "abc");
        // A three-character username is rejected at once, with no wait for the server, unlike the
        // checks above.
        assertIcon(register, R.id.check_user_icon, R.string.icon_cancel);
        register.findViewById(R.id.registrar).performClick();
        // A condition that is already true gives pending work one pass before the checks that
        // nothing was started and nobody logged in.
        waitFor("nothing", () -> true);
        assertNull(shadowOf(register).peekNextStartedActivity());
        assertNull(ParseUser.getCurrentUser());

        // A lookup that fails (here the server has revoked the session the query carries) shows the error icon.
        String id = logIn(user).getObjectId();
        JSONArray sessions = rest("GET", "sessions?where=" + URLEncoder.encode("{\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + id + "\"}}", "UTF-8"), null).getJSONArray("results");
        for (int i = 0; i < sessions.length(); i++) {
            rest("DELETE", "sessions/" + sessions.getJSONObject(i).getString("objectId"), null);
        }
        type(register, R.id.user_username_input, unique("lost"));
        // A failed lookup shows the question-mark icon rather than ok or cancel.
        awaitUsernameIcon(register, R.string.icon_interrogation);
    }

    /**
     * Unlike the base class's type, this sets the text of the field with the given id.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void assertIcon(Activity activity, int id, int icon) {
        // The icons are glyph strings from resources, so the field's text is compared with the
        // string resource.
        assertEquals(activity.getString(icon), ((TextView) activity.findViewById(id)).getText().toString());
    }

    /** Lets the typing pause pass, then waits for the availability answer. */
    private static void awaitUsernameIcon(RegisterActivity register, int icon) throws Exception {
        // The username check starts only after a typing pause, so the main looper's clock is moved
        // forward 2 seconds to let it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String expected = register.getString(icon);
        // A null handler means no check is still pending, so the icon shown is the final answer
        // rather than a stale one.
        waitFor("username icon " + expected, () -> register.handler == null
                && expected.equals(register.checkUserIcon.getText().toString()));
        // Waiting another half second of wall time and checking again catches a late answer that
        // would overwrite the icon.
        long settled = System.currentTimeMillis() + 500;
        waitFor("the answer to settle", () -> System.currentTimeMillis() > settled);
        assertEquals(expected, register.checkUserIcon.getText().toString());
    }

    /** Taps the Digits button and answers its dialog with the number. */
    private static void signInByPhone(DigitsActivity digits, String number) {
        // The start button opens a dialog whose view is the phone-number field.
        digits.findViewById(R.id.btn_start).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(number);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the sign-in work started by the positive button run before
        // the caller checks its results.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
