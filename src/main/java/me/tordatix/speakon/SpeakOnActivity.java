package me.tordatix.speakon;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import me.tordatix.speakon.fragments.ChatsFragment;
import me.tordatix.speakon.fragments.ContactsFragment;
import me.tordatix.speakon.fragments.SettingsFragment;
import me.tordatix.speakon.structures.Recent;
import me.tordatix.speakon.structures.SpeakOnContacts;
import me.tordatix.speakon.utils.SpeakonConstants;

/**
 * Main screen: the chats, contacts and settings tabs, and the entry points that open or create a
 * conversation.
 */
public class SpeakOnActivity extends AppCompatActivity implements ChatsFragment.OnFragmentInteractionListener, ContactsFragment.OnFragmentInteractionListener, SettingsFragment.OnFragmentInteractionListener {

    static final int PICK_GROUP_PHOTO = 21;
    static final int READ_CONTACTS_REQUEST = 22;
    static final int PIN_TO_OPEN = 47;

    public FragmentPagerAdapter adapter;
    /** The contact or group being opened: {id, name}. */
    public String[] currentUserId;
    public String groupIdFound;
    public ChatsFragment chatsFragment;
    ContactsFragment contactsFragment;

    SharedPreferences sharedPreferences;
    Firebase myFirebaseRef;
    /** A protected conversation waits here for the PIN. */
    Intent conversationIntent;
    String photoPath;
    ImageView groupPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speak_on);
        SpeakonConstants.speakOnActivity = this;

        sharedPreferences = getSharedPreferences(getString(R.string.SPEAKON_PREFERENCES), MODE_PRIVATE);
        myFirebaseRef = new Firebase("https://chatapp-db.example/Recent");

        final String[] titles = {getString(R.string.speak_on_chats), getString(R.string.speak_on_contacts), getString(R.string.speak_on_settings)};
        adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0)
                    return ChatsFragment.newInstance();
                if (position == 1)
                    return ContactsFragment.newInstance();
                return SettingsFragment.newInstance();
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        };
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // All three tabs stay alive: ContactsFragment calls chatsFragment after each sync.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);

        // No auto refresh: ChatsFragment notifies the adapter on every badge change, and a refresh
        // would rebuild the tabs without the badge.
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager, false);
        tabLayout.getTabAt(0).setCustomView(R.layout.speak_on_tab_chats);
        SpeakonConstants.counterChats = (TextView) tabLayout.getTabAt(0).getCustomView().findViewById(R.id.counter_chats);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof ChatsFragment)
            chatsFragment = (ChatsFragment) fragment;
        if (fragment instanceof ContactsFragment)
            contactsFragment = (ContactsFragment) fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        SpeakonConstants.speakOnActivity = this;
    }

    @Override
    public void onDestroy() {
        SpeakonConstants.speakOnActivity = null;
        super.onDestroy();
    }

    /** The search action filters the chats and contacts tabs by the typed word. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_speak_on, menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                chatsFragment.showListData(newText.toLowerCase());
                contactsFragment.showListData(newText.toLowerCase());
                return true;
            }
        });
        return true;
    }

    @Override
    public void onFragmentInteraction(int action) {
        if (action == 5) {
            syncContacts(sharedPreferences.getBoolean(getString(R.string.READ_CONTACTS_PERMISSION), false));
            chatsFragment.showListData("");
        }
    }

    /**
     * The address-book read and its saves block, so they run on their own thread, as the
     * contacts tab's pull to refresh does.
     */
    private void syncContacts(final boolean readContactsPermission) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SpeakOnContacts.loadContacts(contactsFragment, SpeakOnActivity.this, readContactsPermission, 0);
            }
        }).start();
    }

    @Override
    public void showBigPic(String picture) {
        ImageView imageView = new ImageView(this);
        Glide.with(this).load(picture).into(imageView);
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Wrapped, so that Glide sizes the picture to the screen instead of waiting for a measured view
        dialog.setContentView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.show();
    }

    public void mostrarDialog(String type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (type.equals("addChat")) {
            CharSequence[] options = {getString(R.string.start_conversation), getString(R.string.speak_on_new_group)};
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0)
                        chooseContact();
                    else
                        newGroup();
                }
            });
        } else if (type.equals("addContact")) {
            builder.setTitle(getString(R.string.speak_on_contacts));
            builder.setMessage(getString(R.string.speak_on_contacts_permission));
            builder.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(SpeakOnActivity.this, new String[]{android.Manifest.permission.READ_CONTACTS}, READ_CONTACTS_REQUEST);
                }
            });
            builder.setNegativeButton(getString(R.string.dialog_no), null);
        }
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == READ_CONTACTS_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sharedPreferences.edit().putBoolean(getString(R.string.READ_CONTACTS_PERMISSION), true).apply();
            syncContacts(true);
        }
    }

    private void chooseContact() {
        final List<ParseUser> contacts = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (ParseUser user : SpeakOnContacts.myContacts.values()) {
            if (!SpeakOnContacts.contactsBlocked.containsKey(user.getObjectId())) {
                contacts.add(user);
                names.add(user.getString("fullname"));
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.start_conversation));
        builder.setItems(names.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ParseUser user = contacts.get(which);
                currentUserId = new String[]{user.getObjectId(), user.getUsername()};
                checkIfConversationExist(user.getObjectId());
            }
        });
        builder.show();
    }

    /**
     * Asks the group name and an optional photo, then AddContactsActivity picks the members.
     */
    private void newGroup() {
        photoPath = null;
        View dialogView = getLayoutInflater().inflate(R.layout.speak_on_new_group, null);
        final EditText groupName = (EditText) dialogView.findViewById(R.id.speak_on_group_name);
        groupPhoto = (ImageView) dialogView.findViewById(R.id.speak_on_group_photo);
        groupPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK);
                galleryIntent.setType("image/*");
                startActivityForResult(galleryIntent, PICK_GROUP_PHOTO);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.speak_on_new_group));
        builder.setView(dialogView);
        builder.setPositiveButton(getString(R.string.speak_on_next), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = groupName.getText().toString().trim();
                if (name.length() > 0) {
                    Intent addContacts = new Intent(SpeakOnActivity.this, AddContactsActivity.class);
                    addContacts.putExtra("group_name", name);
                    if (photoPath != null)
                        addContacts.putExtra("photo_path", photoPath);
                    startActivity(addContacts);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.btn_cancel), null);
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_GROUP_PHOTO && resultCode == RESULT_OK && data != null) {
            photoPath = getRealPathFromURI(data.getData());
            Glide.with(this).load(photoPath).into(groupPhoto);
        }
        if (requestCode == PIN_TO_OPEN && resultCode == RESULT_OK) {
            startActivity(conversationIntent);
        }
    }

    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(this, contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String result = cursor.getString(column_index);
        cursor.close();
        return result;
    }

    /**
     * One-to-one conversation with a contact. Its groupId is the existing chat's, or else the two
     * objectIds in order, which both sides compute alike.
     */
    public void checkIfConversationExist(String userId) {
        String myId = ParseUser.getCurrentUser().getObjectId();
        if (SpeakonConstants.chatBoxes.containsKey(userId))
            groupIdFound = SpeakonConstants.chatBoxes.get(userId).getGroupId();
        else
            groupIdFound = myId.compareTo(userId) < 0 ? myId + userId : userId + myId;
        checkIfRecentExist(0);
    }

    /**
     * Opens the one-to-one conversation currentUserId / groupIdFound, first writing whichever of
     * the two Recent rows is missing (never made, or deleted by its owner).
     */
    public void checkIfRecentExist(int from) {
        final String myId = ParseUser.getCurrentUser().getObjectId();
        final String userId = currentUserId[0];
        final String userName = SpeakOnContacts.myContacts.containsKey(userId) ? SpeakOnContacts.myContacts.get(userId).getString("fullname") : currentUserId[1];
        final String groupId = groupIdFound;
        myFirebaseRef.orderByChild("groupId").equalTo(groupId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Recent mine = null;
                Recent theirs = null;
                for (DataSnapshot child : snapshot.getChildren()) {
                    Recent recent = child.getValue(Recent.class);
                    if (recent.getUserId().equals(myId))
                        mine = recent;
                    else if (recent.getUserId().equals(userId))
                        theirs = recent;
                }
                if (mine == null || theirs == null) {
                    String[] members = {myId, userId};
                    if (mine == null)
                        mine = newRecent(userName, userId, myId, members, groupId);
                    if (theirs == null)
                        theirs = newRecent(ParseUser.getCurrentUser().getString("fullname"), myId, userId, members, groupId);
                    // A row left by a deletion lost the deleter from its members
                    myFirebaseRef.child(mine.getRecentId()).child("members").setValue(members);
                    myFirebaseRef.child(theirs.getRecentId()).child("members").setValue(members);
                }
                Intent intent = new Intent(SpeakOnActivity.this, ConversationActivity.class);
                intent.putExtra("profileId", userId);
                intent.putExtra("userRecent", theirs.getRecentId());
                openConversation(intent, mine);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }

    private Recent newRecent(String description, String profileId, String userId, String[] members, String groupId) {
        Firebase newPostRef = myFirebaseRef.push();
        String now = String.valueOf(System.currentTimeMillis());
        Recent recent = new Recent(0, now, now, description, ParseUser.getCurrentUser().getObjectId(), members, profileId, newPostRef.getKey(), userId, groupId, 1, 0);
        newPostRef.setValue(recent);
        return recent;
    }

    /**
     * Opens the group groupIdFound; every other member's Recent gets the new messages.
     */
    public void openGroup() {
        final String myId = ParseUser.getCurrentUser().getObjectId();
        myFirebaseRef.orderByChild("groupId").equalTo(groupIdFound).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Recent mine = null;
                ArrayList<String> groupRecents = new ArrayList<>();
                for (DataSnapshot child : snapshot.getChildren()) {
                    Recent recent = child.getValue(Recent.class);
                    if (recent.getUserId().equals(myId))
                        mine = recent;
                    else
                        groupRecents.add(recent.getRecentId());
                }
                if (mine != null) {
                    Intent intent = new Intent(SpeakOnActivity.this, ConversationActivity.class);
                    intent.putStringArrayListExtra("groupRecents", groupRecents);
                    openConversation(intent, mine);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }

    /**
     * Adds the extras of my Recent and opens the conversation, behind the PIN when it is
     * protected.
     */
    private void openConversation(Intent intent, Recent mine) {
        intent.putExtra("groupId", mine.getGroupId());
        intent.putExtra("description", mine.getDescription());
        intent.putExtra("createTime", mine.getCreatedAt());
        intent.putExtra("myRecent", mine.getRecentId());
        if (mine.getIsProtected() == 1) {
            conversationIntent = intent;
            startActivityForResult(new Intent(this, PinToOpenActivity.class), PIN_TO_OPEN);
        } else {
            startActivity(intent);
        }
    }
}
