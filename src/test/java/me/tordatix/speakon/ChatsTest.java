/*
 * Robolectric tests of the chats tab that drive the real screens through ChatTestBase. They check
 * the Recent rows in the realtime database and rows on the Parse server. Each test makes Alice and
 * Bob contacts, opens the app as one of them, and acts through the chat list, its long-press
 * dialog and the conversation screen. One-to-one chats are keyed by both users' ids joined in
 * order, and groups by the Group row's own id. The tests check that the list and the conversation
 * tell these apart.
 */
package me.tordatix.speakon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.firebase.client.Firebase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import me.tordatix.speakon.structures.Message;
import me.tordatix.speakon.structures.Recent;
import me.tordatix.speakon.utils.SpeakonConstants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chats tab and starting a one-to-one conversation, and group vs one-to-one. */
public class ChatsTest extends ChatTestBase {

    @Test
    public void startConversationMakesOrReusesTheRecentPair() throws Exception {
        contacts("EN", "EN");
        String a = alice.getObjectId(), b = bob.getObjectId();
        // The pair key puts the smaller objectId first, so both users derive the same key. For
        // example, ids "b7" and "a3" give "a3b7".
        String groupId = a.compareTo(b) < 0 ? a + b : b + a;
        SpeakOnActivity main = openApp(alice);
        ConversationActivity chat = startChat(main);
        Bundle extras = chat.getIntent().getExtras();
        assertEquals(groupId, extras.getString("groupId"));
        assertEquals(b, extras.getString("profileId"));
        assertEquals(bob.getString("fullname"), extras.getString("description"));
        Map<String, Map<String, Object>> rows = recents(groupId);
        // There is one Recent per participant: Alice's points at Bob, and Bob's points at Alice.
        assertEquals(2, rows.size());
        Map<String, Object> mine = rows.get(extras.getString("myRecent"));
        Map<String, Object> theirs = rows.get(extras.getString("userRecent"));
        assertEquals(Arrays.asList(a, b, bob.getString("fullname")), Arrays.asList(mine.get("userId"), mine.get("profileId"), mine.get("description")));
        assertEquals(Arrays.asList(b, a, alice.getString("fullname")), Arrays.asList(theirs.get("userId"), theirs.get("profileId"), theirs.get("description")));
        assertEquals(mine.get("createdAt"), extras.getString("createTime"));
        close(chat);

        // Again: the same pair
        chat = startChat(main);
        // Starting the chat again must reuse both Recent keys instead of pushing new rows.
        assertEquals(extras.getString("myRecent"), chat.getIntent().getStringExtra("myRecent"));
        assertEquals(extras.getString("userRecent"), chat.getIntent().getStringExtra("userRecent"));
        assertEquals(2, recents(groupId).size());
        close(chat);

        // After Alice deleted the chat, her Recent is made again and Bob's gets her back as a member
        longPress(main, 0);
        // Item 1 of the long-press dialog deletes the chat. Only Alice's Recent goes, so one row
        // remains.
        choose(1);
        waitFor("the delete", () -> recents(groupId).size() == 1);
        chat = startChat(main);
        String myRecent = chat.getIntent().getStringExtra("myRecent");
        assertTrue(!myRecent.equals(extras.getString("myRecent")));
        rows = recents(groupId);
        assertEquals(2, rows.size());
        // Both rows list both members again, so Bob's old Recent gets Alice back.
        assertEquals(Arrays.asList(a, b), rows.get(myRecent).get("members"));
        assertEquals(Arrays.asList(a, b), rows.get(extras.getString("userRecent")).get("members"));
    }

