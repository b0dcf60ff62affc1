/*
 * Shows the profile of one other user and lets the current user act on that relation: add or
 * remove the contact, report it, block or unblock it, and delete or protect the shared
 * conversation. onCreate reads a user id from the launching intent. It resolves that id from the
 * in-memory contact map or, for a non-contact, from the local Parse datastore and then the server.
 * showContactInfo then fills the views and attaches each action for that user. The actions write
 * to the Parse classes People, Report and Blocked or to a Firebase conversation node, update
 * static maps in SpeakOnContacts and SpeakonConstants, and several close the screen when done.
 */
package me.tordatix.speakon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.firebase.client.Firebase;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

import me.tordatix.speakon.structures.SpeakOnContacts;
import me.tordatix.speakon.utils.HeaderView;
import me.tordatix.speakon.utils.SpeakonConstants;

/**
 * The offset listener swaps the two header views as the app bar collapses. The
 * SpeakOnContactsInterface implementation lets the activity pass itself to
 * SpeakOnContacts.loadContacts.
 */
public class ContactProfileActivity extends AppCompatActivity implements AppBarLayout.OnOffsetChangedListener, SpeakOnContacts.SpeakOnContactsInterface {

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

    @Bind(R.id.language)
    TextView languaje;
    @Bind(R.id.eliminar_contacto)
    TextView eliminarContacto;
    @Bind(R.id.reportar_contacto)
    TextView reportarContacto;
    @Bind(R.id.borrar_conversacion)
    TextView borrarConversacion;
    @Bind(R.id.proteger_conversacion)
    TextView protegerConversacion;
    @Bind(R.id.locked_contact)
    SwitchCompat bloquearContacto;
    @Bind(R.id.locked_contact_text)
    TextView bloquearContactoText;

    /**
     * Read to check for a stored PIN before a conversation is unprotected.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor sharedPreferencesEdit;
    /**
     * True while toolbarHeaderView is hidden by onOffsetChanged. It starts false whatever
     * visibility the layout gives that view.
     */
    private boolean isHideToolbarView = false;
    /**
     * Set in onCreate when the user id is not in myContacts. showContactInfo reads it to decide
     * whether the contact button adds or deletes.
     */
    boolean unknown = false;

