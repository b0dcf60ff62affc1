/*
 * Shows a group's picture, name and member list, and lets the current user add members or remove
 * others. onCreate binds the views, opens Firebase references to the Recent and Message nodes, and
 * takes the group from the SpeakOnContacts.groupsMember cache by the groupId extra. showGroupInfo
 * builds mItemsAdded from the group's members list, resolving each id through the current user,
 * the myContacts cache, a locally pinned Unknown record or a server query; each path ends in
 * sortItemsAdded, which redraws the rows. Adding runs through SearchableActivity and
 * onActivityResult, and removing runs through removeMember. Both save the Parse group first and
 * only then rewrite the group's Recent entries in Firebase, with the loader dialog covering the
 * wait.
 */
package me.tordatix.speakon;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.pnikosis.materialishprogress.ProgressWheel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.tordatix.speakon.structures.ListViewItem;
import me.tordatix.speakon.structures.Recent;
import me.tordatix.speakon.structures.SpeakOnContacts;
import me.tordatix.speakon.utils.HeaderView;
import me.tordatix.speakon.utils.SpeakonConstants;

/**
 * Also receives app bar offset changes so the small toolbar header can follow the collapse state.
 */
public class InfoGroup extends AppCompatActivity implements AppBarLayout.OnOffsetChangedListener {


    /**
     * Filled by ButterKnife.bind in onCreate; every one is null until that call runs.
     */
    @Bind(R.id.app_bar)
    AppBarLayout appBarLayout;
    @Bind(R.id.collapsing_toolbar)
    CollapsingToolbarLayout collapsingToolbarLayout;
    @Bind(R.id.tool_bar)
    Toolbar toolbar;
    @Bind(R.id.toolbar_header_view)
    HeaderView toolbarHeaderView;
    @Bind(R.id.float_header_view)
    HeaderView floatHeaderView;
    @Bind(R.id.profile_image)
    ImageView picProfile;
    @Bind(R.id.null_picture)
    TextView nullPicture;
    @Bind(R.id.list_added)
    LinearLayout listAdded;
    @Bind(R.id.add_members)
    TextView addNewMember;


    /**
     * True while toolbarHeaderView is hidden. It starts false, so the first offset event below
     * full collapse hides the header.
     */
    private boolean isHideToolbarView = false;

    /**
     * The group taken from the groupsMember cache. The add and remove paths change and save its
     * "members" list.
     */
    ParseObject groupInfo;

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor sharedPreferencesEdit;

    LayoutInflater inflater;

    String groupId;

    Firebase myFirebaseRef;
    /**
     * queryRef3 holds the latest lookup of this group's Recent entries and is reassigned by both
     * the add and the remove paths.
     */
    Query queryRef1, queryRef2, queryRef3, queryRef4;
    Firebase myRefMessages;

    private Dialog loaderDialog;
    private ProgressWheel progressLoader;

