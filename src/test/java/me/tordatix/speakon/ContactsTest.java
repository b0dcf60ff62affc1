/*
 * Robolectric tests of contact sync and the contacts tab against a Parse server. An address book
 * provider, registered under the contacts authority, supplies rows of name, number and phone type.
 * The tests start MainActivity, follow it to SpeakOnActivity, and then check three things: People
 * rows on the server, the SpeakOnContacts maps of contacts, invites and blocks, and the list the
 * tab shows. Number rules are checked through the phones the sync leaves in
 * SpeakOnContacts.myContactsInvite.
 */
package me.tordatix.speakon;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import me.tordatix.speakon.fragments.ContactsFragment;
import me.tordatix.speakon.structures.ListViewItem;
import me.tordatix.speakon.structures.SpeakOnContacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contacts permission with the address-book sync, and the contacts tab; with the number rules. */
public class ContactsTest extends JobTestBase {

    /** The permission screen records the answer; the sync makes invite rows and People rows for registered numbers. */
    @Test
    public void contactsPermissionThenAddressBookSync() throws Exception {
        ParseUser friend = signUp("Bruno Contacto");
        ParseUser me = signUp("Mara Sincroniza");
        // Bruno's entry drops the first three characters of his registered number, yet the
        // expected invite phone is the full number, so the sync must restore that prefix.
        addressBook(new Object[]{"Bruno Contacto", friend.getString("phone_number").substring(3), Phone.TYPE_MOBILE},
                new Object[]{"Carla Invitada", "+52 55 1234 0001", Phone.TYPE_MOBILE});
        registeredPrefs(false);
        // Removing the flag makes the launcher send the user to the permission screen first.
        prefs.edit().remove(app.getString(R.string.FIRST_READ_CONTACTS_PERMISSION)).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        ReCoPeActivity ask = follow(main.get(), ReCoPeActivity.class);
        ask.findViewById(R.id.continue_permission).performClick();
        assertTrue(ask.isFinishing());
        assertTrue(prefs.getBoolean(app.getString(R.string.FIRST_READ_CONTACTS_PERMISSION), false));
        assertTrue(prefs.getBoolean(app.getString(R.string.READ_CONTACTS_PERMISSION), false));

        // Pausing and resuming the launcher after the answer lets it go on to the main screen.
        main.pause().resume();
        awaitStart(main.get(), SpeakOnActivity.class);
        // Only Bruno is registered, so exactly one People row links Mara to him, and Carla stays
        // an invite.
        assertEquals(1, people(me, friend));
        assertTrue(SpeakOnContacts.myContacts.containsKey(friend.getObjectId()));
        // Registered numbers appear among the invite phones too, and "+52 55 1234 0001" loses its
        // spaces.
        assertEquals(new HashSet<>(Arrays.asList(friend.getString("phone_number"), "+525512340001")), invitePhones());
        // readOnMain is set by the provider if any query ran on the main looper.
        assertFalse("the address book was read on the main thread", AddressBook.readOnMain);
    }

    /** Without a SIM country in the table a local number is left out, and the sync still ends. */
    @Test
    public void syncWithoutSimCountrySkipsLocalNumbers() throws Exception {
        signUp("Olga Sinsim");
        // An empty SIM country gives no prefix for a local number, so only the number already in +
        // form is kept.
        shadowOf((TelephonyManager) app.getSystemService(Activity.TELEPHONY_SERVICE)).setSimCountryIso("");
        addressBook(new Object[]{"Pablo Local", "3001234567", Phone.TYPE_MOBILE},
                new Object[]{"Quique Lejos", "+525512340003", Phone.TYPE_MOBILE});
        registeredPrefs(true);

        awaitStart(start(MainActivity.class, null), SpeakOnActivity.class);
        assertEquals(new HashSet<>(Arrays.asList("+525512340003")), invitePhones());
    }