    @Test
    public void chatListShowsUnreadChatsAndTheirActions() throws Exception {
        contacts("EN", "EN");
        SpeakOnActivity main = openApp(alice);
        ConversationActivity chat = startChat(main);
        send(chat, "hello bob");
        send(chat, "are you there");
        close(chat);
        close(main);

        main = openApp(bob);
        ListView list = main.chatsFragment.getListView();
        View row = row(list, 0);
        assertEquals(alice.getString("fullname"), text(row, R.id.tvTitle));
        assertEquals("are you there", text(row, R.id.tvDescription));
        // Two messages give a row counter of 2, but the tab badge counts chats with unread
        // messages, so it reads 1.
        assertEquals("2", text(row, R.id.recent_counter));
        assertEquals(View.VISIBLE, SpeakonConstants.counterChats.getVisibility());
        assertEquals("1", SpeakonConstants.counterChats.getText().toString());

        // Search filter
        main.chatsFragment.showListData("NOBODY");
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.chat_row).getVisibility());
        // Lowercase search text matches the lowercased title.
        main.chatsFragment.showListData("alice");
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.chat_row).getVisibility());

        // Long press: the contact's profile
        longPress(main, 0);
        // Item 0 of the long-press dialog opens the contact's profile.
        choose(0);
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(alice.getObjectId(), profile.getStringExtra("userId"));

        // Reading the chat clears its counter and the badge
        chat = openChat(main, 0);
        assertEquals(alice.getObjectId(), chat.profileId);
        close(chat);
        // Reading the chat and closing it brings the row counter and the badge back to hidden.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.recent_counter).getVisibility());
        assertEquals(View.GONE, SpeakonConstants.counterChats.getVisibility());

        // Long press: delete the chat
        String groupId = chat.groupId;
        longPress(main, 0);
        choose(1);
        waitFor("the row to go", () -> list.getCount() == 0);
        Map<String, Map<String, Object>> rows = recents(groupId);
        assertEquals(1, rows.size());
        // Bob deletes the chat here, so only Alice's Recent stays, and its members list no longer
        // has him.
        assertEquals(Arrays.asList(alice.getObjectId()), rows.values().iterator().next().get("members"));
    }

    @Test
    public void groupChatsAreToldApartByTheirShortId() throws Exception {
        contacts("EN", "EN");
        String groupId = saveGroup("Trip", alice, bob);
        String[] members = {alice.getObjectId(), bob.getObjectId()};
        String bobsRecent = null;
        // The loop writes one Recent per member, all under the group's id. It leaves bobsRecent as
        // the key pushed for the last member, Bob.
        for (String member : members) {
            Firebase row = new Firebase(DB + "Recent").push();
            row.setValue(new Recent(0, "1", "1", "Trip", alice.getObjectId(), members, groupId, row.getKey(), member, groupId, 0, 0));
            bobsRecent = row.getKey();
        }
        SpeakOnActivity main = openApp(alice);
        ListView list = main.chatsFragment.getListView();
        // The group mark and member count show because the group id is a single, short objectId.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.is_a_group).getVisibility());
        assertEquals("2", text(row(list, 0), R.id.total_members));

        ConversationActivity chat = openChat(main, 0);
        assertEquals(groupId, chat.profileId);
        assertEquals("Trip", text(chat.findViewById(android.R.id.content), R.id.contact_name));
        assertEquals(Arrays.asList(bobsRecent), chat.getIntent().getStringArrayListExtra("groupRecents"));
        // A group conversation carries the other members' Recent keys instead of a profileId
        // extra.
        assertEquals(null, chat.getIntent().getStringExtra("profileId"));

        // A message counts as unread on every other member's Recent, and is pushed to the group
        send(chat, "hi all");
        String key = bobsRecent;
        // Bob's counter goes from 0 to 1. The database returns whole numbers as Long.
        assertEquals(1L, recents(groupId).get(key).get("counter"));
        assertEquals("hi all", ((Map<?, ?>) recents(groupId).get(key).get("lastMessage")).get("text"));
        // The push is found by searching the _PushStatus payloads for the group id.
        waitFor("the group push", () -> rest("GET", "classes/_PushStatus?where="
                + URLEncoder.encode("{\"payload\":{\"$regex\":\"" + groupId + "\"}}", "UTF-8"), null)
                .getJSONArray("results").length() == 1);
        close(chat);

        // Long press: leave the group
        longPress(main, 0);
        // For a group, item 1 leaves it: the Group row keeps one member, and Alice's Recent is
        // removed.
        choose(1);
        waitFor("the group's members", () -> rest("GET", "classes/Group/" + groupId, null)
                .getJSONArray("members").length() == 1);
        Map<String, Map<String, Object>> rows = recents(groupId);
        assertEquals(1, rows.size());
        assertEquals(Arrays.asList(bob.getObjectId()), rows.get(key).get("members"));
        assertEquals(0, list.getCount());
    }

    @Test
    public void initialsSkipLeadingAndDoubleSpaces() throws Exception {
        contacts("EN", "EN");
        // The name is written through the REST API with a leading space and a doubled space.
        rest("PUT", "classes/_User/" + bob.getObjectId(), "{\"fullname\":\" Bob  Smith\"}");
        String groupId = saveGroup("Road  trip", alice, bob);
        String[] members = {alice.getObjectId(), bob.getObjectId()};
        for (String member : members) {
            Firebase row = new Firebase(DB + "Recent").push();
            row.setValue(new Recent(0, "1", "1", "Road  trip", alice.getObjectId(), members, groupId, row.getKey(), member, groupId, 0, 0));
        }
        Firebase said = new Firebase(DB + "Message/" + groupId).push();
        // The message is from Bob, so the conversation's first row shows his initials.
        said.setValue(new Message("", 0, "" + System.currentTimeMillis(), said.getKey(), "EN", "", "", " Bob  Smith", 0, "",
                0, 0, "Delivered", "hi", "", "text", bob.getObjectId(), "", 0, new HashMap<String, String>()));
        SpeakOnActivity main = openApp(alice);

        // Group without a picture, and Bob's row in it
        ConversationActivity chat = openChat(main, 0);
        assertEquals("RT", text(chat.findViewById(android.R.id.content), R.id.null_picture));
        // " Bob  Smith" trims to "Bob  Smith" and splits into Bob and Smith, which gives BS.
        assertEquals("BS", text(row(chat.conversationFragment.getListView(), 0), R.id.null_image));
        close(chat);

        // Bob without a picture
        chat = startChat(main);
        assertEquals("BS", text(chat.findViewById(android.R.id.content), R.id.null_picture));
    }

    /**
     * Calls the long-click listener directly with the row view on screen, as a long press would.
     */
    private static void longPress(SpeakOnActivity main, int position) {
        ListView list = main.chatsFragment.getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
    }
}