    /**
     * The user being shown. It is set in onCreate or its callbacks before showContactInfo runs,
     * and every action reads its object id. That is safe only because the action listeners are
     * attached after it is set.
     */
    ParseUser userContact;
    /**
     * Children of this node are keyed by a conversation's recent id, as returned by the chatBoxes
     * entries.
     */
    Firebase myFirebaseRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_profile);
        // Binding must follow setContentView, because the lookups search the inflated layout. It
        // must also come before any use of the bound fields below.
        ButterKnife.bind(this);

        // init shared preferences
        sharedPreferences = getSharedPreferences(getString(R.string.SPEAKON_PREFERENCES), Context.MODE_PRIVATE);
        sharedPreferencesEdit = sharedPreferences.edit();

        setSupportActionBar(toolbar);
        // setSupportActionBar must come first or getSupportActionBar has no bar to return. The up
        // arrow arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        myFirebaseRef = new Firebase("https://chatapp-db.example/Recent");

        // A title of one space shows no visible text, which leaves the name to the two header
        // views.
        collapsingToolbarLayout.setTitle(" ");

        appBarLayout.addOnOffsetChangedListener(this);


        // Without extras no user is loaded. showContactInfo never runs, so no action button gets a
        // listener.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String userId = extras.getString("userId");
            // A known contact is shown straight from the in-memory map, with no lookup first.
            if (SpeakOnContacts.myContacts.containsKey(userId)) {
                userContact = SpeakOnContacts.myContacts.get(userId);
                showContactInfo(userContact);
                unknown = false;
            } else {
                // This is set before the lookups begin, so that showContactInfo, called from their
                // callbacks, labels the contact button as add.
                unknown = true;
                ParseQuery<ParseObject> query = ParseQuery.getQuery("Unknown");
                // The local Unknown row carries the user's own object id, set when it is pinned
                // below. That lets getInBackground with userId find a row pinned on an earlier
                // visit.
                query.fromLocalDatastore();
                query.getInBackground(userId, new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                        if (e == null) {
                            try {

                                Log.e("get user", object.getParseUser("user").fetchIfNeeded().getObjectId());
                                Log.e("get user", object.getParseUser("user").fetchIfNeeded().getEmail());
                                Log.e("get user", object.getParseUser("user").fetchIfNeeded().getUsername());

                                // fetchIfNeeded can throw ParseException. That is caught below,
                                // and in that case nothing is shown.
                                userContact = object.fetchIfNeeded().getParseUser("user");
                                showContactInfo(userContact);
                            } catch (ParseException e1) {
                                e1.printStackTrace();
                            }

                        } else {

                            // No pinned row was found, or the local lookup failed, so the user is
                            // looked up on the server by objectId.
                            ParseQuery<ParseUser> query = ParseUser.getQuery();
                            query.whereEqualTo("objectId", userId);
                            query.findInBackground(new FindCallback<ParseUser>() {
                                @Override
                                public void done(List<ParseUser> objects, ParseException e) {
                                    if (e == null) {
                                        Log.e("Usuario Encontrado", objects.size() + "");
                                        // An empty result leaves the screen unfilled and without
                                        // action listeners.
                                        if (objects.size() > 0) {
                                            ParseUser user = objects.get(0);
                                            // saved on local datastore
                                            ParseObject unknowUser = new ParseObject("Unknown");
                                            unknowUser.setObjectId(user.getObjectId());
                                            unknowUser.put("user", user);
                                            unknowUser.pinInBackground();
                                            userContact = user;
                                            showContactInfo(userContact);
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

    /**
     * Fills the avatar, both header views and the language from user, then attaches each action
     * according to the shared maps. Any fetchIfNeeded call can block while it loads the user's
     * data. A ParseException stops the method where it occurs and leaves later views and listeners
     * unset. Object ids are read from the userContact field rather than from the parameter, so
     * callers set userContact to the same user first.
     */
    private void showContactInfo(ParseUser user) {
        try {
            if (user.fetchIfNeeded().getParseFile("picture") != null) {
                picProfile.setVisibility(View.VISIBLE);
                nullPicture.setVisibility(View.GONE);
                Glide
                        .with(this)
                        .load(user.fetchIfNeeded().getParseFile("picture").getUrl())
                        .into(picProfile);

            } else if (user.fetchIfNeeded().getString("fullname").trim().length() > 0) {
                String[] nombre;
                nombre = user.fetchIfNeeded().getString("fullname").trim().split("\\s+");
                nullPicture.setVisibility(View.VISIBLE);
                picProfile.setVisibility(View.INVISIBLE);
                if (nombre.length >= 2) {
                    nullPicture.setText((nombre[0].substring(0, 1) + nombre[1].substring(0, 1)).toUpperCase());
                } else {
                    nullPicture.setText(nombre[0].substring(0, 1).toUpperCase());
                }
            } else if (user.fetchIfNeeded().getUsername().trim().length() > 0) {
                String[] nombre;
                nombre = user.fetchIfNeeded().getUsername().trim().split("\\s+");
                nullPicture.setVisibility(View.VISIBLE);
                picProfile.setVisibility(View.INVISIBLE);
                if (nombre.length >= 2)
                    nullPicture.setText((nombre[0].substring(0, 1) + nombre[1].substring(0, 1)).toUpperCase());
                else nullPicture.setText(nombre[0].substring(0, 1).toUpperCase());

            } else {

                // This placeholder text is used when there is no picture, no full name and no
                // username.
                nullPicture.setText("- - -");
            }

            toolbarHeaderView.bindTo(user.fetchIfNeeded().getString("fullname"), user.fetchIfNeeded().getUsername());
            floatHeaderView.bindTo(user.fetchIfNeeded().getString("fullname"), user.fetchIfNeeded().getUsername());
            // The stored language code is lowercased to match the keys of
            // SpeakOnContacts.languages. An unknown code leaves the language view with its layout
            // text.
            if (SpeakOnContacts.languages.containsKey(user.fetchIfNeeded().getString("language").toLowerCase()))
                languaje.setText(SpeakOnContacts.languages.get(user.fetchIfNeeded().getString("language").toLowerCase()));

            // reportar
            if (SpeakOnContacts.contactsReported.containsKey(userContact.getObjectId())) {
                reportarContacto.setText("Contacto Reportado");
                reportarContacto.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            } else {
                reportarContacto.setText("Reportar como Spam");
                reportarContacto.setTextColor(getResources().getColor(R.color.black));
                reportarContacto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reportarContacto();
                    }
                });
            }

            // blocked contact
            if (SpeakOnContacts.contactsBlocked.containsKey(userContact.getObjectId())) {
                bloquearContacto.setChecked(true);
                bloquearContactoText.setText("Desbloquear Usuario");
            } else {
                bloquearContacto.setChecked(false);
                bloquearContactoText.setText("Bloquear Usuario");


            }

            bloquearContacto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    bloquearContact();
                }
            });

            // For a non-contact the button adds the user through findAndAddContact; otherwise it
            // deletes the contact through eliminarContacto.
            if (unknown) {
                eliminarContacto.setText(getString(R.string.add_contact_list));
                eliminarContacto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        findAndAddContact(userContact.getObjectId());
                    }
                });
            } else {
                eliminarContacto.setText(getString(R.string.delete_contact_list));
                eliminarContacto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        eliminarContacto();
                    }
                });
            }


            // proteger y borrar conversacion
            if (SpeakonConstants.chatBoxes.containsKey(userContact.getObjectId())) {
                //borrar
                borrarConversacion.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeConversation(SpeakonConstants.chatBoxes.get(userContact.getObjectId()).getRecentId());
                    }
                });
            } else {
                borrarConversacion.setVisibility(View.GONE);
            }
            // proteger
            if (SpeakonConstants.chatBoxes.containsKey(userContact.getObjectId())) {
                // An isProtected value of 0 means unprotected. Protecting happens at once, but
                // unprotecting first goes through a PIN screen.
                if (SpeakonConstants.chatBoxes.get(userContact.getObjectId()).getIsProtected() == 0) {
                    protegerConversacion.setText("Proteger Conversación");
                    protegerConversacion.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            protectConversation(SpeakonConstants.chatBoxes.get(userContact.getObjectId()).getRecentId(), 1);
                        }
                    });
                } else {
                    protegerConversacion.setText("Desproteger Conversación");
                    protegerConversacion.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With a stored PIN, the user is asked for it under request code 47.
                            // With none, the user sets one first under request code 29. Both
                            // results are handled in onActivityResult.
                            if (sharedPreferences.getString(getString(R.string.USER_PIN_CODE), "").length() > 0) {
                                Intent pinToOpenActivity = new Intent(ContactProfileActivity.this, PinToOpenActivity.class);
                                startActivityForResult(pinToOpenActivity, 47);
                            } else {
                                Intent changePINActivity = new Intent(ContactProfileActivity.this, ChangePINActivity.class);
                                startActivityForResult(changePINActivity, 29);
                            }
                        }
                    });
                }
            } else {
                protegerConversacion.setVisibility(View.GONE);
            }


        } catch (ParseException e) {
            e.printStackTrace();
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is the up arrow in the action bar and closes the screen. Other items go to the
        // superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // The offset is zero or negative while collapsing. For example, a range of 300 and an
        // offset of -300 give 1.0, fully collapsed, while -150 gives 0.5.
        int maxScroll = appBarLayout.getTotalScrollRange();
        float percentage = (float) Math.abs(offset) / (float) maxScroll;

        // The flag makes each visibility change run once per crossing. The toolbar header shows on
        // reaching full collapse and hides again as soon as the bar expands at all.
        if (percentage == 1f && isHideToolbarView) {
            toolbarHeaderView.setVisibility(View.VISIBLE);

            isHideToolbarView = !isHideToolbarView;
        } else if (percentage < 1f && !isHideToolbarView) {
            toolbarHeaderView.setVisibility(View.GONE);

            isHideToolbarView = !isHideToolbarView;
        }
    }

    public void eliminarContacto() {
        // Acts only for a listed contact. It finds the People rows where the current user is user1
        // and this user is user2. When no row matches, nothing happens and the screen stays open.
        if (SpeakOnContacts.myContacts.containsKey(userContact.getObjectId())) {

            ParseQuery<ParseObject> query = ParseQuery.getQuery("People");
            query.whereEqualTo("user1", ParseUser.getCurrentUser());
            query.whereEqualTo("user2", userContact);
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> objects, ParseException e) {
                    if (e == null) {
                        // Delete all found objects
                        for (ParseObject object : objects) {
                            // On the first successful delete, the contact leaves myContacts, the
                            // contacts are reloaded, refreshContacts is set and the screen closes.
                            // A failed delete does nothing.
                            object.deleteInBackground(new DeleteCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        SpeakOnContacts.myContacts.remove(userContact.getObjectId());
                                        // The reload receives this activity as its listener, whose
                                        // callbacks are empty here.
                                        SpeakOnContacts.loadContacts(ContactProfileActivity.this, ContactProfileActivity.this, false, 0);
                                        SpeakonConstants.refreshContacts = true;
                                        finish();
                                    }
                                }
                            });

                        }
                    } else {
                        Toast.makeText(ContactProfileActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                }
            });

        }

    }

    @Override
    public void onDestroy() {
        // Pass result data back to the calling activity
        setResult(RESULT_OK, getIntent());


        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both results end the same way: after the PIN is entered or newly set, isProtected is
        // cleared on the conversation's node.
        if (requestCode == 47 && resultCode == RESULT_OK) {
            protectConversation(SpeakonConstants.chatBoxes.get(userContact.getObjectId()).getRecentId(), 0);

        } else if (requestCode == 29 && resultCode == RESULT_OK) {
            protectConversation(SpeakonConstants.chatBoxes.get(userContact.getObjectId()).getRecentId(), 0);

        }
    }

    public void reportarContacto() {
        ParseUser myUser = ParseUser.getCurrentUser();
        // The contact goes into contactsReported before the save starts, so a second call while
        // saving does nothing. A successful save closes the screen, and a failure shows the error
        // message.
        if (!SpeakOnContacts.contactsReported.containsKey(userContact.getObjectId())) {
            SpeakOnContacts.contactsReported.put(userContact.getObjectId(), userContact);
            ParseObject report = new ParseObject("Report");
            report.put("user1", myUser);
            report.put("user2", userContact);
            report.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        finish();
                    } else {
                        Toast.makeText(ContactProfileActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }
    }

    /**
     * Removes the conversation node under recentID and closes the screen at once, without waiting
     * for the write to finish.
     */
    public void removeConversation(String recentID) {
        myFirebaseRef.child(recentID).removeValue();
        finish();
    }

    /**
     * protect is 1 to protect or 0 to unprotect. The screen closes without waiting for the write.
     */
    private void protectConversation(String recentId, int protect) {
        myFirebaseRef.child(recentId).child("isProtected").setValue(protect);
        finish();
    }

    /**
     * Blocking writes two rows, one per direction: (me, contact) as member 0 and (contact, me) as
     * member 1, and unblocking deletes them through the same toggle. This runs only while the
     * switch differs from contactsBlocked: on to block, off to unblock.
     */
    public void bloquearContact() {
        ParseUser myUser = ParseUser.getCurrentUser();
        // The switch has already flipped when the listener runs. Comparing it with contactsBlocked
        // tells a user's toggle apart from the resync in checkIfAllFinished, which leaves the two
        // equal.
        if (bloquearContacto.isChecked() != SpeakOnContacts.contactsBlocked.keySet().contains(userContact.getObjectId())
                ) {
            blockUserOne(myUser, userContact, 0);
            blockUserOne(userContact, myUser, 1);
        }
    }

    /**
     * Toggles one directional Blocked row, searching only rows whose user is the current user. If
     * no row matches, one is created, which blocks. If rows match, each is deleted, which
     * unblocks. member says which argument is the contact: user2 for 0 and user1 for 1. Either way
     * contactsBlocked is updated under the contact's id.
     */
    public void blockUserOne(final ParseUser user1, final ParseUser user2, final int member) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Blocked");
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.whereEqualTo("user1", user1);
        query.whereEqualTo("user2", user2);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() == 0) {

                        // For member 0 the contact enters contactsBlocked before the save, so the
                        // map shows it as blocked while the save is pending.
                        if (member == 0)
                            SpeakOnContacts.contactsBlocked.put(user2.getObjectId(), user2);

                        ParseObject blocked = new ParseObject("Blocked");
                        blocked.put("user", ParseUser.getCurrentUser());
                        blocked.put("user1", user1);
                        blocked.put("user2", user2);
                        // The contact's plain object id is stored next to the pointer in userId2.
                        blocked.put("userId2", user2.getObjectId());
                        blocked.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    if (member == 0 && !SpeakOnContacts.contactsBlocked.containsKey(user2.getObjectId()))
                                        SpeakOnContacts.contactsBlocked.put(user2.getObjectId(), user2);
                                    if (member == 1 && !SpeakOnContacts.contactsBlocked.containsKey(user1.getObjectId()))
                                        SpeakOnContacts.contactsBlocked.put(user1.getObjectId(), user1);

                                    // Each successful save or delete counts once toward
                                    // checkIfAllFinished. A failure shows a toast and is not
                                    // counted.
                                    checkIfAllFinished();
                                } else {
                                    Toast.makeText(ContactProfileActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        // Delete all found objects
                        for (ParseObject object : objects) {
                            object.deleteInBackground(new DeleteCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        // Each successful delete removes the contact's id from
                                        // contactsBlocked. The containsKey check makes the second
                                        // direction's removal a no-op.
                                        if (member == 0 && SpeakOnContacts.contactsBlocked.containsKey(user2.getObjectId()))
                                            SpeakOnContacts.contactsBlocked.remove(user2.getObjectId());
                                        if (member == 1 && SpeakOnContacts.contactsBlocked.containsKey(user1.getObjectId()))
                                            SpeakOnContacts.contactsBlocked.remove(user1.getObjectId());

                                        checkIfAllFinished();
                                    } else {
                                        Toast.makeText(ContactProfileActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                        }

                    }
                } else {
                    Toast.makeText(ContactProfileActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shared by both blockUserOne calls of one toggle. It returns to 0 when it reaches 2.
     */
    int finishedItems = 0;

    /**
     * Counts completed save or delete callbacks. The switch and its label are refreshed on the
     * second one, which with one row per direction means both directions are done. The counter
     * then starts again, so a later unblock or block refreshes them too.
     */
    private void checkIfAllFinished() {
        finishedItems++;
        // For example, a block saves one row per direction. The first callback brings the count to
        // 1 and nothing changes; the second brings it to 2, resets it and syncs the switch.
        // setChecked here fires the listener, but bloquearContact then finds the switch and the
        // map equal and does nothing.
        if (finishedItems == 2) {
            finishedItems = 0;
            SpeakonConstants.refreshContactsLocked = true;
            if (SpeakOnContacts.contactsBlocked.containsKey(userContact.getObjectId())) {
                bloquearContacto.setChecked(true);
                bloquearContactoText.setText(getString(R.string.unlock_contact));

            } else {
                bloquearContacto.setChecked(false);
                bloquearContactoText.setText(getString(R.string.lock_contact));
            }
        }
    }

    /**
     * Looks up the user with object id searchFriend on the server. If that user is not already in
     * myContacts, it saves a People row from the current user to them. On success it adds them to
     * myContacts, reloads the contacts and shows a toast with their full name. An existing contact
     * causes no action. A lookup error or a null user shows contact_not_found. Neither unknown nor
     * the button label changes here, so the button keeps reading add.
     */
    public void findAndAddContact(String searchFriend) {

        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("objectId", searchFriend);

        query.getFirstInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(final ParseUser user, ParseException e1) {
        if (e1 == null) {
            if (user != null) {

                if (!SpeakOnContacts.myContacts.containsKey(user.getObjectId())) {
                    ParseObject addFriend = new ParseObject("People");
                    addFriend.put("user1", ParseUser.getCurrentUser());
                    addFriend.put("user2", user);
                    addFriend.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {

                                SpeakOnContacts.myContacts.put(user.getObjectId(), user);

                                SpeakOnContacts.loadContacts(ContactProfileActivity.this, ContactProfileActivity.this, false, 0);

                                Toast.makeText(ContactProfileActivity.this, user.getString("fullname") + " " + getString(R.string.is_added), Toast.LENGTH_SHORT).show();

                            } else {
                                Toast.makeText(ContactProfileActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                }


            } else {
                Toast.makeText(ContactProfileActivity.this, getString(R.string.contact_not_found), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(ContactProfileActivity.this, getString(R.string.contact_not_found), Toast.LENGTH_SHORT).show();
        }
            }
        });
    }

    /**
     * These six callbacks exist because loadContacts receives this activity as its listener. Their
     * results are not used here.
     */
    @Override
    public void loadContactsFinished(boolean finished, int status) {

    }

    @Override
    public void loadContactsBlockedFinished(boolean finished, int status) {

    }

    @Override
    public void loadContactsReportedFinished(boolean finished, int status) {

    }

    @Override
    public void loadContactsInviteFinished(boolean finished, int status) {

    }

    @Override
    public void loadLangsFinished(boolean finished, int status) {

    }

    @Override
    public void loadGroupsFinished(boolean finished, int status) {

    }
}
