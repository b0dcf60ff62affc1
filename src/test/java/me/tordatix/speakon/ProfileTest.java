/*
 * Drives the contact profile, PIN protection, the blocked users list, avatar preview and
 * main-screen search through the app's screens against the backend, checking both what the views
 * show and the Report, People, Blocked and recent rows left behind. Each test signs users up,
 * enters the app as one of them and reaches later screens with follow(), which builds the activity
 * the previous one started; profiles are rebuilt from a saved intent because their actions finish
 * them. Callbacks arrive asynchronously, so results are awaited with waitFor or a finishing check.
 */
package me.tordatix.speakon;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.tordatix.speakon.structures.ListViewItem;
import me.tordatix.speakon.structures.SpeakOnContacts;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends InAppTestBase {

    /** Opens the profile of the chat's contact from the chats tab (long press, "Contact profile"). */
    ContactProfileActivity profileFromChats(SpeakOnActivity main) throws Exception {
        // Long-presses the first chat row; the dialog's first item opens the profile.
        longClickItem(chats(main, 1), 0);
        clickItem(((AlertDialog) latestDialog()).getListView(), 0);
        return follow(main, ContactProfileActivity.class);
    }

    static void waitFinishing(final Activity activity) throws Exception {
        // Shares waitFor's 30 s limit; actions that finish the profile are confirmed this way
        // before rows are checked.
        waitFor(activity.getClass().getSimpleName() + " to finish", () -> activity.isFinishing());
    }

    /** Contact profile: report, block (both directions), delete the contact, and add the no longer known user again. */
    @Test
    public void contactProfile() throws Exception {
        ParseUser bea = signUp("Bea Cruz");
        ParseUser me = me("Ana Lopez", bea);
        chat(me, bea);
        ContactProfileActivity profile = profileFromChats(enterApp());
        Intent intent = profile.getIntent();
        // Where clause for rows linking me to Bea, used for both the Report and the People
        // queries.
        String pair = "{\"user1\":" + pointer(me) + ",\"user2\":" + pointer(bea) + "}";

        profile.findViewById(R.id.reportar_contacto).performClick();
        waitFinishing(profile);
        assertEquals(1, rows("Report", pair).length());

        // The report finished the profile, so a new one is built from the same intent.
        profile = start(ContactProfileActivity.class, intent);
        final TextView blockText = (TextView) profile.findViewById(R.id.locked_contact_text);
        profile.findViewById(R.id.locked_contact).performClick();
        waitFor("blocked", () -> blockText.getText().toString().equals("Unblock user"));
        // One block stores both directions, me>Bea and Bea>me.
        assertEquals(pairs(me, bea), blocked(me));
        assertTrue(SpeakOnContacts.contactsBlocked.containsKey(bea.getObjectId()));

        // The switch turned off again unblocks, here and on a profile opened already blocked
        profile.findViewById(R.id.locked_contact).performClick();
        waitFor("unblocked", () -> blockText.getText().toString().equals("Block user"));
        assertTrue(blocked(me).isEmpty());
        assertFalse(SpeakOnContacts.contactsBlocked.containsKey(bea.getObjectId()));
        profile.findViewById(R.id.locked_contact).performClick();
        waitFor("blocked again", () -> blockText.getText().toString().equals("Unblock user"));
        // Reopened while blocked, the switch starts on, so its first click unblocks.
        profile = start(ContactProfileActivity.class, intent);
        final TextView reopenedText = (TextView) profile.findViewById(R.id.locked_contact_text);
        profile.findViewById(R.id.locked_contact).performClick();
        waitFor("unblocked on reopening", () -> reopenedText.getText().toString().equals("Block user"));
        assertTrue(blocked(me).isEmpty());

        profile.findViewById(R.id.eliminar_contacto).performClick();
        waitFinishing(profile);
        // Deleting the contact finishes the profile and leaves no People row for the pair.
        assertEquals(0, rows("People", pair).length());

        profile = start(ContactProfileActivity.class, intent);
        final TextView contactRow = (TextView) profile.findViewById(R.id.eliminar_contacto);
        // Bea is no longer a contact, so the same row reads Add to contacts once the lookup ends.
        waitFor("the user looked up", () -> contactRow.getText().toString().equals("Add to contacts"));
        contactRow.performClick();
        // Its callback also restarts the sync, which must not reach into the next test
        waitFor("the contact added", () -> SpeakOnContacts.myContacts.containsKey(bea.getObjectId())
                && rows("People", pair).length() == 1);
    }

    /** Rule: protecting is at once; unprotecting needs a new PIN, or else the right PIN; a protected chat opens behind it. Then delete. */
    @Test
    public void protectedConversationNeedsThePin() throws Exception {
        ParseUser bea = signUp("Bea Cruz");
        final ParseUser me = me("Ana Lopez", bea);
        final String chat = chat(me, bea);
        SpeakOnActivity main = enterApp();
        ContactProfileActivity profile = profileFromChats(main);
        Intent intent = profile.getIntent();

        profile.findViewById(R.id.proteger_conversacion).performClick();
        // Protection applies at once and only to my recent row; Bea's copy stays 0.
        assertEquals(1, recentOf(chat, me.getObjectId()).getIsProtected());
        assertEquals(0, recentOf(chat, bea.getObjectId()).getIsProtected());
        profile = start(ContactProfileActivity.class, intent);
        profile.findViewById(R.id.proteger_conversacion).performClick();
        // With no PIN set, unprotecting opens ChangePINActivity; the new PIN 1234 set there clears
        // protection.
        ChangePINActivity newPin = follow(profile, ChangePINActivity.class);
        type(newPin, "1234");
        returnResult(profile, newPin);
        assertEquals(0, recentOf(chat, me.getObjectId()).getIsProtected());

        profile = start(ContactProfileActivity.class, intent);
        profile.findViewById(R.id.proteger_conversacion).performClick();
        assertEquals(1, recentOf(chat, me.getObjectId()).getIsProtected());
        // A protected chat opens PinToOpenActivity instead of the conversation.
        clickItem(main.chatsFragment.getListView(), 0);
        ShadowLooper.idleMainLooper();
        assertEquals(PinToOpenActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        profile = start(ContactProfileActivity.class, intent);
        profile.findViewById(R.id.proteger_conversacion).performClick();
        PinToOpenActivity pin = follow(profile, PinToOpenActivity.class);
        // 1243 is not the PIN set earlier, so the screen stays open; closing it keeps the chat
        // protected.
        type(pin, "1243");
        assertFalse(pin.isFinishing());
        pin.findViewById(R.id.close_window).performClick();
        returnResult(profile, pin);
        assertEquals(1, recentOf(chat, me.getObjectId()).getIsProtected());
        profile.findViewById(R.id.proteger_conversacion).performClick();
        pin = follow(profile, PinToOpenActivity.class);
        // The right PIN returns a result that clears protection.
        type(pin, "1234");
        returnResult(profile, pin);
        assertEquals(0, recentOf(chat, me.getObjectId()).getIsProtected());

        profile = start(ContactProfileActivity.class, intent);
        profile.findViewById(R.id.borrar_conversacion).performClick();
        // Deleting drops my recent row only; Bea's row is the one left.
        assertNull(recentOf(chat, me.getObjectId()));
        assertEquals(1, recents(chat).size());
    }

    /** Blocked users and the rule: from settings; unblock one who is no contact, block one more through the search. */
    @Test
    public void blockedUsers() throws Exception {
        ParseUser bea = signUp("Bea Cruz");
        ParseUser carl = signUp("Carl Diaz");
        ParseUser me = me("Ana Lopez", carl);
        // Two Blocked rows, both owned by me, one per direction.
        for (ParseUser[] pair : new ParseUser[][]{{me, bea}, {bea, me}}) {
            ParseObject blocked = new ParseObject("Blocked");
            blocked.put("user", me);
            blocked.put("user1", pair[0]);
            blocked.put("user2", pair[1]);
            blocked.put("userId2", pair[1].getObjectId());
            blocked.save();
        }
        SpeakOnActivity main = enterApp();

        main.findViewById(R.id.blocked_users).performClick();
        final BlockedUserActivity screen = follow(main, BlockedUserActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.list_added);
        // Both rows name Bea, yet the list shows her once.
        assertEquals(1, list.getCount());
        assertEquals("Bea Cruz", ((ListViewItem) list.getItemAtPosition(0)).title);
        screen.findViewById(R.id.search_contacts).performClick();
        SearchableActivity search = follow(screen, SearchableActivity.class);
        ((EditText) search.findViewById(R.id.search_text)).setText("carl");
        // Searching carl and picking the first result adds Carl to the list.
        clickItem((ListView) search.findViewById(R.id.search_list), 0);
        returnResult(screen, search);
        assertEquals(2, list.getCount());
        // Deletes the row at position 0, Bea, leaving Carl first.
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete_contact).performClick();
        assertEquals("Carl Diaz", ((ListViewItem) list.getItemAtPosition(0)).title);

        // Saving finishes with RESULT_OK and a Refresh extra, and the backend then holds both
        // directions for Carl and none for Bea.
        shadowOf(screen).clickMenuItem(R.id.action_create);
        waitFinishing(screen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Refresh", shadowOf(screen).getResultIntent().getStringExtra("Finish"));
        assertEquals(pairs(me, carl), blocked(me));
    }

    /** Big picture: a contact's avatar in the contacts tab and a chat's avatar show the full picture. */
    @Test
    public void bigPicture() throws Exception {
        ParseUser bea = withPicture("Bea Cruz");
        ParseUser me = me("Ana Lopez", bea);
        chat(me, bea);
        SpeakOnActivity main = enterApp();
        // The file's url is what the preview should load from both lists.
        String picture = bea.getParseFile("picture").getUrl();

        ListView contacts = main.contactsFragment.getListView();
        // A view fresh from the adapter is enough: its icon's click listener shows the dialog.
        contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.ivIcon).performClick();
        assertEquals(picture, shownPicture());
        ListView chats = chats(main, 1);
        chats.getAdapter().getView(0, null, chats).findViewById(R.id.ivIcon).performClick();
        assertEquals(picture, shownPicture());
    }

    /** The main screen's search action keeps the chats and contacts whose name holds the typed word. */
    @Test
    public void searchFiltersChatsAndContacts() throws Exception {
        ParseUser bea = signUp("Bea Cruz");
        ParseUser carl = signUp("Carl Diaz");
        ParseUser me = me("Ana Lopez", bea, carl);
        chat(me, bea);
        chat(me, carl);
        SpeakOnActivity main = enterApp();
        ListView chats = chats(main, 2);
        ListView contacts = main.contactsFragment.getListView();
        // Expanding the search action needs a looper pass before its text field can be found.
        main.findViewById(R.id.action_search).performClick();
        ShadowLooper.idleMainLooper();
        EditText search = (EditText) main.findViewById(R.id.search_src_text);
        // Car matches only Carl Diaz in both tabs; clearing the text brings every row back.
        search.setText("Car");
        assertEquals(asList("Carl Diaz"), shown(chats, contacts));
        search.setText("");
        assertEquals(asList("Bea Cruz", "Carl Diaz"), shown(chats, contacts));
    }

    /** The names of the chat rows left showing, after checking that the contacts tab lists the same. */
    static List<String> shown(ListView chats, ListView contacts) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < chats.getCount(); i++) {
            View row = chats.getAdapter().getView(i, null, chats);
            // Rows that don't match stay in the adapter but hidden, so only VISIBLE ones count.
            if (row.findViewById(R.id.chat_row).getVisibility() == View.VISIBLE)
                names.add(((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        }
        // Sorted here, but contact names are not, so the contacts tab must already list them
        // alphabetically for the equality to pass.
        Collections.sort(names);
        List<String> contactNames = new ArrayList<>();
        for (int i = 0; i < contacts.getCount() - 2; i++) // then the two fixed invite rows
            contactNames.add(((ListViewItem) contacts.getItemAtPosition(i)).title);
        assertEquals(names, contactNames);
        return names;
    }

    /** The picture that the dialog on screen has drawn (Glide keeps its request, with the model, as the view's tag). */
    static Object shownPicture() throws Exception {
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        final ImageView image = (ImageView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // Waits until something is drawn and the view is laid out, not merely until an image is
        // set.
        waitFor("the picture drawn", () -> image.getDrawable() != null && image.getWidth() > 0 && image.getHeight() > 0);
        Object request = image.getTag();
        // Reads the private field model of the request's class by reflection, so a request class
        // without that field throws NoSuchFieldException.
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        Object shown = model.get(request);
        // Dismissed so it does not stay showing behind the next preview.
        dialog.dismiss();
        return shown;
    }

    /** The Blocked rows I own, as "user1>user2". */
    static Set<String> blocked(ParseUser me) throws Exception {
        // Filters on the owner pointer only, so rows another user owns are not counted.
        JSONArray rows = rows("Blocked", "{\"user\":" + pointer(me) + "}");
        Set<String> pairs = new HashSet<>();
        for (int i = 0; i < rows.length(); i++)
            pairs.add(rows.getJSONObject(i).getJSONObject("user1").getString("objectId") + ">" + rows.getJSONObject(i).getJSONObject("user2").getString("objectId"));
        return pairs;
    }

    /** Both directions of a block. */
    static Set<String> pairs(ParseUser me, ParseUser other) {
        // Ids a and b give {a>b, b>a}, compared as a set so their order does not matter.
        return new HashSet<>(asList(me.getObjectId() + ">" + other.getObjectId(), other.getObjectId() + ">" + me.getObjectId()));
    }
}
