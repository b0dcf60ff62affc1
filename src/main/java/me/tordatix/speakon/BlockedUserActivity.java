/*
 * Lets the user edit which contacts are blocked and then applies the changes to the Parse
 * "Blocked" class. On open, every user in SpeakOnContacts.contactsBlocked is shown in the added
 * list, and its id is put in the shared static SpeakonConstants.addedGroup. Typing in the text
 * field filters unblocked contacts into a drop-down popup. Picking one there, or a result from
 * SearchableActivity, adds it to the list and to addedGroup. The create action turns addedGroup
 * into the users whose state must flip and runs blockUserOne in both directions for each;
 * checkIfAllFinished counts successes and closes the screen with a refresh result once all have
 * reported.
 */
package me.tordatix.speakon;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.tordatix.speakon.adapters.ListViewAddedAdapter;
import me.tordatix.speakon.adapters.ListViewDemoAdapter;
import me.tordatix.speakon.structures.ListViewItem;
import me.tordatix.speakon.structures.SpeakOnContacts;
import me.tordatix.speakon.utils.SpeakonConstants;

public class BlockedUserActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    public PopupWindow popupWindowContacts;
    ListView listAdded;
    ImageView searchContacts;
    DisplayMetrics metrics;
    ListView mList;
    /**
     * Rows of the drop-down popup, rebuilt on each keystroke by showListData; mItemsAdded holds
     * the rows of the added list shown on the screen.
     */
    private List<ListViewItem> mItems;
    private List<ListViewItem> mItemsAdded;
    private ListViewDemoAdapter adapter;
    private ListViewAddedAdapter addedAdapter;
    /**
     * Successful Blocked saves and deletes counted since the batch started; compared against twice
     * the size of addedGroup in checkIfAllFinished and reset when the batch completes.
     */
    int finishedItems = 0;
    public EditText buttonShowDropDown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_user);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Screen metrics must be read before popupWindowContacts() runs, because the popup width
        // is derived from metrics.widthPixels.
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Also creates mItems, adapter and mList as a side effect; the text watcher below uses
        // them, so this call must come before any text can change.
        popupWindowContacts = popupWindowContacts();

        searchContacts = (ImageView) findViewById(R.id.search_contacts);
        listAdded = (ListView) findViewById(R.id.list_added);

        mItemsAdded = new ArrayList<ListViewItem>();

        // Adapter subclass whose deleteContact drops a row: the id leaves addedGroup, the row at
        // that position leaves mItemsAdded, and the list is re-sorted and redrawn.
        addedAdapter = new ListViewAddedAdapter(BlockedUserActivity.this, mItemsAdded) {

            @Override
            public void deleteContact(int position, String userId) {

                SpeakonConstants.addedGroup.remove(userId);

                mItemsAdded.remove(position);

                sortItemsAdded();

            }
        };
        listAdded.setAdapter(addedAdapter);
        listAdded.setOnItemClickListener(this);

        buttonShowDropDown = (EditText) findViewById(R.id.buttonShowDropDown);

        buttonShowDropDown.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Only non-blank text filters; the match is lower-cased but not trimmed, so
                // leading spaces stay part of the prefix. Blank text hides the popup.
                if (s.toString().trim().length() > 0) {
                    showListData(s.toString().toLowerCase());
                    // runOnUiThread runs its action at once when called on the UI thread, so
                    // mItems already holds the filtered rows here; the popup opens only if at
                    // least one contact matched.
                    if (mItems.size() > 0) popupWindowContacts.showAsDropDown(buttonShowDropDown, 0, 0);
                } else {
                    popupWindowContacts.dismiss();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens SearchableActivity as a search with request code 34; the user picked there
                // comes back through onActivityResult.
                String query = getString(R.string.speakon_title_contacts);
                Intent intent = new Intent(BlockedUserActivity.this, SearchableActivity.class);
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, query);
                intent.putExtra(SearchManager.ACTION_KEY, 0);
                startActivityForResult(intent, 34);
                popupWindowContacts.dismiss();

            }
        });

        showBlockedData();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Raised while this screen is in front and lowered in onDestroy, alongside the static
        // addedGroup.
        SpeakonConstants.activeAddedgroup = true;
    }

    @Override
    public void onDestroy() {
        popupWindowContacts.dismiss();
        // addedGroup is static, so it is emptied here to keep this visit's selection from carrying
        // into the next one.
        SpeakonConstants.addedGroup.clear();
        SpeakonConstants.activeAddedgroup = false;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_group, menu);

        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                // mutate() gives this icon its own state, so the tint is not shared with other
                // uses of the same drawable resource.
                drawable.mutate();
                drawable.setColorFilter(getResources().getColor(R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean exits = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                exits = true;
                finish();
                break;
            case R.id.action_create:
                exits = true;
                lockedOrUnlocked();
                break;
            default:
                exits = super.onOptionsItemSelected(item);
                break;
        }
        return exits;
    }

    /**
     * Turns the edited list into a change set: before the loop addedGroup holds every listed user,
     * afterwards only those whose state must flip. Example: blocked {A,B}, the user removes B and
     * adds C, so addedGroup is {A,C}; A is removed (still blocked, no change), B is added (to be
     * unblocked), leaving {C,B}. Each is then toggled in both directions, four requests in all.
     */
    private void lockedOrUnlocked() {

        // Toggle: blocked users still selected drop out, deselected ones are queued for unblocking
        for (ParseUser user : SpeakOnContacts.contactsBlocked.values()) {

            if (SpeakonConstants.addedGroup.contains(user.getObjectId())) {
                SpeakonConstants.addedGroup.remove(user.getObjectId());
            } else {
                SpeakonConstants.addedGroup.add(user.getObjectId());
            }
        }

        // With nothing to flip no request is sent, so the screen closes at once with RESULT_OK and
        // no Refresh extra.
        if (SpeakonConstants.addedGroup.size() > 0) {

            for (String userId : SpeakonConstants.addedGroup) {

                // Newly added users are found in myContacts, users to unblock in contactsBlocked.
                ParseUser userContact = SpeakOnContacts.myContacts.containsKey(userId) ? SpeakOnContacts.myContacts.get(userId) : SpeakOnContacts.contactsBlocked.get(userId);

                // Two records per pair: member 0 is the current user against the contact, member 1
                // the reverse; both are owned by the current user through the "user" field.
                blockUserOne(ParseUser.getCurrentUser(), userContact, 0);
                blockUserOne(userContact, ParseUser.getCurrentUser(), 1);

            }
        } else {
            setResult(RESULT_OK, getIntent());
            finish();
        }

    }

    /**
     * Toggles one Blocked record filtered on owner, user1 and user2: if none exists it is created,
     * otherwise every match is deleted. member tells which side is the contact (0 means user2, 1
     * means user1), and that contact is added to or removed from contactsBlocked on success. Each
     * successful save or delete calls checkIfAllFinished; a failure only shows a toast, so the
     * count never reaches its total and the screen stays open.
     */
    public void blockUserOne(final ParseUser user1, final ParseUser user2, final int member) {

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Blocked");
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.whereEqualTo("user1", user1);
        query.whereEqualTo("user2", user2);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() == 0) {
                        // For member 0 the contact is put into contactsBlocked before the save
                        // returns, so the map is already updated while the request is still
                        // running.
                        if (member == 0) {
                            SpeakOnContacts.contactsBlocked.put(user2.getObjectId(), user2);
                        }
                        ParseObject blocked = new ParseObject("Blocked");
                        blocked.put("user", ParseUser.getCurrentUser());
                        blocked.put("user1", user1);
                        blocked.put("user2", user2);
                        blocked.put("userId2", user2.getObjectId());
                        blocked.saveInBackground(new SaveCallback() {

                            @Override
                            public void done(ParseException e) {
                                if (e == null) {

                                    if (member == 0) {
                                        if (!SpeakOnContacts.contactsBlocked.containsKey(user2.getObjectId())) {
                                            SpeakOnContacts.contactsBlocked.put(user2.getObjectId(), user2);
                                        }
                                    }
                                    if (member == 1) {
                                        if (!SpeakOnContacts.contactsBlocked.containsKey(user1.getObjectId())) {
                                            SpeakOnContacts.contactsBlocked.put(user1.getObjectId(), user1);
                                        }
                                    }

                                    checkIfAllFinished();

                                } else {
                                    Toast.makeText(BlockedUserActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }

                        });

                    } else {
                        // Each matching record is deleted separately, and each successful delete
                        // calls checkIfAllFinished, so several records for one pair add several
                        // counts.
                        for (ParseObject blocked : objects) {

                            blocked.deleteInBackground(new DeleteCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {

                                        if (member == 0) {
                                            if (SpeakOnContacts.contactsBlocked.containsKey(user2.getObjectId())) {
                                                SpeakOnContacts.contactsBlocked.remove(user2.getObjectId());
                                            }
                                        }
                                        if (member == 1) {
                                            if (SpeakOnContacts.contactsBlocked.containsKey(user1.getObjectId())) {
                                                SpeakOnContacts.contactsBlocked.remove(user1.getObjectId());
                                            }
                                        }

                                        checkIfAllFinished();

                                    } else {
                                        Toast.makeText(BlockedUserActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }

                                }
                            });
                        }
                    }
                } else {
                    Toast.makeText(BlockedUserActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Example: with C and B in addedGroup four requests are made; the fourth success makes
     * finishedItems 4, equal to 2 * 2, and the activity closes with the Finish=Refresh extra.
     */
    private void checkIfAllFinished() {
        finishedItems++;
        // Two requests (one per direction) are made for every selected user
        if (finishedItems == SpeakonConstants.addedGroup.size() * 2) {

            Intent intent = getIntent();
            intent.putExtra("Finish", "Refresh");
            setResult(RESULT_OK, intent);
            finish();
            finishedItems = 0;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 34 matches the SearchableActivity launch; the picked user id arrives in the
        // RESULTADO extra.
        if (requestCode == 34) {
            if (resultCode == RESULT_OK) {
                String userId = data.getStringExtra("RESULTADO");
                data.getStringExtra("RESULTADO1");
                // Only known contacts not yet in addedGroup are added, so picking a user already
                // listed does nothing.
                if (SpeakOnContacts.myContacts.containsKey(userId)) {
                    ParseUser user = SpeakOnContacts.myContacts.get(userId);
                    if (!SpeakonConstants.addedGroup.contains(user.getObjectId())) {
                        // Image URLs are kept only when both the thumbnail and picture files exist
                        // and the thumbnail URL is non-empty; otherwise the row gets null images.
                        // showListData and showBlockedData apply the same test.
                        if (user.getParseFile("thumbnail") != null && user.getParseFile("picture") != null && user.getParseFile("thumbnail").getUrl().length() > 0) {
                            SpeakonConstants.addedGroup.add(user.getObjectId());

                            mItemsAdded.add(new ListViewItem(user.getObjectId(), user.getParseFile("thumbnail").getUrl(),
                                    user.getString("fullname"), user.getString("username"), user.getParseFile("picture").getUrl()));

                        } else {
                            SpeakonConstants.addedGroup.add(user.getObjectId());
                            mItemsAdded.add(new ListViewItem(user.getObjectId(), null,
                                    user.getString("fullname"), user.getString("username"), null));
                        }
                        sortItemsAdded();
                    }
                }

            }
        }
    }


    /**
     * Builds the drop-down of matching contacts and creates mList, mItems and adapter, which
     * showListData fills and selectClicked reads.
     */
    public PopupWindow popupWindowContacts() {

        // initialize a pop up window type
        PopupWindow popupWindow = new PopupWindow(BlockedUserActivity.this);

        // the drop down list is a list view
        mList = new ListView(this);

        mItems = new ArrayList<ListViewItem>();

        adapter = new ListViewDemoAdapter(this, mItems);

        mList.setAdapter(adapter);

        // set on item selected
        mList.setOnItemClickListener(selectClicked);

        // some other visual settings
        popupWindow.setFocusable(true);
        // Width is the screen width in pixels less what pxFromDp returns for 40dp.
        popupWindow.setWidth((int) (metrics.widthPixels - SpeakonConstants.pxFromDp(BlockedUserActivity.this, 40.0f)));
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        // set the list view as pop up window content
        popupWindow.setContentView(mList);
        // This overrides the earlier setFocusable(true): the popup stays non-focusable, and
        // INPUT_METHOD_NEEDED keeps the keyboard up, so typing continues in the EditText while the
        // list is shown.
        popupWindow.setFocusable(false);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_border));
        return popupWindow;

    }

    /**
     * Rebuilds mItems from myContacts, keeping contacts that are not blocked, not already in
     * addedGroup, and whose lower-cased fullname starts with match. Example: match "an" keeps a
     * fullname beginning "An" but not one where "an" appears only later.
     */
    private void showListData(final String match) {


        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mItems.clear();
                adapter.notifyDataSetChanged();

                for (ParseObject objUser : SpeakOnContacts.myContacts.values()) {

                    if (!SpeakOnContacts.contactsBlocked.keySet().contains(objUser.getObjectId())) {

                        if (objUser.getParseFile("thumbnail") != null && objUser.getParseFile("picture") != null && objUser.getParseFile("thumbnail").getUrl().length() > 0) {

                            if (objUser.getString("fullname").toLowerCase().startsWith(match) && !SpeakonConstants.addedGroup.contains(objUser.getObjectId())) {
                                mItems.add(new ListViewItem(objUser.getObjectId(), objUser.getParseFile("thumbnail").getUrl(),
                                        objUser.getString("fullname"), objUser.getString("username"), objUser.getParseFile("picture").getUrl()));
                            }
                        } else {
                            if (objUser.getString("fullname").toLowerCase().startsWith(match) && !SpeakonConstants.addedGroup.contains(objUser.getObjectId())) {
                                mItems.add(new ListViewItem(objUser.getObjectId(), null,
                                        objUser.getString("fullname"), objUser.getString("username"), null));
                            }

                        }
                        // Sorting runs after each contact that passes the blocked check rather
                        // than once at the end; the final order is still alphabetical by title.
                        sortItems();
                    }
                }

                adapter.notifyDataSetChanged();

                // An empty result hides the popup, and onTextChanged then skips showing it.
                if (mItems.size() == 0) {
                    popupWindowContacts.dismiss();
                }
            }
        });
    }

    /**
     * Moves the tapped suggestion into the added list and addedGroup. Clearing the text fires
     * onTextChanged with empty text, which dismisses the popup as well.
     */
    public AdapterView.OnItemClickListener selectClicked = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            ListViewItem item = mItems.get(position);
            mItemsAdded.add(item);
            SpeakonConstants.addedGroup.add(item.userId);

            sortItemsAdded();

            buttonShowDropDown.setText("");

            popupWindowContacts.dismiss();

        }
    };


    private void sortItems() {
        Collections.sort(mItems, new Comparator<ListViewItem>() {
            @Override
            public int compare(ListViewItem lhs, ListViewItem rhs) {
                // alphabetic order (by title)
                return lhs.title.compareTo(rhs.title);
            }
        });

        adapter.notifyDataSetChanged();
    }

    /**
     * Seeds the added list with every blocked contact and puts each id in addedGroup, so that at
     * the start addedGroup matches the blocked set; lockedOrUnlocked depends on this to find which
     * users changed.
     */
    private void showBlockedData() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mItemsAdded.clear();
                addedAdapter.notifyDataSetChanged();

                for (ParseObject objUser : SpeakOnContacts.contactsBlocked.values()) {

                    if (objUser.getParseFile("thumbnail") != null && objUser.getParseFile("picture") != null && objUser.getParseFile("thumbnail").getUrl().length() > 0) {

                        if (!SpeakonConstants.addedGroup.contains(objUser.getObjectId())) {
                            SpeakonConstants.addedGroup.add(objUser.getObjectId());
                        }

                        mItemsAdded.add(new ListViewItem(objUser.getObjectId(), objUser.getParseFile("thumbnail").getUrl(),
                                objUser.getString("fullname"), objUser.getString("username"), objUser.getParseFile("picture").getUrl()));

                    } else {
                        if (!SpeakonConstants.addedGroup.contains(objUser.getObjectId())) {
                            SpeakonConstants.addedGroup.add(objUser.getObjectId());
                        }
                        mItemsAdded.add(new ListViewItem(objUser.getObjectId(), null,
                                objUser.getString("fullname"), objUser.getString("username"), null));

                    }
                    sortItemsAdded();
                }
            }
        });
    }

    private void sortItemsAdded() {
        Collections.sort(mItemsAdded, new Comparator<ListViewItem>() {
            @Override
            public int compare(ListViewItem lhs, ListViewItem rhs) {
                // alphabetic order (by title)
                return lhs.title.compareTo(rhs.title);
            }
        });

        addedAdapter.notifyDataSetChanged();
    }

    /**
     * Taps on rows of the added list are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
}
