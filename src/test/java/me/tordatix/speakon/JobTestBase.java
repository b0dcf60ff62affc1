package me.tordatix.speakon;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import me.tordatix.speakon.structures.SpeakOnContacts;
import me.tordatix.speakon.utils.SpeakonConstants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What every job test shares: the device's part (permissions, SIM country), the app's preferences, users
 * made on the running backend, waiting for Parse and Firebase callbacks on the main looper, and a fresh
 * Parse and fresh shared state after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    protected static final String SERVER = "http://127.0.0.1:1337/parse/";
    protected static final String PASSWORD_PREFIX = "digits-";

    /**
     * The app loads a static map for location rows from a fixed outside host: this machine has no route
     * out, so every address but this machine's goes to a closed local port.
     */
    private static final ProxySelector LOCAL_ONLY = new ProxySelector() {
        @Override
        public List<Proxy> select(URI uri) {
            boolean local = "127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost());
            return Collections.singletonList(local ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }
    };

    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void setUpDevice() {
        ProxySelector.setDefault(LOCAL_ONLY);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE)).setSimCountryIso("mx");
        prefs = app.getSharedPreferences(app.getString(R.string.SPEAKON_PREFERENCES), 0);
    }

    @After
    public void resetApp() {
        ParseTestReset.reset();
        SpeakOnContacts.myContacts.clear();
        SpeakOnContacts.contactsBlocked.clear();
        SpeakOnContacts.contactsReported.clear();
        SpeakOnContacts.groupsMember.clear();
        SpeakOnContacts.myContactsInvite.clear();
        SpeakOnContacts.jsonLangs.clear();
        SpeakOnContacts.openContacts = false;
        SpeakonConstants.addedGroup.clear();
        SpeakonConstants.chatBoxes.clear();
        SpeakonConstants.msgBoxes.clear();
        SpeakonConstants.addedChats.clear();
        SpeakonConstants.speakOnActivity = null;
        SpeakonConstants.conversationActivity = null;
    }

    /** A name no earlier run has used. */
    protected static String unique(String prefix) {
        return prefix + Long.toString(System.nanoTime(), 36);
    }

    /** Signs a new user up on the backend (it becomes the current user); its password is its Digits id. */
    protected ParseUser signUp(String fullname) throws ParseException {
        String username = unique("u");
        ParseUser user = new ParseUser();
        user.setUsername(username);
        user.setPassword(PASSWORD_PREFIX + username);
        user.setEmail(username + "@example.com");
        user.put("digitsID", PASSWORD_PREFIX + username);
        user.put("fullname", fullname);
        user.put("fullname_lower", fullname.toLowerCase());
        user.put("language", "EN");
        user.put("phone_number", "+52" + (5500000000L + Math.abs(System.nanoTime() % 99999999L)));
        user.put("chatNotifications", true);
        user.put("groupNotifications", true);
        user.signUp();
        return user;
    }

    /** Logs the given user in again, as the same device would. */
    protected ParseUser logIn(ParseUser user) throws ParseException {
        return ParseUser.logIn(user.getUsername(), PASSWORD_PREFIX + user.getUsername());
    }

    /** The preferences of a user who signed in and registered on this device and answered the contacts screen. */
    protected void registeredPrefs(boolean contactsAllowed) {
        prefs.edit().putBoolean(app.getString(R.string.USER_SESSION_ACTIVE), true)
                .putBoolean(app.getString(R.string.USER_REGISTER), true)
                .putBoolean(app.getString(R.string.FIRST_READ_CONTACTS_PERMISSION), true)
                .putBoolean(app.getString(R.string.READ_CONTACTS_PERMISSION), contactsAllowed).commit();
    }

    /** Idles the main looper until the condition holds, while Parse and Firebase work in the background. */
    /** Saves a Group of these members, the first as its owner, and returns its id. */
    protected static String saveGroup(String name, ParseUser... members) throws ParseException {
        List<String> ids = new ArrayList<>();
        for (ParseUser member : members) ids.add(member.getObjectId());
        ParseObject group = new ParseObject("Group");
        group.put("name", name);
        group.put("user", members[0]);
        group.put("members", ids);
        group.save();
        return group.getObjectId();
    }

    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Waits until the activity starts the expected one and returns its intent. */
    protected static Intent awaitStart(Activity from, Class<?> expected) throws Exception {
        waitFor(expected.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the activity that the given one starts next, with the intent it was given. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
        return start(expected, awaitStart(from, expected));
    }

    /** A content provider of the device that only answers queries. */
    public abstract static class ReadOnlyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A master-key REST call to the backend, as an administrator would read it (e.g. _PushStatus). */
    protected static JSONObject rest(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "speakon");
        connection.setRequestProperty("X-Parse-Master-Key", "speakon-master");
        connection.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }
}