    /** Pull to refresh follows a block made and then undone elsewhere. */
    @Test
    public void refreshFollowsBlocksMadeElsewhere() throws Exception {
        ParseUser bea = signUp("Bea Bloqueada");
        ParseUser me = signUp("Rita Refresca");
        ParseObject people = new ParseObject("People");
        people.put("user1", me);
        people.put("user2", bea);
        people.save();
        registeredPrefs(false);
        ContactsFragment tab = follow(start(MainActivity.class, null), SpeakOnActivity.class).contactsFragment;
        ListView list = tab.getListView();
        assertTrue(titles(list).contains("Bea Bloqueada"));

        // The Blocked row names Rita as owner and Bea as the blocked user, both by pointer and by
        // id.
        ParseObject blocked = new ParseObject("Blocked");
        blocked.put("user", me);
        blocked.put("user1", me);
        blocked.put("user2", bea);
        blocked.put("userId2", bea.getObjectId());
        blocked.save();
        // onRefresh reloads from the server, and the check waits because that reload finishes
        // later.
        tab.onRefresh();
        waitFor("the blocked contact to leave the list", () -> !titles(list).contains("Bea Bloqueada"));
        assertTrue(SpeakOnContacts.contactsBlocked.containsKey(bea.getObjectId()));

        // Deleting the row and refreshing brings Bea back and empties contactsBlocked.
        blocked.delete();
        tab.onRefresh();
        waitFor("the unblocked contact back in the list", () -> titles(list).contains("Bea Bloqueada"));
        assertTrue(SpeakOnContacts.contactsBlocked.isEmpty());
    }

    /** The sync keeps mobile entries only, drops short names, short and service numbers and repeats, maps +521 to +52 and prefixes local numbers by the SIM country. */
    @Test
    public void syncNormalisesAddressBookNumbers() throws Exception {
        ParseUser friend = signUp("Carlos Norma");
        String local = friend.getString("phone_number").substring(3);
        signUp("Nora Reglas");
        // With SIM country "co", a local number gains +57.
        shadowOf((TelephonyManager) app.getSystemService(Activity.TELEPHONY_SERVICE)).setSimCountryIso("co");
        // Carlos comes with +521, a dash and a space, which gives +52 plus his local part. Both
        // Diego numbers normalise to +573001234567 and count once. Elena is a home number, Fito's
        // name is too short, *22233 is a service code and 1234 is too short, so all four are
        // dropped. Ivan keeps +1 with the spaces removed.
        addressBook(new Object[]{"Carlos Norma", "+521 " + local.substring(0, 2) + "-" + local.substring(2), Phone.TYPE_MOBILE},
                new Object[]{"Diego Local", "(300) 123-4567", Phone.TYPE_MOBILE},
                new Object[]{"Diego Again", "300.123.4567", Phone.TYPE_MOBILE},
                new Object[]{"Elena Casa", "3009876543", Phone.TYPE_HOME},
                new Object[]{"Fito", "3001112222", Phone.TYPE_MOBILE},
                new Object[]{"Gina Saldo", "*22233", Phone.TYPE_MOBILE},
                new Object[]{"Hugo Corto", "1234", Phone.TYPE_MOBILE},
                new Object[]{"Ivan Fuera", "+1 415 555 0100", Phone.TYPE_MOBILE});
        registeredPrefs(true);

        awaitStart(start(MainActivity.class, null), SpeakOnActivity.class);
        assertEquals(new HashSet<>(Arrays.asList("+52" + local, "+573001234567", "+14155550100")), invitePhones());
        // Three invites remain: Carlos, the single Diego number and Ivan.
        assertEquals(3, SpeakOnContacts.myContactsInvite.size());
        assertTrue(SpeakOnContacts.myContacts.containsKey(friend.getObjectId()));
    }

