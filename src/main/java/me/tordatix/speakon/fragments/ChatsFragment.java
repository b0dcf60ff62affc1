/*
 * Shows the signed-in user's recent one-to-one chats and groups as a live list, fed by a Firebase
 * query on the "Recent" node filtered by the current Parse user id. onCreate builds the adapter
 * over mItems and starts a child listener; every added, changed or removed child updates mItems,
 * and sortItems then reorders it newest first, refreshes the adapter and rebuilds the shared
 * SpeakonConstants.chatBoxes map. A group id shorter than 11 characters marks a group; longer ids
 * mark a direct chat. Taps hand the selection to the host SpeakOnActivity, while long presses open
 * a dialog to view or delete, and deletion rewrites every member's Recent entry.
 */
package me.tordatix.speakon.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.tordatix.speakon.ContactProfileActivity;
import me.tordatix.speakon.InfoGroup;
import me.tordatix.speakon.R;
import me.tordatix.speakon.SpeakOnActivity;
import me.tordatix.speakon.adapters.ListViewChatsAdapter;
import me.tordatix.speakon.structures.Recent;
import me.tordatix.speakon.structures.SpeakOnContacts;
import me.tordatix.speakon.utils.SpeakonConstants;

/**
 * The host context must be a SpeakOnActivity that also implements OnFragmentInteractionListener,
 * and the fragment receives group-loading callbacks from SpeakOnContacts.
 */
public class ChatsFragment extends ListFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SpeakOnContacts.SpeakOnContactsInterface {

    /**
     * The button and the text label share clickOpenMenu, so both open the same add-chat dialog.
     */
    public FloatingActionButton openMenu;
    public TextView textOpenMenu;

    public ListViewChatsAdapter adapter;

    private OnFragmentInteractionListener mListener;
    /**
     * Backing list handed to the adapter; it is mutated in place so the adapter sees every change
     * after notifyDataSetChanged.
     */
    private List<Recent> mItems;
    /**
     * Handle returned by addChildEventListener, kept so onDestroy can detach exactly this listener
     * from queryRef.
     */
    private ChildEventListener mConnectedListener;

    Firebase myRefMessages;
    Firebase myFirebaseRef;
    Query queryRef;
    /**
     * Reused by each delete request and overwritten every time; it only serves a single-value
     * read.
     */
    Query queryRef3;

    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreate, so the adapter and
     * callbacks can use it.
     */
    SpeakOnActivity speakOnActivity;

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor sharedPreferencesEdit;

    public ChatsFragment() {
    }

