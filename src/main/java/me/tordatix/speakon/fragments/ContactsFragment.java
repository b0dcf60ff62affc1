/*
 * Shows the user's address book as one list: registered contacts from SpeakOnContacts.myContacts
 * (blocked ones left out), then phone-book entries from myContactsInvite that are not yet
 * contacts, then two fixed invite rows. showListData rebuilds mItems, the list the adapter draws,
 * on the UI thread. It is called at creation, after a block completes, after a delete, and once
 * all five flagged SpeakOnContacts load callbacks have reported. Pull to refresh and a successful
 * add start SpeakOnContacts.loadContacts, whose completion callbacks set the flags that
 * checkSyncDataFinished waits on. Blocking, reporting and deleting write Parse objects and update
 * the static maps in SpeakOnContacts.
 */
package me.tordatix.speakon.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.tordatix.speakon.ContactProfileActivity;
import me.tordatix.speakon.R;
import me.tordatix.speakon.SpeakOnActivity;
import me.tordatix.speakon.adapters.ListViewDemoAdapter;
import me.tordatix.speakon.structures.ListViewItem;
import me.tordatix.speakon.structures.SpeakOnContacts;
import me.tordatix.speakon.utils.SpeakonConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsFragment extends ListFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemLongClickListener, SpeakOnContacts.SpeakOnContactsInterface {

    private OnFragmentInteractionListener mListener;
    SpeakOnActivity speakOnActivity;
    Handler handlerContacts;
    /**
     * The same list instance is handed to the adapter, so every clear or add here must be followed
     * by notifyDataSetChanged for the view to match.
     */
    private List<ListViewItem> mItems;
    private ListViewDemoAdapter adapter;
    private SwipeRefreshLayout swipeLayout;
    FloatingActionButton addContact;
    /**
     * Set by onRefresh so that showListData stops the spinner; a rebuild from any other path
     * leaves the spinner alone while this is false.
     */
    boolean isPullToRefresh = false;
    /**
     * locked_1 and locked_2 are set by the two blockUserOne saves (member 0 and member 1);
     * checkIfLockedFinished redraws only when both are true, then resets them for the next block.
     */
    boolean locked_1 = false;
    boolean locked_2 = false;
    /**
     * One flag per SpeakOnContacts load callback; checkSyncDataFinished needs all five true, and
     * showListData resets them all to false. loadGroups is not reset in onCreate but starts false
     * as a field default.
     */
    boolean loadContacts, loadBlocked, loadReported, loadInvite, loadGroups;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor sharedPreferencesEdit;

    public ContactsFragment() {
        // Required empty public constructor
    }


    public static ContactsFragment newInstance() {
        return new ContactsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Holds READ_CONTACTS_PERMISSION, which is read again on each add, refresh and add-button
        // tap rather than cached.
        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.SPEAKON_PREFERENCES), Context.MODE_PRIVATE);
        sharedPreferencesEdit = sharedPreferences.edit();

        loadContacts = false;
        loadBlocked = false;
        loadReported = false;
        loadInvite = false;

        mItems = new ArrayList<>();

        // The anonymous subclass forwards showPicProfile to mListener.showBigPic, so picture
        // requests reach the host activity.
        adapter = new ListViewDemoAdapter(getActivity(), mItems) {
            @Override
            protected void showPicProfile(String picture) {
                mListener.showBigPic(picture);
            }
        };
        setListAdapter(adapter);

        // Draws whatever the static SpeakOnContacts collections hold now. isPullToRefresh is false
        // here, so swipeLayout, which is not created until onCreateView, is not touched.
        // speakOnActivity is already set because onAttach runs before onCreate.
        showListData("");

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_contacts, container, false);

        addContact = (FloatingActionButton)view.findViewById(R.id.open_menu);

        swipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        // The refresh spinner cycles through these four colors.
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        addContact.setOnClickListener(clickOpenMenu);

        return view;
    }

    /**
     * When the contacts permission flag is stored as true, asks for a username and passes it to
     * findAndAddContact; otherwise hands the "addContact" key to speakOnActivity.mostrarDialog.
     */
    View.OnClickListener clickOpenMenu = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (sharedPreferences.getBoolean(getString(R.string.READ_CONTACTS_PERMISSION), false)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(speakOnActivity);
                builder.setTitle(getString(R.string.add_username));
                builder.setMessage("Enter username");
                View dialogView = speakOnActivity.getLayoutInflater().inflate(R.layout.dialog_edittext, null);
                final EditText userName = (EditText) dialogView.findViewById(R.id.edit1);

                builder.setView(dialogView);
                builder.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        findAndAddContact(userName.getText().toString());
                    }
                });
                builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                AlertDialog d = builder.create();
                // Resizes the dialog window when the keyboard opens, so the text field is not
                // covered.
                d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                d.show();
            }else{
                speakOnActivity.mostrarDialog("addContact");
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ListView lv = getListView();
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            // Pull to refresh is enabled only when the first row is visible and its top is not
            // above the list top. Otherwise a downward scroll in the middle of the list would
            // start a refresh.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with the first row at index 0 but scrolled 12 px up, its top is -12, so
                // refresh is disabled until that row is fully back in view. With no child views
                // the offset stays 0, and refresh is enabled when firstVisibleItem is 0.
                int topOffset = 0;
                if (lv != null && lv.getChildCount() != 0)
                    topOffset = lv.getChildAt(0).getTop();
                swipeLayout.setEnabled(firstVisibleItem == 0 && topOffset >= 0);
            }
        });

        getListView().setOnItemLongClickListener(this);
        getListView().setOnItemClickListener(this);
        // Removes the default row separators.
        getListView().setDivider(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is cast to SpeakOnActivity before the interface check, so the host must be
        // that activity and must also implement OnFragmentInteractionListener.
        speakOnActivity = (SpeakOnActivity)context;
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the listener is cleared; speakOnActivity keeps pointing at the detached activity.
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Row kinds are told apart by their fields. Registered contacts have a userId. Invite rows
        // have a null userId, an empty icon and the phone number in description. The two trailing
        // rows have icon "1" and icon "2".
        final ListViewItem item = mItems.get(position);

        if (item.userId != null) {
            Intent contactProfileActivity = new Intent(speakOnActivity, ContactProfileActivity.class);
            contactProfileActivity.putExtra("userId", item.userId);
            // Request code 84 is checked again in onActivityResult.
            startActivityForResult(contactProfileActivity, 84);

        }else{

            if (!item.icon.equals("1") && !item.icon.equals("2")) {

                String smsBody = getString(R.string.share_speakon);

                // smsto: opens an SMS app addressed to the row's phone number, and sms_body
                // prefills the share text.
                Uri uri = Uri.parse("smsto:" + item.description);
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                it.putExtra("sms_body", smsBody);
                startActivity(it);
            }else{
                // Icon "2" is the help row and does nothing on tap.
                if (item.icon.equals("1")){
                    shareTextUrl();
                }

            }
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // Returning true consumes every long press, so onItemClick does not also fire. This holds
        // even on rows without a userId, where no menu is shown.
        final ListViewItem item = mItems.get(position);

        if (item.userId != null) {
            final CharSequence[] colors = {getString(R.string.start_conversation), getString(R.string.delete_contact)};
            AlertDialog.Builder builder = new AlertDialog.Builder(speakOnActivity);
            builder.setTitle(item.title);
            builder.setItems(colors, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // the user clicked on colors[which]
                    switch (which) {
                        case 0:
                            // The pair is the contact id and its username (description holds the
                            // username for registered contacts). It is stored on the activity
                            // before checkIfConversationExist is called.
                            speakOnActivity.currentUserId = new String[]{item.userId, item.description};
                            speakOnActivity.checkIfConversationExist(item.userId);
                            break;
                        case 1:
                            eliminarContacto(item.userId);
                            break;
                    }
                }
            });
            builder.show();
        }
        return true;
    }

    @Override
    public void onRefresh() {

        swipeLayout.setRefreshing(true);
        isPullToRefresh = true;

        // The Handler is created on the calling thread, which for a refresh callback is the UI
        // thread. The posted runnable only starts a background thread, so loadContacts runs off
        // the UI thread.
        handlerContacts = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        if (sharedPreferences.getBoolean(getString(R.string.READ_CONTACTS_PERMISSION), false)) {
                            // The last argument is 0 in both refresh branches; the boolean follows
                            // the stored contacts permission. Results come back through the
                            // SpeakOnContacts.SpeakOnContactsInterface callbacks further down.
                            SpeakOnContacts.loadContacts(ContactsFragment.this, speakOnActivity, true, 0);
                        } else {
                            SpeakOnContacts.loadContacts(ContactsFragment.this, speakOnActivity, false, 0);
                        }
                    }
                }).start();
            }
        };

        handlerContacts.post(runnable);
    }

    /**
     * The work runs on the UI thread through runOnUiThread, so this may be called from the load
     * callbacks and from Parse callbacks. The filter matches the start of the lowercased full
     * name, but word itself is not lowercased: "ant" matches "Antelope", while "Ant" matches
     * nothing. An empty word shows every row.
     */
    public void showListData(final String word){

        speakOnActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mItems.clear();
                adapter.notifyDataSetChanged();

                // Collects the phone of every contact, blocked ones included because this runs
                // before the blocked check, so the invite pass below can skip numbers that already
                // belong to a contact.
                List<String> phones = new ArrayList<>();

                for (ParseUser user : SpeakOnContacts.myContacts.values()) {

                    phones.add(user.getString("phone_number"));

                    // Blocked contacts are left out of the list but still counted in phones.
                    if (!SpeakOnContacts.contactsBlocked.keySet().contains(user.getObjectId())) {
                        if (word.length() > 0) {
                            if (user.getString("fullname").toLowerCase().startsWith(word)) {
                                // A picture is shown only when both the thumbnail and picture
                                // files exist and the thumbnail URL is non-empty; otherwise both
                                // URLs are passed as null.
                                if (user.getParseFile("thumbnail") != null && user.getParseFile("picture") != null && user.getParseFile("thumbnail").getUrl().length() > 0) {
                                    mItems.add(new ListViewItem(user.getObjectId(), user.getParseFile("thumbnail").getUrl(), user.getString("fullname"), user.getString("username"), user.getParseFile("picture").getUrl()));
                                } else {
                                    mItems.add(new ListViewItem(user.getObjectId(), null, user.getString("fullname"), user.getString("username"), null));
                                }
                            }
                        } else {
                            if (user.getParseFile("thumbnail") != null && user.getParseFile("picture") != null && user.getParseFile("thumbnail").getUrl().length() > 0) {
                                mItems.add(new ListViewItem(user.getObjectId(), user.getParseFile("thumbnail").getUrl(), user.getString("fullname"), user.getString("username"), user.getParseFile("picture").getUrl()));
                            } else {
                                mItems.add(new ListViewItem(user.getObjectId(), null, user.getString("fullname"), user.getString("username"), null));
                            }
                        }
                        // Sorting runs after each added contact, so contacts end up in title
                        // order. Invite rows are appended afterwards and keep the order of
                        // myContactsInvite.
                        sortItems();
                    }
                }

                // Invite entries get an empty icon and a null userId, which onItemClick reads as
                // the SMS-invite case. A JSONException skips only that entry.
                for (JSONObject jsonObject : SpeakOnContacts.myContactsInvite) {
                    try {
                        if (word.length() > 0) {
                            if (jsonObject.getString("name").toLowerCase().startsWith(word)) {
                                if (!phones.contains(jsonObject.getString("phone"))) {
                                    mItems.add(new ListViewItem(null, "", jsonObject.getString("name"), jsonObject.getString("phone"), null));
                                }
                            }
                        } else {
                            if (!phones.contains(jsonObject.getString("phone"))) {
                                mItems.add(new ListViewItem(null, "", jsonObject.getString("name"), jsonObject.getString("phone"), null));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // These two rows are added last on every rebuild; onItemClick uses their icons "1"
                // and "2" to choose between sharing and doing nothing.
                mItems.add(new ListViewItem(null, "1", getString(R.string.invite_friends), "", null));
                mItems.add(new ListViewItem(null, "2", getString(R.string.invite_friends_help), "", null));
                adapter.notifyDataSetChanged();

                if (isPullToRefresh) {
                    swipeLayout.setRefreshing(false);
                    isPullToRefresh = false;
                }


                // Resetting the flags means checkSyncDataFinished needs a fresh set of five load
                // callbacks before it rebuilds again.
                loadContacts = false;
                loadBlocked = false;
                loadReported = false;
                loadInvite = false;
                loadGroups = false;
            }
        });
    }

    private void sortItems(){

        Collections.sort(mItems, new Comparator<ListViewItem>() {
            @Override
            public int compare(final ListViewItem lhs, ListViewItem rhs) {
                // String.compareTo compares char values, so titles starting in uppercase sort
                // before lowercase ones ("Zed" before "ann").
                return lhs.title.compareTo(rhs.title);
            }
        });
        adapter.notifyDataSetChanged();
    }

    /**
     * user2 is a contact id that must be a key of myContacts, because the looked-up user is
     * dereferenced. Writes one Blocked record per direction: member 0 for the current user
     * blocking the contact, and member 1 for the reverse. Both are skipped when the contact is
     * already in contactsBlocked.
     */
    public void bloquearContact(String user2){

        final ParseUser userToBlocked = SpeakOnContacts.myContacts.get(user2);
        final ParseUser myUser = ParseUser.getCurrentUser();

        if(!SpeakOnContacts.contactsBlocked.keySet().contains(userToBlocked.getObjectId())) {
            blockUserOne(myUser, userToBlocked, 0);
            blockUserOne(userToBlocked, myUser, 1);
        }
    }

    /**
     * Looks for an existing Blocked row owned by the current user for this user1/user2 pair. If
     * there is none, it creates one; for member 0 it also adds user2 to contactsBlocked at once,
     * before the save completes. If matching rows exist, they are saved again. Each successful
     * save sets locked_1 or locked_2 by member and calls checkIfLockedFinished. Any error only
     * shows a toast and leaves that flag unset, so no redraw happens.
     */
    public void blockUserOne(final ParseUser user1, final ParseUser user2, final int member){

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Blocked");
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.whereEqualTo("user1", user1);
        query.whereEqualTo("user2", user2);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {

                    if(objects.size() == 0) {

                        if (member == 0) {
                            SpeakOnContacts.contactsBlocked.put(user2.getObjectId(), user2);
                        }
                        ParseObject blocked = new ParseObject("Blocked");
                        blocked.put("user", ParseUser.getCurrentUser());
                        blocked.put("user1", user1);
                        blocked.put("user2", user2);
                        // Stores user2's id as a string alongside the user2 pointer.
                        blocked.put("userId2", user2.getObjectId());
                        blocked.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    if (member == 0)
                                        locked_1 = true;
                                    if (member == 1)
                                        locked_2 = true;
                                    checkIfLockedFinished();
                                } else
                                    Toast.makeText(speakOnActivity, e.getMessage(), Toast.LENGTH_SHORT).show();

                            }
                        });

                    }else {
                        for (final ParseObject x : objects) {
                            x.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        if (member == 0)
                                            locked_1 = true;
                                        if (member == 1)
                                            locked_2 = true;
                                        checkIfLockedFinished();
                                    } else
                                        Toast.makeText(speakOnActivity, e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                } else
                    Toast.makeText(speakOnActivity, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs after each save and redraws once both directions are saved. For example, member 1
     * finishing first sets locked_2 and waits; member 0 then sets locked_1 and triggers
     * showListData.
     */
    private void checkIfLockedFinished(){

        if(locked_1 && locked_2){
            locked_1 = false;
            locked_2 = false;
            showListData("");
        }
    }

    /**
     * Records the report locally first, so a second call for the same contact does nothing.
     * saveEventually keeps the Report save queued until it can reach the server. As in
     * bloquearContact, userReport must be a key of myContacts.
     */
    public void reportarContacto(String userReport){

        ParseUser userToReport = SpeakOnContacts.myContacts.get(userReport);
        ParseUser myUser = ParseUser.getCurrentUser();

        if(!SpeakOnContacts.contactsReported.containsKey(userToReport.getObjectId())) {
            SpeakOnContacts.contactsReported.put(userToReport.getObjectId(), userToReport);
            ParseObject report = new ParseObject("Report");
            report.put("user1", myUser);
            report.put("user2", userToReport);
            report.saveEventually();
        }
    }

    /**
     * Only ids present in myContacts are handled. For each People row linking the current user to
     * the contact, it removes the contact from myContacts, deletes the row eventually, and
     * rebuilds this list and the chats list. With no matching row, nothing changes locally.
     */
    public void eliminarContacto( final String userDelete){

        ParseUser myUser = ParseUser.getCurrentUser();

        if(SpeakOnContacts.myContacts.keySet().contains(userDelete)){

            final ParseUser userToDelete = SpeakOnContacts.myContacts.get(userDelete);

            ParseQuery<ParseObject> query = ParseQuery.getQuery("People");
            query.whereEqualTo("user1", myUser);
            query.whereEqualTo("user2", userToDelete);
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    if (e == null) {
                        // With two matching rows, the key is removed twice (the second remove does
                        // nothing) and both lists are rebuilt twice.
                        for (ParseObject man : objects) {
                            SpeakOnContacts.myContacts.remove(userDelete);
                            man.deleteEventually();
                            showListData("");
                            speakOnActivity.chatsFragment.showListData("");
                        }
                    } else
                        Toast.makeText(speakOnActivity, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });

        }
    }

    /**
     * None of these callbacks reads the status argument; only a true finished flag counts.
     */
    @Override
    public void loadContactsFinished(boolean contactsFinished, int status) {
        if (contactsFinished){
            loadContacts = true;
            checkSyncDataFinished();
        }
    }

    @Override
    public void loadContactsBlockedFinished(boolean contactsFinished, int status) {
        if (contactsFinished){
            loadBlocked = true;
            checkSyncDataFinished();
        }
    }

    @Override
    public void loadContactsReportedFinished(boolean contactsFinished, int status) {
        if (contactsFinished){
            loadReported = true;
            checkSyncDataFinished();
        }
    }

    @Override
    public void loadContactsInviteFinished(boolean contactsFinished, int status) {
        if (contactsFinished){
            loadInvite = true;
            checkSyncDataFinished();
        }
    }

    /**
     * Language loading has no flag, so it does not gate checkSyncDataFinished.
     */
    @Override
    public void loadLangsFinished(boolean langsFinished, int status) {

    }

    @Override
    public void loadGroupsFinished(boolean groupsFinished, int status) {
        if (groupsFinished){
            loadGroups = true;
            checkSyncDataFinished();
        }
    }

    /**
     * Example: a refresh delivers the contacts, blocked, reported and invite callbacks, but the
     * list is not rebuilt until loadGroupsFinished(true, ...) arrives. showListData then resets
     * all five flags. openContacts is set to true and the chats list is resorted only on that full
     * set.
     */
    public void checkSyncDataFinished(){

        if(loadContacts && loadBlocked && loadReported && loadInvite && loadGroups){

            showListData("");

            SpeakOnContacts.openContacts = true;
            speakOnActivity.chatsFragment.sortItems();
        }
    }

    /**
     * getFirstInBackground answers with a ParseException when no user has that username, so that
     * case shows the same "not found" message as a null result. Nothing is shown when the user is
     * already a contact.
     */
    public void findAndAddContact(String text){

        // This is an exact match on username as typed; the text is not trimmed or lowercased.
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("username", text);
        query.getFirstInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(final ParseUser user, ParseException e) {
        if (e == null) {

            if (user != null) {
                if (!SpeakOnContacts.myContacts.containsKey(user.getObjectId())) {
                    ParseObject addFriend = new ParseObject("People");
                    addFriend.put("user1", ParseUser.getCurrentUser());
                    addFriend.put("user2", user);
                    addFriend.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {

                                // A successful add reloads through loadContacts, passing 1 as the
                                // last argument only when the contacts permission is stored. The
                                // list itself is redrawn by the load callbacks, not here.
                                if (sharedPreferences.getBoolean(getString(R.string.READ_CONTACTS_PERMISSION), false)) {
                                    SpeakOnContacts.loadContacts(ContactsFragment.this, speakOnActivity, true, 1);
                                } else {
                                    SpeakOnContacts.loadContacts(ContactsFragment.this, speakOnActivity, false, 0);
                                }
                                // The toast names the found user and shows as soon as the People
                                // save succeeds, without waiting for the reload to finish.
                                Toast.makeText(speakOnActivity, user.getString("fullname") + " " + getString(R.string.is_added), Toast.LENGTH_SHORT).show();
                            } else {

                                Toast.makeText(speakOnActivity, e.getMessage(), Toast.LENGTH_SHORT).show();

                            }
                        }
                    });
                }
            } else {
                Toast.makeText(speakOnActivity, getString(R.string.contact_not_found), Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(speakOnActivity, getString(R.string.contact_not_found), Toast.LENGTH_SHORT).show();
        }
            }
        });
    }

    /**
     * Opens the system chooser for a plain-text share of share_speakon; the subject extra is a
     * fixed string.
     */
    private void shareTextUrl() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // This flag drops the target activity from the task when the task is reset from the
        // launcher.
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        share.putExtra(Intent.EXTRA_SUBJECT, "Title Of The Post");
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_speakon));

        startActivity(Intent.createChooser(share, "Share link!"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only returns from the profile opened in onItemClick count; resultCode and data are
        // ignored. When the shared refreshContactsLocked flag is set, the host gets
        // onFragmentInteraction(5) once, because the flag is cleared right after.
        if (requestCode == 84) {
            if (SpeakonConstants.refreshContactsLocked){
                mListener.onFragmentInteraction(5);
                SpeakonConstants.refreshContactsLocked = false;
            }
        }
    }

    /**
     * The host activity must implement this, as onAttach checks. showBigPic receives whatever the
     * adapter passes to showPicProfile, and onFragmentInteraction receives 5 from onActivityResult
     * here.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int pos);
        void showBigPic(String picture);
    }
}