    /** The contacts tab lists contacts, invites, share and help; adds by username, opens, chats, invites, shares, deletes. */
    @Test
    public void contactsTab() throws Exception {
        ParseUser friend = signUp("Beto Amigo");
        ParseUser pal = signUp("Cora Refresco");
        ParseUser me = signUp("Tere Pestana");
        addressBook(new Object[]{"Diana Invitada", "+525512340002", Phone.TYPE_MOBILE});
        registeredPrefs(true);
        SpeakOnActivity speakOn = follow(start(MainActivity.class, null), SpeakOnActivity.class);
        ContactsFragment tab = speakOn.contactsFragment;
        ListView list = tab.getListView();
        // Before any contact is added, the list holds the invite row and two fixed rows for
        // sharing and help.
        assertEquals(Arrays.asList("Diana Invitada", app.getString(R.string.invite_friends), app.getString(R.string.invite_friends_help)), titles(list));

        // pull to refresh brings a contact saved elsewhere
        ParseObject people = new ParseObject("People");
        people.put("user1", me);
        people.put("user2", pal);
        people.save();
        tab.onRefresh();
        waitFor("the refreshed list", () -> titles(list).contains("Cora Refresco"));

        // open_menu shows an input dialog. The username typed in edit1 plus the positive button
        // adds that user as a contact.
        tab.getView().findViewById(R.id.open_menu).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.edit1)).setText(friend.getUsername());
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the added contact in the list", () -> titles(list).contains("Beto Amigo"));
        assertEquals(1, people(me, friend));
        // Once added, Beto is row 0, with his username as the description.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Beto Amigo", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(friend.getUsername(), ((TextView) row.findViewById(R.id.tvDescription)).getText().toString());

        // After the add, the positions are 0 Beto, 1 Cora, 2 Diana's invite, 3 share and 4 help. A
        // tap on a contact opens the profile.
        list.performItemClick(null, 0, 0);
        assertEquals(friend.getObjectId(), awaitStart(speakOn, ContactProfileActivity.class).getStringExtra("userId"));
        // Long-press item 0 on a contact starts a conversation with that contact.
        longPress(list, 0, 0);
        assertEquals(friend.getObjectId(), awaitStart(speakOn, ConversationActivity.class).getStringExtra("profileId"));

        // A tap on an invite row opens an SMS to that number with the share text.
        list.performItemClick(null, 2, 2);
        Intent sms = shadowOf(speakOn).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+525512340002", sms.getDataString());
        assertEquals(app.getString(R.string.share_speakon), sms.getStringExtra("sms_body"));
        // The share row starts an intent whose EXTRA_INTENT is an ACTION_SEND carrying the share
        // text.
        list.performItemClick(null, 3, 3);
        Intent share = shadowOf(speakOn).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.share_speakon), share.getStringExtra(Intent.EXTRA_TEXT));

        // Long-press item 1 removes the contact from the list and its People row from the server.
        longPress(list, 0, 1);
        waitFor("the contact to leave the list", () -> !titles(list).contains("Beto Amigo"));
        waitFor("the People row to go", () -> people(me, friend) == 0);

        // An unknown username: the lookup answers later, not within the call on the main thread
        ShadowToast.reset();
        // A unique name ensures that no user matches.
        tab.findAndAddContact(unique("nobody"));
        // No toast yet shows that the lookup did not finish within the call.
        assertNull(ShadowToast.getLatestToast());
        waitFor("not found", () -> app.getString(R.string.contact_not_found).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Long-presses a list row and picks an entry of the dialog it opens. */
    private static void longPress(ListView list, int position, int choice) {
        // The row view is passed as null, so the listener must work from the position alone.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, choice);
        // Runs the main looper so that work posted by the choice happens before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((ListViewItem) list.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    private static HashSet<String> invitePhones() throws Exception {
        HashSet<String> phones = new HashSet<>();
        for (JSONObject invite : SpeakOnContacts.myContactsInvite) {
            phones.add(invite.getString("phone"));
        }
        return phones;
    }

    /** The number of People rows on the server from one user to another. */
    private static int people(ParseUser from, ParseUser to) throws Exception {
        String where = "{\"user1\":" + pointer(from) + ",\"user2\":" + pointer(to) + "}";
        return rest("GET", "classes/People?where=" + URLEncoder.encode(where, "UTF-8"), null).getJSONArray("results").length();
    }

    /**
     * Parse's JSON form of a pointer to a _User, used in the People where query.
     */
    private static String pointer(ParseUser user) {
        return "{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + user.getObjectId() + "\"}";
    }

    /** The device's address book: rows of display name, number and phone type. */
    private static void addressBook(Object[]... rows) {
        // The rows are static because Robolectric creates the provider instance. readOnMain is
        // reset for each test.
        AddressBook.rows = rows;
        AddressBook.readOnMain = false;
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    public static class AddressBook extends ReadOnlyProvider {
        static Object[][] rows;
        static boolean readOnMain;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The OR-assignment keeps the flag set once any query has run on the main looper.
            readOnMain |= Looper.myLooper() == Looper.getMainLooper();
            // Projection, selection and sort order are ignored, so every row comes back and
            // filtering by type is left to the caller.
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE});
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }
    }
}