    public static ChatsFragment newInstance() {
        return new ChatsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.SPEAKON_PREFERENCES), Context.MODE_PRIVATE);
        sharedPreferencesEdit = sharedPreferences.edit();

        myRefMessages = new Firebase("https://chatapp-db.example/Message");
        myFirebaseRef = new Firebase("https://chatapp-db.example/Recent");

        // Starts from an empty map because sortItems rebuilds chatBoxes only from this fragment's
        // list.
        SpeakonConstants.chatBoxes.clear();

        mItems = new ArrayList<Recent>();
        adapter = new ListViewChatsAdapter(speakOnActivity, mItems) {
            @Override
            protected void showPicProfile(String picture) {
                mListener.showBigPic(picture);
            }

            // Badge shows the number of entries in msgBoxes and is hidden when there are none; the
            // host activity's adapter is refreshed afterwards so it reflects the new count.
            @Override
            protected void refreshCounter() {
                if (SpeakonConstants.msgBoxes.size() > 0) {
                    SpeakonConstants.counterChats.setText(String.valueOf(SpeakonConstants.msgBoxes.size()));
                    SpeakonConstants.counterChats.setVisibility(View.VISIBLE);
                }
                else {
                    SpeakonConstants.counterChats.setText("");
                    SpeakonConstants.counterChats.setVisibility(View.GONE);
                }
                speakOnActivity.adapter.notifyDataSetChanged();
            }
        };

        getResources();
        setListAdapter(adapter);

        // Started only after setListAdapter, because each onChildAdded ends in sortItems, which
        // calls adapter.notifyDataSetChanged.
        startFirebaseListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mView = inflater.inflate(R.layout.fragment_chats, container, false);

        textOpenMenu = (TextView) mView.findViewById(R.id.text_open_menu);
        openMenu = (FloatingActionButton) mView.findViewById(R.id.open_menu);

        textOpenMenu.setOnClickListener(clickOpenMenu);
        openMenu.setOnClickListener(clickOpenMenu);

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list view exists only once the view is created, so click handlers and the removed
        // divider are applied here rather than in onCreate.
        getListView().setOnItemLongClickListener(this);
        getListView().setOnItemClickListener(this);
        getListView().setDivider(null);
    }

    // Container Activity must implement this interface
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int action);
        void showBigPic(String picture);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast runs before the interface check, so the context has to be a SpeakOnActivity as
        // well as an OnFragmentInteractionListener.
        speakOnActivity = (SpeakOnActivity) context;

        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching the child listener stops Firebase callbacks from changing mItems and shared
        // state after the fragment is gone.
        queryRef.removeEventListener(mConnectedListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 84 comes from the contact-profile launch in onItemLongClick; any other
        // code, such as 88 from the group info screen, clears the selection stored on the
        // activity.
        if (requestCode == 84) {
            // Returned from the contact profile screen
            mListener.onFragmentInteraction(5);
        }
        else {
            speakOnActivity.currentUserId = null;
            speakOnActivity.groupIdFound = null;
        }
    }

    View.OnClickListener clickOpenMenu = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            speakOnActivity.mostrarDialog("addChat");
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The activity reads currentUserId as {profileId, description} and groupIdFound to decide
        // which screen to open.
        final Recent item = mItems.get(position);
        speakOnActivity.currentUserId = new String[]{item.getProfileId(), item.getDescription()};
        speakOnActivity.groupIdFound = item.getGroupId();

        // Length test separates groups from chats: a 10-character id opens the group directly,
        // while an 11-character or longer id goes through checkIfRecentExist(1).
        if (item.getGroupId().length() < 11) {
            speakOnActivity.openGroup();
        }
        else {
            speakOnActivity.checkIfRecentExist(1);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final Recent item = mItems.get(position);

        // Same length rule as onItemClick chooses between the group menu and the contact menu.
        if (item.getGroupId().length() < 11) {
            CharSequence colors[] = new CharSequence[]{getString(R.string.show_group), getString(R.string.delete_group)};
            AlertDialog.Builder builder = new AlertDialog.Builder(speakOnActivity);
            builder.setTitle(item.getDescription());
            builder.setItems(colors, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            Intent infoGroup = new Intent(speakOnActivity, InfoGroup.class);
                            infoGroup.putExtra("groupId", item.getGroupId());
                            // Result for code 88 reaches onActivityResult and takes its else
                            // branch.
                            startActivityForResult(infoGroup, 88);
                            break;
                        case 1:
                            // Builds the member list without the current user; the array is one
                            // shorter than members, so this relies on the current user appearing
                            // exactly once, e.g. [A, me, B] becomes [A, B].
                            String[] miembros = new String[item.getMembers().length - 1];
                            int index = 0;
                            for (int i = 0; i < item.getMembers().length; i++) {
                                if (!item.getMembers()[i].equals(ParseUser.getCurrentUser().getObjectId())) {
                                    miembros[index] = item.getMembers()[i];
                                    index++;
                                }
                            }

                            removeGroup(item.getGroupId(), miembros);
                            break;
                    }
                }
            });
            builder.show();
        }
        else {
            CharSequence colors[] = new CharSequence[] {getString(R.string.profile_contact), getString(R.string.delete_chat)};
            AlertDialog.Builder builder = new AlertDialog.Builder(speakOnActivity);
            builder.setTitle(item.getDescription());
            builder.setItems(colors, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            Intent contactProfileActivity = new Intent(speakOnActivity, ContactProfileActivity.class);
                            contactProfileActivity.putExtra("userId", item.getProfileId());
                            // Code 84 makes onActivityResult call onFragmentInteraction(5) when
                            // the profile screen returns.
                            startActivityForResult(contactProfileActivity, 84);
                            break;
                        case 1:
                            String[] miembros = new String[item.getMembers().length - 1];
                            int index = 0;
                            for (int i = 0; i < item.getMembers().length; i++) {
                                if (!item.getMembers()[i].equals(ParseUser.getCurrentUser().getObjectId())) {
                                    miembros[index] = item.getMembers()[i];
                                    index++;
                                }
                            }

                            removeConversation(item.getGroupId(), miembros);
                            break;
                    }
                }
            });
            builder.show();
        }

        // Returning true consumes the long press so the normal item click does not also fire.
        return true;
    }

    private void removeGroup(final String groupID, final String[] miembros) {
        // Reads once every Recent entry carrying this group id, one per member, and acts on the
        // whole set.
        queryRef3 = myFirebaseRef.orderByChild("groupId").equalTo(groupID);
        queryRef3.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.getValue() != null) {
                    Log.e("Recents totales", "" + snapshot.getChildrenCount());

                    final String myUserId = ParseUser.getCurrentUser().getObjectId();
                    for (final DataSnapshot child : snapshot.getChildren()) {
                        final Recent recent = child.getValue(Recent.class);

                        // The caller's own entry is deleted and every other member's entry gets
                        // the reduced member list.
                        if (recent.getUserId().equals(myUserId))
                            myFirebaseRef.child(recent.getRecentId()).removeValue();
                        else
                            myFirebaseRef.child(recent.getRecentId()).child("members").setValue(miembros);
                    }

                    List<String> miembrosParse = Arrays.asList(miembros);
                    // Parse group object is updated only when it is already cached in
                    // groupsMember; the save callback ignores both success and failure.
                    if (SpeakOnContacts.groupsMember.containsKey(groupID)) {
                        ParseObject groupParse = SpeakOnContacts.groupsMember.get(groupID);
                        groupParse.put("members", miembrosParse);
                        groupParse.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                            }
                        });
                    }

                    // With a single Recent entry, the caller's own, no other member keeps the
                    // conversation, so its message thread is deleted too; with three entries,
                    // messages stay.
                    if (snapshot.getChildrenCount() == 1)
                        myRefMessages.child(groupID).removeValue();
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    /**
     * Works like removeGroup but leaves Parse untouched, since a direct chat has no cached group
     * object.
     */
    public void removeConversation(final String groupID, final String[] miembros) {
        queryRef3 = myFirebaseRef.orderByChild("groupId").equalTo(groupID);
        queryRef3.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.getValue() != null) {
                    Log.e("Recents totales", "" + snapshot.getChildrenCount());

                    final String myUserId = ParseUser.getCurrentUser().getObjectId();
                    for (final DataSnapshot child : snapshot.getChildren()) {
                        final Recent recent = child.getValue(Recent.class);

                        if (recent.getUserId().equals(myUserId))
                            myFirebaseRef.child(recent.getRecentId()).removeValue();
                        else
                            myFirebaseRef.child(recent.getRecentId()).child("members").setValue(miembros);
                    }

                    if (snapshot.getChildrenCount() == 1)
                        myRefMessages.child(groupID).removeValue();
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    public void startFirebaseListener() {
        // Requires a logged-in Parse user, because the query is keyed on its object id.
        queryRef = myFirebaseRef.orderByChild("userId").equalTo(ParseUser.getCurrentUser().getObjectId());

        mConnectedListener = queryRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String s) {
                final Recent recent = snapshot.getValue(Recent.class);

                // Appended unsorted; sortItems at the end puts it in date order and refreshes the
                // list.
                mItems.add(recent);

                // addedChats tracks group ids for groups and profile ids for direct chats, never
                // adding an id twice.
                if (recent.getGroupId().length() < 11) {
                    if (!SpeakonConstants.addedChats.contains(recent.getGroupId()))
                        SpeakonConstants.addedChats.add(recent.getGroupId());

                    // Loads contacts in mode 3 when the group is not yet cached and openContacts
                    // is set; loadGroupsFinished then re-sorts the list.
                    if (!SpeakOnContacts.groupsMember.containsKey(recent.getGroupId()) && SpeakOnContacts.openContacts) {
                        SpeakOnContacts.loadContacts(ChatsFragment.this, getActivity(), false, 3);
                    }
                }
                else {
                    if (!SpeakonConstants.addedChats.contains(recent.getProfileId()))
                        SpeakonConstants.addedChats.add(recent.getProfileId());
                }

                sortItems();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                changeRecentItem(dataSnapshot);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Removal inside the for-each is followed straight away by break, so the iterator
                // is not advanced after the list changes.
                for (Recent items : mItems) {
                    if (items.getRecentId().equals(dataSnapshot.getKey())) {
                        mItems.remove(items);

                        if (items.getGroupId().length() < 11) {
                            if (SpeakonConstants.addedChats.contains(items.getGroupId()))
                                SpeakonConstants.addedChats.remove(items.getGroupId());
                        }
                        else {
                            if (SpeakonConstants.addedChats.contains(items.getProfileId()))
                                SpeakonConstants.addedChats.remove(items.getProfileId());
                        }

                        break;
                    }
                }

                // msgBoxes is cleared on every removal, not only for the removed conversation.
                SpeakonConstants.msgBoxes.clear();

                // An empty list hides the chat badge, since refreshCounter is not called from
                // here.
                if (mItems.size() == 0) {
                    SpeakonConstants.counterChats.setText("");
                    SpeakonConstants.counterChats.setVisibility(View.GONE);
                }

                sortItems();
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    /**
     * Finds the cached item whose recent id matches the snapshot key and replaces it with the
     * fresh value; an unknown key changes nothing.
     */
    private void changeRecentItem(final DataSnapshot dataSnapshot) {
        for (Recent items : mItems) {
            if (items.getRecentId().equals(dataSnapshot.getKey())) {
                Recent nuevo = dataSnapshot.getValue(Recent.class);

                // Group info is reloaded only for groups whose member count or description
                // changed, and only while openContacts is set.
                if (items.getGroupId().length() < 11 && ((items.getMembers().length != nuevo.getMembers().length) || (!items.getDescription().equals(nuevo.getDescription()))) && SpeakOnContacts.openContacts) {
                    SpeakOnContacts.loadContacts(this, getActivity(), false, 3);
                }

                // Replacement keeps the slot index, then sortItems moves it to its new date
                // position.
                mItems.set(mItems.indexOf(items), nuevo);

                sortItems();
                break;
            }
        }
    }

    /**
     * Orders mItems newest first, refreshes the adapter and rebuilds chatBoxes keyed by profile
     * id.
     */
    public void sortItems() {
        Collections.sort(mItems, new Comparator<Recent>() {
            @Override
            public int compare(Recent lhs, Recent rhs) {
                // Dates are parsed as doubles and compared right against left for descending
                // order, so "200" sorts before "150"; a date that is not numeric throws
                // NumberFormatException.
                return Double.compare(Double.parseDouble(rhs.getDate()), Double.parseDouble(lhs.getDate()));
            }
        });

        adapter.notifyDataSetChanged();

        // Since the list is already sorted, the first Recent seen per profile id, which is the
        // newest, is the one kept.
        SpeakonConstants.chatBoxes.clear();
        for (Recent recent : mItems) {
            if (!SpeakonConstants.chatBoxes.containsKey(recent.getProfileId())) {
                SpeakonConstants.chatBoxes.put(recent.getProfileId(), recent);
            }
        }
    }

    public void showListData(String s) {
        // Search term is stored lowercased on the adapter, and sortItems then notifies the adapter
        // so it redraws with it.
        adapter.wordSearch = s.toLowerCase();
        sortItems();
    }

    /**
     * Only group loading matters to this list; the other SpeakOnContacts callbacks do nothing.
     */
    @Override
    public void loadContactsFinished(boolean finished, int status) {}

    @Override
    public void loadContactsBlockedFinished(boolean finished, int status) {}

    @Override
    public void loadContactsReportedFinished(boolean finished, int status) {}

    @Override
    public void loadContactsInviteFinished(boolean finished, int status) {}

    @Override
    public void loadLangsFinished(boolean finished, int status) {}

    /**
     * Re-sorts after groups load so the adapter redraws items with the group data now available.
     */
    @Override
    public void loadGroupsFinished(boolean finished, int status) {
        if (finished) {
            sortItems();
        }
    }

}
