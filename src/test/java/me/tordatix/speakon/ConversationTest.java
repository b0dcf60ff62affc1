/*
 * Drives two signed-in users, alice and bob, through one chat on the same device, switching who is
 * logged in by closing and reopening screens, and checks each outcome both on screen and in the
 * stored Message, Typing and Recent data. Each test sets up the pair with contacts first and then
 * starts the chat from alice's main screen. The voice-note test relies on press and touch, which
 * pause the frame clock while the button is held so the repeating pulse cannot keep the looper
 * busy. The multi-select test fires menu actions through action, which reaches the list's own
 * choice action mode.
 */
package me.tordatix.speakon;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Conversations: text, read receipts, typing, unread counter; translation; voice notes; multi-select. */
public class ConversationTest extends ChatTestBase {

    @Test
    public void textReachesTheOtherMemberWhoReadsIt() throws Exception {
        // Both contacts get the same code, so the text should arrive untranslated; the translation
        // test passes "ES" for the second contact instead.
        contacts("EN", "EN");
        SpeakOnActivity main = openApp(alice);
        ConversationActivity chat = startChat(main);
        String groupId = chat.groupId;
        // Bob's Recent key travels in the chat intent, and the unread counter is looked up under
        // that key.
        String bobsRecent = chat.getIntent().getStringExtra("userRecent");
        send(chat, "hello bob");
        ListView messages = chat.conversationFragment.getListView();
        assertEquals("hello bob", text(row(messages, 0), R.id.message_sending));
        assertTrue(text(row(messages, 0), R.id.message_sending_time).startsWith("Delivered"));
        assertEquals("hello bob", text(row(main.chatsFragment.getListView(), 0), R.id.tvDescription));
        // Only one message exists in the group, so the first value of the Message node is the one
        // just sent.
        Map<String, Object> message = (Map<String, Object>) node("Message/" + groupId).values().iterator().next();
        assertEquals("Delivered", message.get("status"));
        // Sending bumps Bob's counter from 0 to 1, and his chats list shows that value as "1".
        assertEquals(1L, recents(groupId).get(bobsRecent).get("counter"));
        close(chat);
        close(main);

        main = openApp(bob);
        assertEquals("1", text(row(main.chatsFragment.getListView(), 0), R.id.recent_counter));
        chat = openChat(main, 0);
        messages = chat.conversationFragment.getListView();
        assertEquals("hello bob", text(row(messages, 0), R.id.message_received));
        String key = (String) message.get("key");
        // Opening the chat is what marks the message Read, so the test polls the stored status
        // rather than checking it right away.
        waitFor("the read receipt", () -> "Read".equals(read("Message/" + groupId + "/" + key + "/status")));
        close(chat);
        // The counter is read after the chat closes, and by then it has been reset from 1 to 0.
        assertEquals(0L, recents(groupId).get(bobsRecent).get("counter"));
        close(main);

        main = openApp(alice);
        chat = openChat(main, 0);
        assertTrue(text(row(chat.conversationFragment.getListView(), 0), R.id.message_sending_time).startsWith("Read"));
    }

    @Test
    public void typingShowsOnTheOtherMembersScreen() throws Exception {
        contacts("EN", "EN");
        ConversationActivity alicesChat = startChat(openApp(alice));
        ConversationActivity bobsChat = openChat(openApp(bob), 0);
        // Alice is logged in again because opening bob's app made him the current user, and the
        // typing flag is written under alice's id.
        logIn(alice);
        EditText field = (EditText) alicesChat.findViewById(R.id.send_text);
        field.setText("h");
        ShadowLooper.idleMainLooper();
        assertEquals(true, read("Typing/" + alicesChat.groupId + "/" + alice.getObjectId()));
        assertEquals(app.getString(R.string.status_typing), text(bobsChat.findViewById(android.R.id.content), R.id.contact_status));
        assertEquals(View.VISIBLE, alicesChat.findViewById(R.id.send_message).getVisibility());
        assertEquals(View.GONE, alicesChat.findViewById(R.id.voice_message).getVisibility());

        // Three idle seconds with no new keystroke are enough for the flag to fall back to false
        // and for bob's status line to clear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(false, read("Typing/" + alicesChat.groupId + "/" + alice.getObjectId()));
        assertEquals("", text(bobsChat.findViewById(android.R.id.content), R.id.contact_status));
        // Emptying the field swaps the send button back to the voice button.
        field.setText("");
        assertEquals(View.VISIBLE, alicesChat.findViewById(R.id.voice_message).getVisibility());

        // Once Bob left the chat, his closed screen no longer follows Alice's typing
        close(bobsChat);
        field.setText("h");
        ShadowLooper.idleMainLooper();
        assertEquals(true, read("Typing/" + alicesChat.groupId + "/" + alice.getObjectId()));
        assertEquals("", text(bobsChat.findViewById(android.R.id.content), R.id.contact_status));
    }

