/*
 * Lets the user pick members for a new group and then creates that group. Typing in the search
 * field filters the contact map into a popup list. Picking an entry moves it into the added list
 * and puts its object id in the static set SpeakonConstants.addedGroup, which also hides it from
 * later filtering. The search icon opens another screen, and its result (request code 34) adds a
 * contact the same way. The create menu item shows a modal loader and saves a Parse "Group"
 * object, first uploading a picture and a thumbnail one after the other when a photo path came in
 * the extras. It then pushes one Recent entry per member to Firebase, sets RESULT_OK and finishes.
 */
package me.tordatix.speakon;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.firebase.client.Firebase;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.tordatix.speakon.adapters.ListViewAddedAdapter;
import me.tordatix.speakon.adapters.ListViewDemoAdapter;
import me.tordatix.speakon.structures.ListViewItem;
import me.tordatix.speakon.structures.Recent;
import me.tordatix.speakon.structures.SpeakOnContacts;
import me.tordatix.speakon.utils.SpeakonConstants;

public class AddContactsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Search field whose text changes drive the popup filtering; it is cleared after each pick
     * from the popup.
     */
    public EditText buttonShowDropDown;
    /**
     * Filled in onCreate before popupWindowContacts() runs, because the popup width is taken from
     * widthPixels.
     */
    DisplayMetrics metrics;
    //Popup view
    public PopupWindow popupWindowContacts;
    /**
     * Content view of the popup; built once in popupWindowContacts().
     */
    ListView mList;
    /**
     * Backs the popup list and is rebuilt by showListData on every non-blank text change.
     */
    private List<ListViewItem> mItems;

    //addeds
    ListView listAdded;
    /**
     * Contacts chosen so far, kept sorted by title; every add or remove here goes with the same
     * change to SpeakonConstants.addedGroup so the two stay in step.
     */
    private List<ListViewItem> mItemsAdded;

    private ListViewDemoAdapter adapter;
    private ListViewAddedAdapter addedAdapter;

    /**
     * Handles a popup pick: copies the item at position into the added list and its userId into
     * the shared set, then re-sorts. The item stays in mItems; it drops out of the popup at the
     * next filtering, because showListData skips ids already in the set.
     */
    public AdapterView.OnItemClickListener selectClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            ListViewItem user = mItems.get(position);
            mItemsAdded.add(user);
            SpeakonConstants.addedGroup.add(user.userId);
            sortItemsAdded();

            // Clearing the field fires onTextChanged with empty text, which dismisses the popup
            // through the watcher as well.
            buttonShowDropDown.setText("");
            popupWindowContacts.dismiss();
        }
    };
    ImageView searchContacts;
    private Dialog loaderDialog;
    private ProgressWheel progressLoader;
    /**
     * Firebase location under which createNewGroup pushes one Recent node per member.
     */
    Firebase ref;
    /**
     * Group name from the "group_name" extra; it stays null when no extras were passed.
     */
    String nombreGrupo;
    /**
     * Set only when a "photo_path" extra is present; createNewGroup also checks that the file
     * exists before using it.
     */
    File photoGroup;
    /**
     * JPEG bytes of the 512x512 picture, kept in a field so the nested upload callback can read
     * them.
     */
    byte[] byteArray;
    /**
     * JPEG bytes of the 200x200 thumbnail, uploaded only after the picture upload succeeds.
     */
    byte[] byteArray2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contacts);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Metrics are read before the popup is built, because popupWindowContacts() uses
        // widthPixels.
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ref = new Firebase("https://chatapp-db.example/Recent");

        // Building the popup here also creates mItems and its adapter, so both exist before the
        // first text change.
        popupWindowContacts = popupWindowContacts();

        searchContacts = (ImageView) findViewById(R.id.search_contacts);
        listAdded = (ListView) findViewById(R.id.list_added);

        mItemsAdded = new ArrayList<ListViewItem>();
        // The override of deleteContact undoes a pick: it removes the id from the shared set and
        // the row from the list, and sortItemsAdded then notifies the adapter.
        addedAdapter = new ListViewAddedAdapter(this, mItemsAdded) {

            @Override
            public void deleteContact(int position, String id) {

                // Removing the id makes the contact show up again in later popup filtering.
                SpeakonConstants.addedGroup.remove(id);
                mItemsAdded.remove(position);
                sortItemsAdded();
            }
        };
        listAdded.setAdapter(addedAdapter);
        listAdded.setOnItemClickListener(this);

        buttonShowDropDown = (EditText) findViewById(R.id.buttonShowDropDown);

        buttonShowDropDown.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Whitespace-only text counts as empty and hides the popup. Other text is
                // lowercased but not trimmed, so "ana " only matches full names that start with
                // "ana " including the space.
                if (s.toString().trim().length() > 0) {
                    // runOnUiThread inside showListData runs its work at once here, because text
                    // watchers are called on the UI thread; the list is rebuilt before the popup
                    // is anchored below the field.
                    showListData(s.toString().toLowerCase());
                    popupWindowContacts.showAsDropDown(buttonShowDropDown, 0, 0);
                } else {
                    popupWindowContacts.dismiss();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search screen gets ACTION_SEARCH with the contacts title as its query;
                // request code 34 is the one onActivityResult checks.
                String query = getString(R.string.speakon_title_contacts);
                Intent newIntent = new Intent(AddContactsActivity.this, SearchableActivity.class);
                newIntent.setAction(Intent.ACTION_SEARCH);
                newIntent.putExtra(SearchManager.QUERY, query);
                newIntent.putExtra(SearchManager.ACTION_KEY, 0);
                startActivityForResult(newIntent, 34);
                popupWindowContacts.dismiss();
            }
        });
        // With no extras, both the group name and the photo stay null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            nombreGrupo = extras.getString("group_name");
            String pathPhoto = extras.getString("photo_path");
            if (pathPhoto != null) {
                photoGroup = new File(pathPhoto);
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Set again on each resume and cleared only in onDestroy, so it stays true while the
        // activity exists after its first resume.
        SpeakonConstants.activeAddedgroup = true;
    }

    @Override
    public void onDestroy() {

        popupWindowContacts.dismiss();
        // Dismissed while the window is still attached, so a save finishing later finds it closed.
        hideCustomDialog();
        // The set is static, so clearing it here keeps picks made on this screen out of the next
        // instance.
        SpeakonConstants.addedGroup.clear();
        SpeakonConstants.activeAddedgroup = false;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_group, menu);

        // mutate() gives each icon its own state before tinting, so the color filter does not
        // reach other drawables loaded from the same resource.
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                drawable.mutate();
                drawable.setColorFilter(getResources().getColor(R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_create:
                // The loader is shown before the save starts and cannot be cancelled, so the
                // screen stays blocked until a callback hides it.
                showCustomDialog();
                createNewGroup();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the Group object and saves it through Parse. With a usable photo, the save is chained
     * after two file uploads; without one, it is saved directly. After a successful save, a Recent
     * is pushed to Firebase for each member, the result is set and the activity finishes. Any
     * failure hides the loader, shows the exception message and leaves the screen open.
     */
    private void createNewGroup() {
        final ParseObject saveGroup = new ParseObject("Group");
        saveGroup.put("name", nombreGrupo);
        saveGroup.put("user", ParseUser.getCurrentUser());
        // The creator's id is added before the snapshot, so the creator is always among the
        // members.
        SpeakonConstants.addedGroup.add(ParseUser.getCurrentUser().getObjectId());
        // Array snapshot taken now; the callbacks use it even if the set changes while the saves
        // run.
        final String[] members = SpeakonConstants.addedGroup.toArray(new String[0]);
        saveGroup.put("members", new ArrayList<String>(SpeakonConstants.addedGroup));
        // Read once, so every Recent of this group carries the same two timestamps.
        final Calendar calendar = Calendar.getInstance();
        if (photoGroup != null && photoGroup.exists()) {
            Log.e("Existe Foto", "Existe Foto");
            // Asks the media scanner to index the photo file.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(photoGroup);
            mediaScanIntent.setData(contentUri);
            AddContactsActivity.this.sendBroadcast(mediaScanIntent);

            // extractThumbnail scales and center-crops the decoded photo to 512x512; a 1024x768
            // image loses its side edges and becomes square.
            Bitmap imageBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory
                            .decodeFile(photoGroup.getAbsolutePath()),
                    512, 512);

            // Scaled from the 512x512 bitmap to 200x200 without filtering.
            Bitmap imageBitmapThumb = Bitmap.createScaledBitmap(
                    imageBitmap, 200, 200, false);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            imageBitmapThumb.compress(Bitmap.CompressFormat.JPEG, 100, stream2);
            byteArray = stream.toByteArray();
            byteArray2 = stream2.toByteArray();
            Log.e("Existe Foto", "Existe Foto2");
            final ParseFile file = new ParseFile("picture.jpg", byteArray);
            // Steps run strictly in sequence: picture upload, then thumbnail upload, then the
            // group save with both files attached. Each step starts only when the one before it
            // reports no exception.
            file.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        final ParseFile file2 = new ParseFile("thumbnail.jpg", byteArray2);
                        file2.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    saveGroup.put("thumbnail", file2);
                                    saveGroup.put("picture", file);
                                    saveGroup.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                Log.e("Finaliza", "subidr fotos");
                                                // Each member gets its own Recent under a fresh push
                                                // key. The key goes into the Recent, and the group
                                                // id is passed twice.
                                                for (String member : members) {
                                                    Firebase newPostRef = ref.push();
                                                    Recent recent = new Recent(
                                                            0,
                                                            "" + calendar.getTimeInMillis(),
                                                            "" + calendar.getTimeInMillis(),
                                                            nombreGrupo, ParseUser
                                                            .getCurrentUser()
                                                            .getObjectId(),
                                                            members,
                                                            saveGroup.getObjectId(),
                                                            newPostRef.getKey(),
                                                            member, saveGroup.getObjectId(),
                                                            0, 0);
                                                    newPostRef.setValue(recent);
                                                }
                                                Log.e("Finaliza", "crear recents");
                                                hideCustomDialog();
                                                // Returns the launching intent as the result data.
                                                setResult(RESULT_OK, getIntent());
                                                finish();
                                            } else {

                                                hideCustomDialog();
                                                Toast.makeText(AddContactsActivity.this,
                                                        e.getMessage(),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                } else {

                                    hideCustomDialog();
                                    Toast.makeText(AddContactsActivity.this, e.getMessage(), Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        });

                    } else {

                        hideCustomDialog();
                        Toast.makeText(AddContactsActivity.this, e.getMessage(), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            });
        } else {
            // With no photo, the group is saved at once and the same Recent fan-out follows.
            saveGroup.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {

                    if (e == null) {
                        for (String member : members) {

                            Firebase newPostRef = ref.push();
                            Recent recent = new Recent(0, ""
                                    + calendar.getTimeInMillis(), ""
                                    + calendar.getTimeInMillis(), nombreGrupo,
                                    ParseUser.getCurrentUser().getObjectId(), members,
                                    saveGroup.getObjectId(), newPostRef.getKey(), member,
                                    saveGroup.getObjectId(), 0, 0);
                            newPostRef.setValue(recent);

                        }

                        hideCustomDialog();
                        setResult(RESULT_OK, getIntent());
                        finish();
                    } else {

                        hideCustomDialog();
                        Toast.makeText(AddContactsActivity.this, e.getMessage(), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            });
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only results from the search screen launched with request code 34; the contact
        // key comes in the "RESULTADO" extra.
        if (requestCode == 34) {
            if (resultCode == RESULT_OK) {
                String id = data.getStringExtra("RESULTADO");
                String position = data.getStringExtra("RESULTADO1");


                // Only keys found in the contact map are used, and ids already in the shared set
                // are skipped, so repeated picks add nothing.
                if (SpeakOnContacts.myContacts.containsKey(id)) {

                    ParseUser user = SpeakOnContacts.myContacts.get(id);
                    if (!SpeakonConstants.addedGroup.contains(user.getObjectId())) {
                        // Image URLs are used only when both files exist and the thumbnail URL is
                        // non-empty; otherwise the item gets null for both.
                        if (user.getParseFile("thumbnail") != null && user.getParseFile("picture") != null && user.getParseFile("thumbnail").getUrl().length() > 0) {
                            SpeakonConstants.addedGroup.add(user.getObjectId());
                            mItemsAdded.add(new ListViewItem(user.getObjectId(), user.getParseFile("thumbnail").getUrl(), user.getString("fullname"), user.getString("username"), user.getParseFile("picture").getUrl()));
                        } else {
                            SpeakonConstants.addedGroup.add(user.getObjectId());
                            mItemsAdded.add(new ListViewItem(user.getObjectId(), null, user.getString("fullname"), user.getString("username"), null));
                        }
                        sortItemsAdded();
                    }

                }


            }
        }
    }

    public PopupWindow popupWindowContacts() {

        // initialize a pop up window type
        PopupWindow popupWindow = new PopupWindow(this);

        mList = new ListView(this);
        mItems = new ArrayList<ListViewItem>();
        adapter = new ListViewDemoAdapter(this, mItems);
        mList.setAdapter(adapter);
        mList.setOnItemClickListener(selectClicked);
        // Focusable is set false again below, so the final state is non-focusable and typing keeps
        // going to the search field while the popup shows.
        popupWindow.setFocusable(true);

        // Width is the screen width minus the pixel value pxFromDp returns for 40.
        popupWindow.setWidth((int) (metrics.widthPixels - SpeakonConstants.pxFromDp(this, 40)));
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setContentView(mList);

        popupWindow.setFocusable(false);

        // INPUT_METHOD_NEEDED keeps the soft keyboard available alongside the popup.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        popupWindow.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.white_border));

        return popupWindow;
    }

    /**
     * Rebuilds the popup list from the contact map for a lowercase prefix.
     */
    private void showListData(String match) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Clearing and notifying first makes the list empty before the rebuild.
                mItems.clear();
                adapter.notifyDataSetChanged();
                for (ParseObject user : SpeakOnContacts.myContacts.values()) {
                    // Contacts whose id is a key in the blocked map are never listed.
                    if (!SpeakOnContacts.contactsBlocked.keySet().contains(user.getObjectId())) {
                        if (user.getParseFile("thumbnail") != null && user.getParseFile("picture") != null && user.getParseFile("thumbnail").getUrl().length() > 0) {
                            // Prefix match on the lowercased full name, excluding contacts already
                            // added.
                            if (user.getString("fullname").toLowerCase().startsWith(match) && !SpeakonConstants.addedGroup.contains(user.getObjectId()))
                                mItems.add(new ListViewItem(user.getObjectId(), user.getParseFile("thumbnail").getUrl(), user.getString("fullname"), user.getString("username"), user.getParseFile("picture").getUrl()));
                        } else {
                            if (user.getString("fullname").toLowerCase().startsWith(match) && !SpeakonConstants.addedGroup.contains(user.getObjectId()))
                                mItems.add(new ListViewItem(user.getObjectId(), null, user.getString("fullname"), user.getString("username"), null));
                        }
                        // sortea
                        sortItems();
                    }

                }
                adapter.notifyDataSetChanged();
                // An empty result hides the popup.
                if (mItems.size() == 0) {
                    popupWindowContacts.dismiss();
                }
            }
        });

    }


    /**
     * Clicks on the added list do nothing; rows are removed only through deleteContact.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


    }

    //Utilities
    // Sort list with this method
    private void sortItems() {
        // String.compareTo is case-sensitive, so "Zoe" sorts before "ana" because uppercase
        // letters come first.
        Collections.sort(mItems, new Comparator<ListViewItem>() {

            @Override
            public int compare(ListViewItem lhs, ListViewItem rhs) {
                return lhs.title.compareTo(rhs.title);
            }
        });
        adapter.notifyDataSetChanged();
    }

    private void sortItemsAdded() {
        // Same title order for the added list; the notify inside refreshes it after every add or
        // remove.
        Collections.sort(mItemsAdded, new Comparator<ListViewItem>() {

            @Override
            public int compare(ListViewItem lhs, ListViewItem rhs) {
                return lhs.title.compareTo(rhs.title);
            }
        });
        addedAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the loader dialog on the first call and reuses it afterwards, starting the wheel
     * spinning again each time.
     */
    public void showCustomDialog() {
        if (loaderDialog == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View convertView = inflater.inflate(R.layout.dialog_loader, null);

            progressLoader = (ProgressWheel) convertView.findViewById(R.id.signin_circleprogress);
            progressLoader.setBarColor(getResources().getColor(R.color.colorPrimary));
            progressLoader.setBarWidth((int) SpeakonConstants.pxFromDp(this, 7));
            progressLoader.spin();

            loaderDialog = new Dialog(this);
            loaderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            loaderDialog.setContentView(convertView);
            loaderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            loaderDialog.setCancelable(false);
            loaderDialog.show();
        } else {
            loaderDialog.show();
            progressLoader.spin();

        }

    }

    /**
     * Does nothing if the dialog was never built; it can be called more than once, as onDestroy
     * and the save callbacks do.
     */
    public void hideCustomDialog() {

        if (loaderDialog != null) {
            loaderDialog.dismiss();
            progressLoader.stopSpinning();
        }
    }
}