    /**
     * Member rows in display order. They are rebuilt by showGroupInfo, appended by async lookups
     * and onActivityResult, and sorted by title before each redraw.
     */
    private List<ListViewItem> mItemsAdded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_group);

        // Must come after setContentView, because binding finds views in the inflated layout, and
        // the toolbar calls below depend on it.
        ButterKnife.bind(this);

        sharedPreferences = getSharedPreferences(getString(R.string.SPEAKON_PREFERENCES), Context.MODE_PRIVATE);
        sharedPreferencesEdit = sharedPreferences.edit();

        setSupportActionBar(toolbar);
        // Enables the up arrow that onOptionsItemSelected handles by finishing the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mItemsAdded = new ArrayList<>();

        inflater = LayoutInflater.from(InfoGroup.this);

        // keepSynced keeps this node mirrored in the local cache, so the groupId lookups in the
        // add and remove paths have data close at hand.
        myFirebaseRef = new Firebase("https://chatapp-db.example/Recent");
        myFirebaseRef.keepSynced(true);

        myRefMessages = new Firebase("https://chatapp-db.example/Message");
        myRefMessages.keepSynced(true);

        // A single-space title keeps the collapsing layout from drawing its own title; the group
        // name is shown by the two HeaderView instances instead.
        collapsingToolbarLayout.setTitle(" ");
        appBarLayout.addOnOffsetChangedListener(this);

        //Obtenemos datos del intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Log.e("datos", "" + SpeakOnContacts.groupsMember.size());
            groupId = extras.getString("groupId");
            // The group is shown only if it is already in the cache under the given id.
            if (SpeakOnContacts.groupsMember.containsKey(groupId)) {
                groupInfo = SpeakOnContacts.groupsMember.get(groupId);
                showGroupInfo(groupInfo);
            }
        }

        addNewMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loader appears before the picker opens and is hidden from onActivityResult
                // once the picker returns.
                showCustomDialog();
                String queryData = getString(R.string.speakon_title_contacts);

                Intent i = new Intent(InfoGroup.this, SearchableActivity.class);
                i.setAction(Intent.ACTION_SEARCH);
                // Starts SearchableActivity as a search whose query is the contacts title; request
                // code 34 routes its result back to onActivityResult.
                i.putExtra(SearchManager.QUERY, queryData);
                i.putExtra(SearchManager.ACTION_KEY, 0);
                startActivityForResult(i, 34);
            }
        });
    }


    //Mostrar informacion
    private void showGroupInfo(ParseObject groupInfo) {

        // Both lists are rebuilt from scratch on each call, because this runs again after every
        // add and remove.
        SpeakonConstants.addedGroup.clear();
        mItemsAdded.clear();

        //Configuramos foto de grupo
        if (groupInfo.getParseFile("picture") != null) {
            picProfile.setVisibility(View.VISIBLE);
            nullPicture.setVisibility(View.GONE);
            Glide.with(InfoGroup.this).load(groupInfo.getParseFile("picture").getUrl()).into(picProfile);
        } else {
            // Initials are the first letters of the first two words. For example, "study group
            // notes" gives "SG" and "chat" gives "C". The trimmed-length check keeps a blank name
            // away from substring.
            if (groupInfo.getString("name").trim().length() > 0) {
                String[] nombre = groupInfo.getString("name").trim().split("\\s+");
                nullPicture.setVisibility(View.VISIBLE);
                picProfile.setVisibility(View.INVISIBLE);
                if (nombre.length >= 2) {
                    nullPicture.setText((nombre[0].substring(0, 1) + nombre[1].substring(0, 1)).toUpperCase());
                } else {
                    nullPicture.setText((nombre[0].substring(0, 1)).toUpperCase());
                }

            } else {
                nullPicture.setText("- - -");
            }
        }

        //Configuramos nombre
        toolbarHeaderView.bindTo(groupInfo.getString("name"), "");
        floatHeaderView.bindTo(groupInfo.getString("name"), "");

        //Obtemos el Id de usuario actual
        String myUserId = ParseUser.getCurrentUser().getObjectId();
        //Obtenemos los usuarios miembros del grupo
        List<String> usersIds = groupInfo.getList("members");
        //Recorremos a los miembros
        for (String usersId : usersIds) {
            //Verificamos si es el usuario actual
            if (usersId.equals(myUserId)) {
                ParseUser user = ParseUser.getCurrentUser();
                //verificamos si el usuario tiene foto
                if ((user.getParseFile("thumbnail") != null) && user.getParseFile("picture") != null
                        && user.getParseFile("thumbnail").getUrl().length() > 0) {
                    mItemsAdded.add(
                            new ListViewItem(
                                    user.getObjectId(),
                                    user.getParseFile("thumbnail").getUrl(),
                                    user.getString("fullname"),
                                    user.getString("username"),
                                    user.getParseFile("picture").getUrl()
                            )
                    );

                } else {
                    mItemsAdded.add(
                            new ListViewItem(
                                    user.getObjectId(),
                                    null,
                                    user.getString("fullname"),
                                    user.getString("username"),
                                    null
                            )
                    );
                }

            } else {
                // Every member other than the current user goes into the shared addedGroup list;
                // the contains check keeps each id in it only once.
                if (!SpeakonConstants.addedGroup.contains(usersId))
                    SpeakonConstants.addedGroup.add(usersId);

                //verificamos si el usuario esta en la lista de usuarios filtrada
                if (SpeakOnContacts.myContacts.containsKey(usersId)) {
                    ParseUser user = SpeakOnContacts.myContacts.get(usersId);
                    //verificamos si el usuario tiene foto
                    if ((user.getParseFile("thumbnail") != null) && user.getParseFile("picture") != null
                            && user.getParseFile("thumbnail").getUrl().length() > 0) {
                        mItemsAdded.add(
                                new ListViewItem(
                                        user.getObjectId(),
                                        user.getParseFile("thumbnail").getUrl(),
                                        user.getString("fullname"),
                                        user.getString("username"),
                                        user.getParseFile("picture").getUrl()
                                )
                        );

                    } else {
                        mItemsAdded.add(
                                new ListViewItem(
                                        user.getObjectId(),
                                        null,
                                        user.getString("fullname"),
                                        user.getString("username"),
                                        null
                                )
                        );
                    }
                } else {
                    // This lookup is asynchronous. It first tries an Unknown record pinned in the
                    // local datastore, and its row arrives only after the loop and the final sort,
                    // so the callback sorts and redraws again.
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("Unknown");
                    query.fromLocalDatastore();
                    query.getInBackground(usersId, new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            if (e == null) {
                                Log.e("Usuario Encontrado", object.getParseUser("user").getString("fullname") + " : " + object.getObjectId());
                                mItemsAdded.add(
                                        new ListViewItem(
                                                object.getObjectId(),
                                                null,
                                                object.getParseUser("user").getString("fullname"),
                                                object.getParseUser("user").getUsername(),
                                                null
                                        )
                                );
                                sortItemsAdded();
                            } else {
                                // When the local lookup fails, the user is fetched from the server
                                // by objectId.
                                ParseQuery<ParseUser> query = ParseUser.getQuery();
                                query.whereEqualTo("objectId", usersId);
                                query.findInBackground(new FindCallback<ParseUser>() {
                                    @Override
                                    public void done(List<ParseUser> objects, ParseException e) {
                                        if (e == null) {
                                            Log.e("Usuario Encontrado", "" + objects.size());
                                            if (objects.size() > 0) {
                                                ParseUser user = objects.get(0);

                                                // Pins the found user as an Unknown record with the
                                                // same objectId, so the next load finds it in the
                                                // local datastore without a server query.
                                                ParseObject unknowUser = new ParseObject("Unknown");
                                                unknowUser.setObjectId(user.getObjectId());
                                                unknowUser.put("user", user);
                                                unknowUser.pinInBackground();

                                                mItemsAdded.add(
                                                        new ListViewItem(
                                                                user.getObjectId(),
                                                                null,
                                                                user.getString("fullname"),
                                                                user.getString("username"),
                                                                null
                                                        )
                                                );

                                                sortItemsAdded();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
        // Draws the rows resolved synchronously; rows from pending lookups trigger their own
        // redraw when they arrive.
        sortItemsAdded();
    }

    //Lista de miembros del grupo
    private void addedContactView() {

        // Clears the previous rows first, because this runs after every sort and would otherwise
        // stack copies of the list.
        listAdded.removeAllViews();

        for (final ListViewItem user : mItemsAdded) {
            View convertView = inflater.inflate(R.layout.list_contact_added, null);

            CircleImageView ivIcon = (CircleImageView) convertView.findViewById(R.id.ivIcon);
            TextView nullPicture = (TextView) convertView.findViewById(R.id.null_picture);
            TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            TextView tvDescription = (TextView) convertView.findViewById(R.id.tvDescription);
            LinearLayout divider = (LinearLayout) convertView.findViewById(R.id.divider_contact);
            ImageView deleteContact = (ImageView) convertView.findViewById(R.id.delete_contact);
            LinearLayout contentData = (LinearLayout) convertView.findViewById(R.id.content_data);
            ImageView inviteContact = (ImageView) convertView.findViewById(R.id.invite_contact);

            // icon holds the thumbnail URL; null means no photo, so the row shows initials
            // instead.
            if (user.icon != null) {
                ivIcon.setVisibility(View.VISIBLE);
                nullPicture.setVisibility(View.GONE);
                Glide.with(InfoGroup.this).load(user.icon).into(ivIcon);
            } else {
                if (user.title.trim().length() > 0) {
                    String[] nombre = user.title.trim().split("\\s+");
                    nullPicture.setVisibility(View.VISIBLE);
                    ivIcon.setVisibility(View.INVISIBLE);
                    if (nombre.length >= 2) {
                        nullPicture.setText((nombre[0].substring(0, 1) + nombre[1].substring(0, 1)).toUpperCase());
                    } else {
                        nullPicture.setText((nombre[0].substring(0, 1)).toUpperCase());
                    }

                } else if (user.description.trim().length() > 0) {
                    String[] nombre = user.description.trim().split("\\s+");
                    nullPicture.setVisibility(View.VISIBLE);
                    ivIcon.setVisibility(View.INVISIBLE);
                    if (nombre.length >= 2) {
                        nullPicture.setText((nombre[0].substring(0, 1) + nombre[1].substring(0, 1)).toUpperCase());
                    } else {
                        nullPicture.setText((nombre[0].substring(0, 1)).toUpperCase());
                    }

                } else {
                    nullPicture.setText("- - -");
                }
            }

            // The current user's row shows the "you" label and no delete button, so removeMember
            // can only be reached for other members.
            if (user.userId.equals(ParseUser.getCurrentUser().getObjectId())) {
                tvTitle.setText(getString(R.string.member_you));
                deleteContact.setVisibility(View.GONE);
            } else {
                tvTitle.setText(user.title);
                deleteContact.setVisibility(View.VISIBLE);
            }

            deleteContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The loader stays up until one of removeMember's callbacks hides it.
                    showCustomDialog();
                    removeMember(user.userId);
                }
            });


            tvDescription.setText(user.description);
            listAdded.addView(convertView);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // For example, with a total scroll range of 200, an offset of -200 gives 1.0 (fully
        // collapsed) and -150 gives 0.75. The flag makes each visibility change happen once per
        // crossing rather than on every offset event.
        int maxScroll = appBarLayout.getTotalScrollRange();
        float percentage = (float) Math.abs(offset) / (float) maxScroll;
        if (percentage == 1f && isHideToolbarView) {
            toolbarHeaderView.setVisibility(View.VISIBLE);
            isHideToolbarView = !isHideToolbarView;

        } else if (percentage < 1f && !isHideToolbarView) {
            toolbarHeaderView.setVisibility(View.GONE);
            isHideToolbarView = !isHideToolbarView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set each time the screen resumes; onDestroy clears it together with addedGroup.
        SpeakonConstants.activeAddedgroup = true;
    }

    @Override
    public void onDestroy() {
        // Dismissed while the window is still attached, so a save finishing later finds it closed.
        hideCustomDialog();
        // addedGroup is static state filled from this screen's members, so it is emptied when the
        // screen goes away.
        SpeakonConstants.addedGroup.clear();
        SpeakonConstants.activeAddedgroup = false;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check which request we're responding to
        if (requestCode == 34) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                // The chosen user's id comes back in the RESULTADO extra.
                final String userId = data.getStringExtra("RESULTADO");
                data.getStringExtra("RESULTADO1");

                final Calendar calendar = Calendar.getInstance();

                // Appends the new id to the group's members list and puts the list back. The
                // Firebase updates run only after the Parse save succeeds, and any failure just
                // hides the loader.
                final List<String> miembros = groupInfo.getList("members");
                miembros.add(userId);

                groupInfo.put("members", miembros);
                groupInfo.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {

                            // Finds every Recent entry for this group by its groupId.
                            queryRef3 = myFirebaseRef.orderByChild("groupId").equalTo(groupId);
                            queryRef3.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot snapshot) {
                                    if (snapshot.getValue() != null) {

                                        //Actualizamos datos de recents
                                        for (DataSnapshot singleSnapshot : snapshot.getChildren()) {
                                            Recent recent = singleSnapshot.getValue(Recent.class);
                                            // Each existing entry gets the full new members array,
                                            // so every member's entry now lists the added user.
                                            myFirebaseRef.child(recent.getRecentId()).child("members").setValue(miembros.toArray(new String[0]));
                                        }

                                        // Then pushes a new Recent entry for the added user,
                                        // carrying the group name, the updated members, the group
                                        // id, the new push key and the added user's id.
                                        Firebase newPostRef = myFirebaseRef.push();
                                        Recent createRecent = new Recent(
                                                0,
                                                "" + calendar.getTimeInMillis(),
                                                "" + calendar.getTimeInMillis(),
                                                groupInfo.getString("name"),
                                                ParseUser.getCurrentUser().getObjectId(),
                                                miembros.toArray(new String[0]),
                                                groupInfo.getObjectId(),
                                                newPostRef.getKey(),
                                                userId,
                                                groupInfo.getObjectId(),
                                                0,
                                                0
                                        );
                                        newPostRef.setValue(createRecent);

                                        if (!SpeakonConstants.addedGroup.contains(userId))
                                            SpeakonConstants.addedGroup.add(userId);

                                        //verificamos si el usuario esta en la lista de usuarios filtrada
                                        if (SpeakOnContacts.myContacts.containsKey(userId)) {
                                            ParseUser user = SpeakOnContacts.myContacts.get(userId);
                                            //verificamos si el usuario tiene foto
                                            if ((user.getParseFile("thumbnail") != null) && user.getParseFile("picture") != null
                                                    && user.getParseFile("thumbnail").getUrl().length() > 0) {
                                                mItemsAdded.add(
                                                        new ListViewItem(
                                                                user.getObjectId(),
                                                                user.getParseFile("thumbnail").getUrl(),
                                                                user.getString("fullname"),
                                                                user.getString("username"),
                                                                user.getParseFile("picture").getUrl()
                                                        )
                                                );
                                            } else {
                                                mItemsAdded.add(
                                                        new ListViewItem(
                                                                user.getObjectId(),
                                                                null,
                                                                user.getString("fullname"),
                                                                user.getString("username"),
                                                                null
                                                        )
                                                );
                                            }

                                            hideCustomDialog();
                                            showGroupInfo(groupInfo);
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(FirebaseError firebaseError) {
                                    hideCustomDialog();
                                }
                            });
                        } else {
                            hideCustomDialog();
                        }
                    }
                });
            } else {
                hideCustomDialog();
            }
        }
    }

    /**
     * Removes one member by reading the group's Recent entries first, then saving the shortened
     * members list to Parse. After the save succeeds, it deletes the removed member's entry and
     * rewrites the members array on the rest.
     */
    private void removeMember(final String miembro) {

        queryRef3 = myFirebaseRef.orderByChild("groupId").equalTo(groupId);
        queryRef3.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot snapshot) {
                if (snapshot.getValue() != null) {

                    Log.e("Recents totales", "" + snapshot.getChildrenCount());


                    // Quitar integrante y actualizar parse
                    final List<String> miembrosActuales = groupInfo.getList("members");
                    // remove(Object) drops the first matching id; an id that is not present leaves
                    // the list unchanged.
                    miembrosActuales.remove(miembro);

                    groupInfo.put("members", miembrosActuales);
                    groupInfo.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {

                            if (e == null) {

                                // The id leaves addedGroup only after the Parse save succeeds, so
                                // a failed save keeps the shared list in step with the group.
                                if (SpeakonConstants.addedGroup.contains(miembro))
                                    SpeakonConstants.addedGroup.remove(miembro);

                                //Actualizamos datos de recents
                                for (DataSnapshot singleSnapshot : snapshot.getChildren()) {
                                    Recent recent = singleSnapshot.getValue(Recent.class);

                                    // An entry whose userId is the removed member belongs to that
                                    // member and is deleted; every other entry gets the shortened
                                    // members array.
                                    if (recent.getUserId().equals(miembro)) {
                                        myFirebaseRef.child(recent.getRecentId()).removeValue();
                                    } else {
                                        myFirebaseRef.child(recent.getRecentId()).child("members").setValue(miembrosActuales.toArray(new String[0]));
                                    }
                                }
                                // The count comes from the snapshot read before the save, so it
                                // still includes the entry deleted just above.
                                if (snapshot.getChildrenCount() == 1) {
                                    myRefMessages.child(groupId).removeValue();
                                } //Si solo habia un recent se borran los mensajes del grupo

                                hideCustomDialog();
                                // Redraws from the saved group, so the removed member's row
                                // disappears.
                                showGroupInfo(groupInfo);
                            } else {
                                hideCustomDialog();
                            }
                        }
                    });
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                hideCustomDialog();
            }
        });
    }


    /**
     * Sorts by title with String.compareTo, which is case-sensitive, so uppercase titles come
     * before lowercase ones. The method is synchronized on the activity, so sorts and redraws
     * started from different callbacks do not overlap.
     */
    private synchronized void sortItemsAdded() {

        Collections.sort(mItemsAdded, new Comparator<ListViewItem>() {
            @Override
            public int compare(ListViewItem lhs, ListViewItem rhs) {
                return lhs.title.compareTo(rhs.title);
            }
        });
        addedContactView();
    }

    //Mostrar Dialog de carga
    public void showCustomDialog() {

        // The dialog is built once, with no title, a transparent background and cancelling
        // disabled, and then reused. Later calls only show it again and restart the wheel.
        if (loaderDialog == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.dialog_loader, null);

            progressLoader = (ProgressWheel) layout.findViewById(R.id.signin_circleprogress);

            progressLoader.setBarColor(getResources().getColor(R.color.colorPrimary));
            // The bar width is 7 dp converted to pixels for the screen's density.
            progressLoader.setBarWidth((int) SpeakonConstants.pxFromDp(this, 7));
            progressLoader.spin();

            loaderDialog = new Dialog(this);
            loaderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            loaderDialog.setContentView(layout);
            loaderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            loaderDialog.setCancelable(false);
            loaderDialog.show();
        } else {
            loaderDialog.show();
            progressLoader.spin();
        }
    }

    //Quitar loader
    public void hideCustomDialog() {
        // Does nothing if the dialog was never built, so callbacks can call it without checking
        // first.
        if (loaderDialog != null) {
            loaderDialog.dismiss();
            progressLoader.stopSpinning();
        }
    }
}