    @Test
    public void receivedTextIsTranslatedUnlessTheSenderTurnedItOff() throws Exception {
        contacts("EN", "ES");
        SpeakOnActivity main = openApp(alice);
        ConversationActivity chat = startChat(main);
        String groupId = chat.groupId;
        send(chat, "good morning");
        send(chat, "À demain, café à 8h");
        // The files menu holds the translate switch, so it has to be opened first; the click turns
        // translation off only for the messages sent after it.
        chat.findViewById(R.id.files_opt).performClick();
        chat.findViewById(R.id.translate_opt).performClick();
        send(chat, "no translation");
        close(chat);
        close(main);

        chat = openChat(openApp(bob), 0);
        View first = row(chat.conversationFragment.getListView(), 0);
        View second = row(chat.conversationFragment.getListView(), 1);
        // Translations arrive asynchronously, so the test polls until both rows show the "[ES]"
        // prefix.
        waitFor("the translations", () -> "[ES] good morning".equals(text(first, R.id.message_received)) && text(second, R.id.message_received).startsWith("[ES]"));
        assertEquals("[ES] À demain, café à 8h", text(second, R.id.message_received));
        List<Map<String, Object>> sent = messages(groupId);
        assertEquals("[ES] good morning", ((Map<?, ?>) sent.get(0).get("translations")).get("ES"));
        assertEquals("[ES] À demain, café à 8h", ((Map<?, ?>) sent.get(1).get("translations")).get("ES"));
        // The third message was sent with translation off, so no ES entry is stored and bob sees
        // the original text.
        assertEquals(null, ((Map<?, ?>) sent.get(2).get("translations")).get("ES"));
        assertEquals("no translation", text(row(chat.conversationFragment.getListView(), 2), R.id.message_received));
    }

    @Test
    public void voiceNoteThenTextSendsBothAndTheNotePlays() throws Exception {
        contacts("EN", "EN");
        ConversationActivity chat = startChat(openApp(alice));
        View voice = chat.findViewById(R.id.voice_message);
        press(voice);
        // Lifting at the same x of 600 where the press began sends the recording.
        touch(voice, MotionEvent.ACTION_UP, 600);
        send(chat, "and some text");
        List<Map<String, Object>> sent = messages(chat.groupId);
        assertEquals(2, sent.size());
        assertEquals("audio", sent.get(0).get("type"));
        String audio = (String) sent.get(0).get("audio");
        assertTrue(audio.startsWith("http://127.0.0.1:1337/parse/files/"));
        assertEquals("and some text", sent.get(1).get("text"));

        // Dragging left cancels the note
        press(voice);
        // Moving to 480 shifts the finger 120 to the left of the press point, and releasing there
        // stores nothing, so the count stays at 2.
        touch(voice, MotionEvent.ACTION_MOVE, 480);
        touch(voice, MotionEvent.ACTION_MOVE, 480);
        touch(voice, MotionEvent.ACTION_UP, 480);
        assertEquals(2, messages(chat.groupId).size());

        // Tapping the note plays it
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ListView list = chat.conversationFragment.getListView();
        list.performItemClick(row(list, 0), 0, 0);
        ShadowLooper.idleMainLooper();
        // The player is read from the fragment's private field because the test cannot reach it
        // any other way.
        MediaPlayer player = ReflectionHelpers.getField(chat.conversationFragment, "mediaPlayer");
        assertTrue(player.isPlaying());
        ImageView control = (ImageView) row(list, 0).findViewById(R.id.audio_sending_control);
        assertEquals(R.drawable.stop, shadowOf(control.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void selectedMessagesAreCopiedSharedOrDeleted() throws Exception {
        contacts("EN", "EN");
        ConversationActivity chat = startChat(openApp(alice));
        send(chat, "one");
        send(chat, "two");
        send(chat, "three");
        ListView list = chat.conversationFragment.getListView();
        // Checking items on the list starts its multi-choice action mode, and action relies on
        // that.
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        action(list, R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("one\ntwo", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // After the copy the selection is cleared: the share text comes out as "two\nthree" and
        // not "one\ntwo\nthree", which shows row 0 is no longer checked.
        list.setItemChecked(1, true);
        list.setItemChecked(2, true);
        action(list, R.id.action_share);
        Intent chooser = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("two\nthree", share.getStringExtra(Intent.EXTRA_TEXT));

        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        // Deleting rows 0 and 2 leaves only "two", both on the server and in the list adapter.
        action(list, R.id.action_delete);
        List<Map<String, Object>> left = messages(chat.groupId);
        assertEquals(1, left.size());
        assertEquals("two", left.get(0).get("text"));
        assertEquals(1, list.getCount());
    }

    private List<Map<String, Object>> messages(String groupId) throws Exception {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object message : node("Message/" + groupId).values())
            list.add((Map<String, Object>) message);
        return list;
    }

    /** Holds the voice button; the device's microphone fills the file the recorder was given. */
    private void press(View voice) throws Exception {
        touch(voice, MotionEvent.ACTION_DOWN, 600);
        List<Intent> scans = shadowOf(app).getBroadcastIntents();
        // The newest broadcast carries the Uri of the recording file, and writing a few bytes
        // there gives the upload something to send.
        try (FileOutputStream out = new FileOutputStream(scans.get(scans.size() - 1).getData().getPath())) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
    }

    /** While the button is held its pulse repeats for ever, so frames come only as time passes. */
    private static void touch(View view, int action, float x) throws Exception {
        // Frames stay paused for DOWN and MOVE and resume on UP; otherwise idling would never
        // finish while the pulse repeats.
        ShadowChoreographer.setPaused(action != MotionEvent.ACTION_UP);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
        // The 50 ms of idle time let the handlers posted by the touch run before the test checks
        // the results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void action(ListView list, int item) throws Exception {
        // mChoiceActionMode is ListView's private field for the action mode that checking items
        // opened.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(item, 0);
        ShadowLooper.idleMainLooper();
    }
}
