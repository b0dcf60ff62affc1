/*
 * Exercises group chats from alice's side: creating a group through the chats tab's menu, a naming
 * dialog and the member picker, and editing members from the group info screen. Each test signs up
 * users, builds the People rows for its contacts and enters the app. It then checks the Group row
 * read back from the server and the Firebase Recent rows, one per member. newGroup and create are
 * meant to be called in that order: the first returns the picker screen, and the second presses
 * Create and waits for that screen to finish.
 */
package me.tordatix.speakon;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.tordatix.speakon.structures.ListViewItem;
import me.tordatix.speakon.structures.Recent;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test calls unique for its group names, so that the lookup by name in create matches only
 * the group made by that test.
 */
public class GroupTest extends InAppTestBase {

    /** The chats tab's button, "New group", the name and maybe a photo from the gallery, Next. */
    ActivityController<AddContactsActivity> newGroup(SpeakOnActivity main, String name, boolean photo) throws Exception {
        main.chatsFragment.openMenu.performClick();
        // Item 1 of the chats menu is "New group".
        clickItem(((AlertDialog) latestDialog()).getListView(), 1);
        AlertDialog dialog = (AlertDialog) latestDialog();
        ((EditText) dialog.findViewById(R.id.speak_on_group_name)).setText(name);
        if (photo) {
            dialog.findViewById(R.id.speak_on_group_photo).performClick();
            // The gallery answer has to be delivered to the main activity, because that activity
            // started the pick.
            answer(main, Activity.RESULT_OK, galleryPick());
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The picker screen is built from the intent the main activity started, since Robolectric
        // does not launch it by itself.
        return Robolectric.buildActivity(AddContactsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** Types the start of a contact's name and picks the suggestion. */
    static void typeMember(AddContactsActivity add, String start) {
        add.buttonShowDropDown.setText(start);
        // The first suggestion in the popup is taken as the match for the typed start.
        clickItem((ListView) add.popupWindowContacts.getContentView(), 0);
    }

    /** Create; once the screen has closed, returns the saved group. */
    static JSONObject create(ActivityController<AddContactsActivity> screen, String name) throws Exception {
        final AddContactsActivity add = screen.get();
        shadowOf(add).clickMenuItem(R.id.action_create);
        // Finishing is taken as the signal that the save is done, and only after that is the
        // screen torn down.
        waitFor("the group saved", () -> add.isFinishing());
        screen.pause().stop().destroy();
        // The group is found by its exact name, so only the first row is returned.
        return rows("Group", "{\"name\":\"" + name + "\"}").getJSONObject(0);
    }

    /** New group with a photo, one member typed, one searched; then one without a photo. */
    @Test
    public void newGroup() throws Exception {
        ParseUser bea = signUp("Bea Cruz");
        ParseUser carl = signUp("Carl Diaz");
        ParseUser me = me("Ana Lopez", bea, carl);
        SpeakOnActivity main = enterApp();

        String name = unique("Team ");
        ActivityController<AddContactsActivity> screen = newGroup(main, name, true);
        AddContactsActivity add = screen.get();
        typeMember(add, "bea");
        // The second member comes from the search screen, and its result is handed back by hand
        // with returnResult.
        add.findViewById(R.id.search_contacts).performClick();
        SearchableActivity search = follow(add, SearchableActivity.class);
        ((EditText) search.findViewById(R.id.search_text)).setText("carl");
        clickItem((ListView) search.findViewById(R.id.search_list), 0);
        returnResult(add, search);
        assertEquals(2, ((ListView) add.findViewById(R.id.list_added)).getCount());
        JSONObject group = create(screen, name);
        // The creator joins as a member, so two picked contacts make three members.
        Set<String> all = new HashSet<>(asList(bea.getObjectId(), carl.getObjectId(), me.getObjectId()));
        JSONArray members = group.getJSONArray("members");
        assertEquals(all, new HashSet<>(asList(members.getString(0), members.getString(1), members.getString(2))));
        assertEquals(me.getObjectId(), group.getJSONObject("user").getString("objectId"));
        assertTrue(group.has("picture") && group.has("thumbnail"));
        List<Recent> recents = recents(group.getString("objectId"));
        Set<String> owners = new HashSet<>();
        for (Recent recent : recents) {
            owners.add(recent.getUserId());
            assertEquals(name, recent.getDescription());
            // Each of the three Recent rows copies the group name and the full member list.
            assertEquals(3, recent.getMembers().length);
        }
        assertEquals(all, owners);
        assertEquals(3, recents.size());
        // chats waits until the tab lists exactly one conversation.
        chats(main, 1);

        name = unique("Duo ");
        screen = newGroup(main, name, false);
        typeMember(screen.get(), "carl");
        group = create(screen, name);
        assertFalse(group.has("picture"));
        // One picked contact plus the creator gives two members and two Recent rows.
        assertEquals(2, group.getJSONArray("members").length());
        assertNotNull(recentOf(group.getString("objectId"), carl.getObjectId()));
        assertEquals(2, recents(group.getString("objectId")).size());
        chats(main, 2);
    }

    /** New group: the screen goes (e.g. rotated) while the photo uploads; the group keeps its members. */
    @Test
    public void newGroupSavedAfterTheScreenWent() throws Exception {
        ParseUser bea = signUp("Bea Cruz");
        me("Ana Lopez", bea);
        SpeakOnActivity main = enterApp();
        final String name = unique("Trip ");
        ActivityController<AddContactsActivity> screen = newGroup(main, name, true);
        typeMember(screen.get(), "bea");
        // Create is pressed and the screen is destroyed at once, so saving the group and its
        // Recents must go on without the activity.
        shadowOf(screen.get()).clickMenuItem(R.id.action_create);
        screen.pause().stop().destroy();
        waitFor("the group saved", () -> rows("Group", "{\"name\":\"" + name + "\"}").length() == 1);
        JSONObject group = rows("Group", "{\"name\":\"" + name + "\"}").getJSONObject(0);
        waitFor("its Recents", () -> recents(group.getString("objectId")).size() == 2);
        assertEquals(2, group.getJSONArray("members").length());
    }

    /** Group info from the chats tab: picture, name, members; add one through the search, remove one. */
    @Test
    public void groupInfo() throws Exception {
        ParseUser bea = signUp("Bea Cruz");
        ParseUser carl = signUp("Carl Diaz");
        ParseUser me = me("Ana Lopez", bea, carl);
        // With the double space, the expected initials are still "TA", from "Team" and "alpha",
        // with no empty initial in between.
        String name = "Team  alpha squad";
        final String id = saveGroup(name, me, bea);
        String[] members = {me.getObjectId(), bea.getObjectId()};
        // The group id serves as both the profile id and the group id of each Recent.
        writeRecent(name, id, me.getObjectId(), members, id);
        writeRecent(name, id, bea.getObjectId(), members, id);
        SpeakOnActivity main = enterApp();

        longClickItem(chats(main, 1), 0);
        // Long-pressing the chat opens a menu whose first item leads to the group info screen.
        clickItem(((AlertDialog) latestDialog()).getListView(), 0);
        InfoGroup info = follow(main, InfoGroup.class);
        assertEquals("TA", text(info, R.id.null_picture));
        assertEquals(name, ((TextView) ((ViewGroup) info.findViewById(R.id.float_header_view)).getChildAt(0)).getText().toString());
        final LinearLayout list = (LinearLayout) info.findViewById(R.id.list_added);
        assertEquals(asList("You", "Bea Cruz"), titles(list));
        // The first row is the viewer, titled "You", and it has no delete button.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.delete_contact).getVisibility());

        info.findViewById(R.id.add_members).performClick();
        SearchableActivity search = follow(info, SearchableActivity.class);
        ListView found = (ListView) search.findViewById(R.id.search_list);
        // The search excludes people already in the group, so only Carl is offered.
        assertEquals(1, found.getCount());
        assertEquals("Carl Diaz", ((ListViewItem) found.getItemAtPosition(0)).title);
        clickItem(found, 0);
        returnResult(info, search);
        waitFor("Carl's row", () -> list.getChildCount() == 3);
        assertEquals(asList("You", "Bea Cruz", "Carl Diaz"), titles(list));
        assertEquals(3, recents(id).size());
        assertEquals(3, recentOf(id, carl.getObjectId()).getMembers().length);
        // After the add, Carl's Recent, the Recent count and the Group row all reach three
        // members.
        assertEquals(3, rows("Group", "{\"objectId\":\"" + id + "\"}").getJSONObject(0).getJSONArray("members").length());

        list.getChildAt(1).findViewById(R.id.delete_contact).performClick();
        waitFor("Bea removed", () -> list.getChildCount() == 2);
        assertEquals(asList("You", "Carl Diaz"), titles(list));
        assertNull(recentOf(id, bea.getObjectId()));
        // Removing Bea deletes her Recent and leaves the remaining members in their original
        // order, me then Carl.
        assertEquals(asList(me.getObjectId(), carl.getObjectId()), asList(recentOf(id, me.getObjectId()).getMembers()));
        JSONArray saved = rows("Group", "{\"objectId\":\"" + id + "\"}").getJSONObject(0).getJSONArray("members");
        assertEquals(2, saved.length());
        assertEquals(carl.getObjectId(), saved.getString(1));
    }

    static List<String> titles(LinearLayout list) {
        // Reads each row's title in display order, so the assertions also check the order.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString());
        return titles;
    }
}
