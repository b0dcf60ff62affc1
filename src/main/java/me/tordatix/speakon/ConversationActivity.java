/*
 * Runs one chat screen, for a group or a one-to-one conversation depending on the intent extras,
 * with a header showing the other side's name, picture or initials and typing status. onCreate
 * reads the extras and fills the header from the cached SpeakOnContacts maps. It also writes the
 * current user's typing flag as false under the conversation's node in the Typing database, then
 * listens on that node for the other side's flag; onDestroy detaches that listener. The hosted
 * ConversationFragment registers itself through fragmentActive and calls showImage, showVideo and
 * showLocation, and onBackPressed closes those panes before leaving.
 */
package me.tordatix.speakon;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.parse.ParseObject;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import me.tordatix.speakon.fragments.ConversationFragment;
import me.tordatix.speakon.structures.Message;
import me.tordatix.speakon.structures.SpeakOnContacts;
import me.tordatix.speakon.utils.SpeakonConstants;

public class ConversationActivity extends AppCompatActivity implements ConversationFragment.OnFragmentInteractionListener{
    Toolbar toolbar;
    LinearLayout videoContainer;
    LinearLayout imageContainer;

    TextView contactName;
    CircleImageView contactPic;
    TextView nullPicture;
    TextView statusContact;

    /**
     * groupId is the conversation key under the Typing node. profileId is the key whose typing
     * flag is shown: the other user's id in a one-to-one chat, or the group id itself in a group.
     */
    public String profileId,groupId;
    /**
     * Holds the "description" extra, used as the header name and initials source when no cached
     * contact or group is found.
     */
    public String nombre;

    ConversationFragment conversationFragment;
    VideoView videoView;
    ImageView imageView;

