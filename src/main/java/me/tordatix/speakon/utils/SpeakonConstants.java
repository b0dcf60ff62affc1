package me.tordatix.speakon.utils;

import android.content.Context;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.tordatix.speakon.ConversationActivity;
import me.tordatix.speakon.SpeakOnActivity;
import me.tordatix.speakon.structures.Recent;

/**
 * State shared between the screens of the app.
 */
public class SpeakonConstants {
    public static final String EMAIL_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    /** Ids chosen on the add-members, blocked-users and group-info screens. */
    public static List<String> addedGroup = new ArrayList<>();
    public static boolean activeAddedgroup = false;

    public static boolean refreshContacts = false;
    public static boolean refreshContactsLocked = false;

    /** The newest Recent of each conversation, by profile id (a contact's or a group's objectId). */
    public static Map<String, Recent> chatBoxes = new HashMap<>();
    /** Recent ids of the conversations with unread messages. */
    public static List<String> msgBoxes = new ArrayList<>();
    /** Conversation keys (a group's id or a contact's id) already in the chat list. */
    public static List<String> addedChats = new ArrayList<>();

    /** The unread badge of the chats tab. */
    public static TextView counterChats;
    public static SpeakOnActivity speakOnActivity;
    public static ConversationActivity conversationActivity;

    public static float pxFromDp(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