    /**
     * Root reference for typing flags. queryTyping and mTypingListener are kept as fields so
     * onDestroy can detach the exact listener that startTypingListener attached.
     */
    Firebase myTyping;
    Query queryTyping;
    private ChildEventListener mTypingListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);

        myTyping = new Firebase("https://chatapp-db.example/Typing");


        toolbar = (Toolbar) findViewById(R.id.toolbar);

        contactPic = (CircleImageView) findViewById(R.id.contact_pic);
        nullPicture = (TextView) findViewById(R.id.null_picture);
        contactName = (TextView) findViewById(R.id.contact_name);
        videoView = (VideoView) findViewById(R.id.video_view);

        videoContainer = (LinearLayout) findViewById(R.id.video_container);
        imageContainer = (LinearLayout) findViewById(R.id.image_container);


        imageView = (ImageView) findViewById(R.id.image_view);


        statusContact = (TextView) findViewById(R.id.contact_status);
        ScrollView sv = (ScrollView) findViewById(R.id.scroll);
        // Swallow all touches so the header cannot be scrolled
        sv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            groupId = extras.getString("groupId");
            nombre = extras.getString("description");
            // Short ids belong to groups, longer ones to one-to-one chats
            if(groupId.length()<11){
                // In the group branch profileId is taken from the same "groupId" extra, so both
                // fields hold the group key. For example, a 10-character id takes this branch and
                // an 11-character id takes the contact branch.
                profileId = extras.getString("groupId");
                // The cached group object is used when present. A null argument makes
                // showGroupInfo fall back to the description extra.
                if(SpeakOnContacts.groupsMember.get(groupId) != null )
                    showGroupInfo(SpeakOnContacts.groupsMember.get(groupId));
                else
                    showGroupInfo(null);
                contactName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent infoGroup = new Intent(ConversationActivity.this, InfoGroup.class);
                        infoGroup.putExtra("groupId",groupId);
                        // Request code 88 has no case in onActivityResult, so returning from the
                        // group info screen triggers no refresh.
                        startActivityForResult(infoGroup, 88);
                    }
                });
            }
            else {
                profileId = extras.getString("profileId");

                // Same fallback pattern as the group branch: a cached ParseUser fills the header,
                // otherwise the description extra is used.
                if(SpeakOnContacts.myContacts.get(profileId) != null )
                    showContactInfo(SpeakOnContacts.myContacts.get(profileId));
                else
                    showContactInfo(null);
                contactName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent contactProfileActivity = new Intent(ConversationActivity.this, ContactProfileActivity.class);
                        contactProfileActivity.putExtra("userId", profileId);
                        // Request code 84 is the one onActivityResult watches to flag a contacts
                        // refresh.
                        startActivityForResult(contactProfileActivity, 84);
                    }
                });
            }
            // Resets this user's own flag to false before listening, so the conversation opens
            // with the current user marked as not typing. This needs a logged-in ParseUser.
            myTyping.child(groupId).child(ParseUser.getCurrentUser().getObjectId()).setValue(false);
            startTypingListener(groupId);

        }
        // A MediaController gives the video pane play, pause and seek controls when showVideo
        // plays a clip.
        videoView.setMediaController(new MediaController(this));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


    }
    @Override
    public void onResume(){
        super.onResume();
        Log.e("new conversation", groupId);
        SpeakonConstants.conversationActivity=null;
        // Publishes this instance globally on every resume, so other code can reach the visible
        // conversation.
        SpeakonConstants.conversationActivity = this;

        // Only keys in myContacts are redrawn here, so a group header keeps what onCreate drew. A
        // contact header picks up changes made while another screen was in front, for example
        // after editing on the profile screen.
        if(SpeakOnContacts.myContacts.containsKey(profileId))
            showContactInfo(SpeakOnContacts.myContacts.get(profileId));
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 84) {
            Log.e("actualizar", "actualizar contactos");
            // Sets a shared flag for other code to act on; nothing here reloads contacts directly.
            SpeakonConstants.refreshContacts = true;
        }
    }
    @Override
    public void onStop(){
        super.onStop();
    }
    @Override
    public void onDestroy(){
        Log.e("destroy conversation", groupId);
        // Detaching stops typing callbacks from reaching a destroyed activity. This relies on
        // startTypingListener having run in onCreate.
        queryTyping.removeEventListener(mTypingListener);
        // The global is cleared only if it still points here, so a newer conversation that already
        // published itself in its onResume stays published.
        if (SpeakonConstants.conversationActivity == this)
            SpeakonConstants.conversationActivity = null;

        super.onDestroy();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_conversations, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Initials are built by splitting the trimmed name on runs of spaces and taking the first
     * letter of the first two parts. For example, "ana  maria lopez" gives "AM" and "ana" gives
     * "A". The fallback order is fullname, then username, then "...".
     */
    private void showContactInfo(ParseUser user){
        if(user != null) {
            contactName.setText(user.getString("fullname"));
            if (user.getParseFile("thumbnail") != null && user.getParseFile("thumbnail").getUrl().length() > 0) {
                contactPic.setVisibility(View.VISIBLE);
                nullPicture.setVisibility(View.GONE);
                Glide.with(this).load(user.getParseFile("thumbnail").getUrl()).into(contactPic);
            } else {
                nullPicture.setVisibility(View.VISIBLE);
                contactPic.setVisibility(View.GONE);
                if (user.getString("fullname") != null && user.getString("fullname").trim().length() > 0) {
                    // The trim-and-length check above guarantees a non-empty first part, so
                    // substring(0, 1) has a character to take.
                    String[] nombre = user.getString("fullname").trim().split(" +");
                    if (nombre.length >= 2)
                        nullPicture.setText((nombre[0].substring(0, 1) + nombre[1].substring(0, 1)).toUpperCase());
                    else
                        nullPicture.setText(nombre[0].substring(0, 1).toUpperCase());
                } else {
                    if (user.getUsername().trim().length() > 0) {
                        String[] nombre = user.getUsername().trim().split(" +");
                        if (nombre.length >= 2)
                            nullPicture.setText((nombre[0].substring(0, 1) + nombre[1].substring(0, 1)).toUpperCase());
                        else
                            nullPicture.setText(nombre[0].substring(0, 1).toUpperCase());
                     } else {
                        nullPicture.setText("...");
                    }
                }
            }
        }else {
            // With no cached user, the description extra supplies both the header name and the
            // initials, or "..." for both when it is blank.
            nullPicture.setVisibility(View.VISIBLE);
            contactPic.setVisibility(View.GONE);

            if (nombre != null && nombre.trim().length()>0){
                contactName.setText(nombre);
                String[] name = nombre.trim().split(" +");
                if (name.length >= 2)
                    nullPicture.setText((name[0].substring(0, 1) + name[1].substring(0, 1)).toUpperCase());
                else
                    nullPicture.setText(name[0].substring(0, 1).toUpperCase());
            }else {
                nullPicture.setText("...");
                contactName.setText("...");
            }
        }
    }
    /**
     * Mirrors showContactInfo for groups, using the group's "name" field and thumbnail. A
     * thumbnail with a non-empty URL is shown as the picture; otherwise initials are shown.
     */
    private void showGroupInfo(ParseObject parseObject){
        if(parseObject != null) {
            contactName.setText(parseObject.getString("name"));
            if (parseObject.getParseFile("thumbnail") != null && parseObject.getParseFile("thumbnail").getUrl().length() > 0) {
                contactPic.setVisibility(View.VISIBLE);
                nullPicture.setVisibility(View.GONE);
                Glide.with(this).load(parseObject.getParseFile("thumbnail").getUrl()).into(contactPic);
            }else {
                String[] nombre = parseObject.getString("name").trim().split(" +");
                nullPicture.setVisibility(View.VISIBLE);
                contactPic.setVisibility(View.GONE);
                // The emptiness check comes first because splitting a blank name yields one empty
                // string, and taking its first character would throw.
                if (parseObject.getString("name").trim().length() == 0)
                    nullPicture.setText("...");
                else if (nombre.length >= 2)
                    nullPicture.setText((nombre[0].substring(0, 1) + nombre[1].substring(0, 1)).toUpperCase());
                else
                    nullPicture.setText(nombre[0].substring(0, 1).toUpperCase());
            }
        }else {
            // The null-group fallback uses the description extra. A blank description shows "..."
            // as the initials.
            contactName.setText(nombre);
            String[] name = nombre.trim().split(" +");
            nullPicture.setVisibility(View.VISIBLE);
            contactPic.setVisibility(View.GONE);
            if (nombre.trim().length() == 0)
                nullPicture.setText("...");
            else if (name.length >= 2)
                nullPicture.setText((name[0].substring(0, 1) + name[1].substring(0, 1)).toUpperCase());
            else
                nullPicture.setText(name[0].substring(0, 1).toUpperCase());
        }
    }

    @Override
    public void sendMessage(Message message) {
    }

    @Override
    public void showVideo(Uri videoPath) {
        videoContainer.setVisibility(View.VISIBLE);
        imageContainer.setVisibility(View.GONE);
        videoView.setVideoURI(videoPath);
        videoView.start();
        videoView.requestFocus();
    }
    @Override
    public void showImage(String imagePath){
        imageContainer.setVisibility(View.VISIBLE);
        videoContainer.setVisibility(View.GONE);
        Glide.with(this).load(imagePath).into(imageView);
    }

    @Override
    public void showLocation(String lat, String lon){
        // Builds a geo URI that searches for the coordinates with a label. For example, lat "19.4"
        // and lon "-99.1" give "geo:0,0?q=19.4,-99.1 (SpeakOn Location)".
        Uri gmmIntentUri = Uri.parse("geo:0,0?q="+lat+","+lon+" (SpeakOn Location)");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // The intent first targets one specific maps activity. If that is not installed, the catch
        // retries with a plain ACTION_VIEW intent that any geo-capable app can take. A toast is
        // shown only when neither works.
        mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        try {
            startActivity(mapIntent);
        } catch (ActivityNotFoundException e) {
            try {
                Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                startActivity(unrestrictedIntent);
            } catch (ActivityNotFoundException innerEx) {
                Toast.makeText(this,"Please install a maps application",Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void fragmentActive(ConversationFragment conversationFragment){
        this.conversationFragment = conversationFragment;
    }

    /**
     * onChildAdded fires once for each child already present when the listener attaches, then for
     * new ones. onChildChanged fires on updates. Both filter on the key so only profileId's flag
     * reaches the header; removals, moves and cancellation are ignored.
     */
    public void startTypingListener(String groupId) {
            queryTyping = myTyping.child(groupId);
            mTypingListener = queryTyping.addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot snapshot, String previousChild) {
                       if (snapshot.getKey().equals(profileId)) {
                            changeStatusTyping(snapshot);
                       }
                    }
                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                        if (dataSnapshot.getKey().equals(profileId)) {
                            changeStatusTyping(dataSnapshot);
                        }
                    }
                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {

                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {

                    }
                });

    }
    private void changeStatusTyping(DataSnapshot snapshot){
        // Only a stored Boolean true shows the typing string. false or any other value clears the
        // status line.
        if(snapshot.getValue().equals(true)){
            statusContact.setText(getString(R.string.status_typing));
        }else{
            statusContact.setText("");
        }
    }

    @Override
    public void onBackPressed(){
        if(conversationFragment.menuAttach.isShown()){
            slideToLeft(conversationFragment.menuAttach);
        }else if(imageContainer.isShown()){
            imageContainer.setVisibility(View.GONE);
        }else if(videoContainer.isShown()){
            if(videoView.isPlaying()) {
                // Playback is stopped only when running, before the video container is hidden.
                videoView.stopPlayback();
                videoView.resume();
            }
            videoContainer.setVisibility(View.GONE);
        }else
            super.onBackPressed();
    }
    /**
     * TranslateAnimation does not keep its end position by default. The listener therefore sets
     * GONE when the 200 ms slide ends; without it the menu would jump back into place.
     */
    public void slideToLeft(final View view){
        TranslateAnimation animate = new TranslateAnimation(
                0,
                -view.getWidth(),
                0,
                0);
        animate.setDuration(200);
        view.startAnimation(animate);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
