/*
 * Runs one chat conversation: it listens to the Firebase message node for the conversation id,
 * keeps the messages sorted by date in a list shown through ListViewMessagesAdapter, and sends
 * text, voice, photo, drawing, video and location messages. onCreate must run first: it reads the
 * intent extras, builds the adapter and starts the child listener, while onCreateView captures the
 * voice button's layout params that onTouch later drags. Every send path uploads any media as a
 * ParseFile, pushes a Message under the conversation, then calls updateRecents to refresh
 * recent-chat entries, bump unread counters and ask a Parse cloud function for a push. Incoming
 * text that is flagged for translation and lacks the reader's language goes to a translation
 * endpoint and is written back, arriving again through onChildChanged. Voice playback, the typing
 * indicator and the recording gesture each share state between a Handler-driven Runnable or touch
 * handler and the fields they reset.
 */
package me.tordatix.speakon.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.MotionEventCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.MutableData;
import com.firebase.client.Query;
import com.firebase.client.Transaction;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import me.tordatix.speakon.ContactProfileActivity;
import me.tordatix.speakon.FingerPrintActivity;
import me.tordatix.speakon.R;
import me.tordatix.speakon.adapters.ListViewMessagesAdapter;
import me.tordatix.speakon.structures.Message;
import me.tordatix.speakon.utils.RestHTTP;
import me.tordatix.speakon.utils.SpeakonConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, touch and Google API callback target, so onClick and onTouch dispatch on
 * view ids; the three connection callbacks do nothing.
 */
public class ConversationFragment extends ListFragment
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, View.OnTouchListener {
	
	/**
	 * Host activity, set in onAttach and cleared in onDetach; onItemClick calls it to show a
	 * picture, video or map location.
	 */
	private OnFragmentInteractionListener mListener;

	private ListViewMessagesAdapter adapter;
	/**
	 * Backing list shared with the adapter; every change here is followed by notifyDataSetChanged,
	 * and sortItems keeps it ascending by the numeric date string. It stays null when the activity
	 * had no extras.
	 */
	private List<Message> mItems;
	EditText sendTextMessage;
	public ImageView sendMessage;
	public ImageView openAttach;
	public ImageView takePhoto;
	public ImageView selectPhoto;
	public ImageView takeVideo;
	public ImageView selectVideo;
	public ImageView selectPlace;
	public ImageView selectContact;
    public ImageView needTranslate;
    public ImageView voiceMessage;
	public HorizontalScrollView menuAttach;
	public ImageView makeDraw;

    /**
     * Toggled by the translate button; each outgoing message stores it as needsTranslation 1 or 0,
     * and receivers only translate text messages carrying 1.
     */
    boolean needsTranslate = true;

    /**
     * Conversation id from the intent; ids shorter than 11 characters take the recentsGroup branch
     * in onCreate and updateRecents, longer ones the userRecent branch.
     */
    private String groupId;
    String profileId;
    private String myRecent;
    private String userRecent;
    ArrayList<String> recentsGroup;
    /**
     * Creation time from the "createTime" extra; 0 means every message is shown, otherwise
     * onChildAdded drops messages whose numeric date is not greater than it.
     */
    double createdTime = 0.0;

	String myLang;

	/**
	 * Created lazily by grabar and released and nulled by sendMessageTypeAudio, so each recording
	 * gets a fresh recorder.
	 */
	MediaRecorder recorder;
    /**
     * Single player shared by all audio rows; onItemClick replaces it for each new clip,
     * runnableAudio reads its position and onDestroy releases it.
     */
    private MediaPlayer mediaPlayer;

	/**
	 * System.nanoTime() at recording start; sendMessageTypeAudio subtracts it to get
	 * estimatedTime, the duration in nanoseconds.
	 */
	long startTime;
	long estimatedTime;

	SharedPreferences sharedPreferences;
	SharedPreferences.Editor sharedPreferencesEdit;

	Firebase myRefMessages;
	Firebase myRefRecents;
	Firebase myTyping;

    /**
     * File the current recording writes to; null until grabar gets a path, and reset to null after
     * every send or discard.
     */
    File archivoAudio;
    File archivoPhoto;
    /**
     * Destination file for the next photo message: the camera output, the drawing path or a cache
     * file for a picked photo. sendMessageTypePhoto writes the full JPEG there and sends nothing
     * while it is null.
     */
    File archivoPhotoPhat;
    File archivoPhotoThumb;

    boolean grabandoAudio = false;

    /**
     * Views of the row whose audio is playing; runnableAudio updates them and startAudio swaps
     * them when the list rebinds rows.
     */
    TextView activeAudioDuration;
    ImageView activeAudioIcon;
    ProgressBar activeProgressbar;
    /**
     * Key of the message whose audio is playing, or null; it lets startAudio and the adapter's
     * visibleItems follow that message across recycled row views.
     */
    String audioKeyActive;
    Handler audioHandler;

    /**
     * Connected in onResume and disconnected in onDestroy; the callbacks registered on it are
     * empty.
     */
    private GoogleApiClient mGoogleApiClient;

    String myUserId;

    /**
     * Priority-ordered query that startFirebaseListener attaches mConnectedListener to; onDestroy
     * removes the listener through it.
     */
    Query queryRef;
    Query queryRef2;
    Query queryRef3;
    private ChildEventListener mConnectedListener;

	/**
	 * Request codes matched in onActivityResult; each attach option launches with its own code.
	 */
	static final int REQUEST_VIDEO_CAPTURE = 80;
	static final int REQUEST_IMAGE_CAPTURE = 81;
	static final int PLACE_PICKER_REQUEST = 82;
    static final int REQUEST_MAKE_DRAW = 83;
    static final int PHOTO_PICKER_REQUEST = 84;
    static final int VIDEO_PICKER_REQUEST = 85;
    /**
     * Becomes false once a drag cancels a recording, so later ACTION_MOVE events in the same
     * gesture are ignored until the next ACTION_DOWN.
     */
    boolean touchMoveActive = true;

    ValueAnimator audioRecordingAnim;
    /**
     * True only after grabar has started the recorder; ACTION_UP sends the clip only while it is
     * still true, and the slide-to-cancel path clears it.
     */
    boolean sendAudio = false;

    /**
     * Layout params of the voice button taken in onCreateView; onTouch changes their rightMargin
     * to make the button follow the finger.
     */
    RelativeLayout.LayoutParams parametros2 = null;
    LinearLayout.LayoutParams parametros1 = null;

    /**
     * Maps each visible row view's tag string to the message it shows, filled from the adapter's
     * visibleItems hook.
     */
    HashMap<String, Message> vistasMsg = new HashMap<String, Message>();
    /**
     * rightMargin is the button margin and restaRight the raw X at ACTION_DOWN; the drag margin is
     * rightMargin plus how far the finger moved left. Example: margin 30, press at x 900, finger
     * now at 780 gives 150.
     */
    float rightMargin;
    float restaRight;

    /**
     * Shared with the adapter; onDestroy writes its size as the counter of the user's own recent
     * entry.
     */
    List<String> counterDelivered = new ArrayList<String>();


    /**
     * The two parameters are not stored; the fragment gets an empty arguments bundle and reads its
     * data from the host activity's intent in onCreate.
     */
    public static ConversationFragment newInstance(String param1, String param2) {
		ConversationFragment fragment = new ConversationFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public void onConnected(@Nullable Bundle bundle) {}

	public void onConnectionSuspended(int i) {}

	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {}

	public ConversationFragment() {
		// Required empty public constructor
	}

	/**
	 * Column projections used by getThumbnailPathForLocalFile and getFileId.
	 */
	public static String[] thumbColumns = {MediaStore.Video.Thumbnails.DATA};
	public static String[] mediaColumns = {MediaStore.Video.Media._ID};


	/**
	 * Drives press-and-hold voice recording on the voice button only; it returns true for every
	 * event so the button keeps receiving the whole gesture.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {

		switch (view.getId()) {
			case R.id.voice_message: {
				int action = MotionEventCompat.getActionMasked(event);

				switch (action) {
					case MotionEvent.ACTION_DOWN: {
                        // Pressing starts the pulse, closes the attach menu, records the drag
                        // origin, enlarges the button to 65dp and starts recording. grabar sets
                        // sendAudio only if the recorder really started, so after a failed start
                        // moves do nothing and release discards.
                        startAudioAnimations();

                        if(menuAttach.isShown()){
							slideToLeft(menuAttach);
						}

                        touchMoveActive = true;
                        sendAudio = false;
                        rightMargin = parametros2.rightMargin;
                        restaRight = event.getRawX();

						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) voiceMessage.getLayoutParams();
						params.width = (int)SpeakonConstants.pxFromDp(getActivity(), 65);
						params.height = (int)SpeakonConstants.pxFromDp(getActivity(), 65);
						voiceMessage.setLayoutParams(params);

                        voiceMessage.setBackgroundResource(R.drawable.circle_blue);
                        voiceMessage.setColorFilter(getResources().getColor(R.color.white));
						grabandoAudio = true;
                        archivoAudio = null;
                        grabar();

						return true;
					}

					// Releasing restores the 10dp margin and the 60 by 45dp button, stops the
					// animations and calls sendMessageTypeAudio, which sends only if sendAudio is
					// still true and otherwise discards the recorder.
					case MotionEvent.ACTION_UP: {
                        parametros2.rightMargin = (int)SpeakonConstants.pxFromDp(getActivity(), 10);
                        voiceMessage.setLayoutParams(parametros2);

						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) voiceMessage.getLayoutParams();
						params.width = (int)SpeakonConstants.pxFromDp(getActivity(), 60);
						params.height = (int)SpeakonConstants.pxFromDp(getActivity(), 45);
						voiceMessage.setLayoutParams(params);

                        voiceMessage.setBackgroundResource(R.drawable.rounded_white);
                        voiceMessage.setColorFilter(getResources().getColor(R.color.blue));

                        finishAudioAnimations();
                        sendMessageTypeAudio();
						return true;
					}

					case MotionEvent.ACTION_MOVE: {
						// Dragging moves the button left with the finger. Once its left edge is no
						// longer past half the list width the recording is cancelled: the button
						// is restored, the phone vibrates and both flags go false, so the coming
						// ACTION_UP discards the clip. Example: a list 1080 px wide cancels when
						// the left edge reaches 540 px.
						if(touchMoveActive && sendAudio) {
                            if (voiceMessage.getLeft() > (getListView().getWidth()/2)) {
                                parametros2.rightMargin = (int)(rightMargin + (restaRight - event.getRawX()));
                                voiceMessage.setLayoutParams(parametros2);

                            }else{
                                parametros2.rightMargin = (int)SpeakonConstants.pxFromDp(getActivity(), 10);
                                voiceMessage.setLayoutParams(parametros2);

                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) voiceMessage.getLayoutParams();
                                params.width = (int)SpeakonConstants.pxFromDp(getActivity(), 60);
                                params.height = (int)SpeakonConstants.pxFromDp(getActivity(), 45);
                                voiceMessage.setLayoutParams(params);

                                voiceMessage.setBackgroundResource(R.drawable.rounded_white);
                                voiceMessage.setColorFilter(getResources().getColor(R.color.blue));

                                finishAudioAnimations();
                                // vibratorAudio is set by startAudioAnimations on ACTION_DOWN, so
                                // it exists by the time a drag reaches this point.
                                vibratorAudio.vibrate(200);
                                touchMoveActive = false;
                                sendAudio = false;
                            }
                        }
						return true;
					}
				}
			}

		}
		return true;
	}

	/**
	 * Needs a logged-in ParseUser, whose language and id are read here. With extras it resolves
	 * the ids, builds the adapter and starts the Firebase listener; without them no adapter or
	 * listener is created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sharedPreferences = getActivity().getSharedPreferences(getString(R.string.SPEAKON_PREFERENCES), Context.MODE_PRIVATE);
		sharedPreferencesEdit = sharedPreferences.edit();


		myRefMessages = new Firebase("https://chatapp-db.example/Message");
		myRefRecents = new Firebase("https://chatapp-db.example/Recent");
		myTyping = new Firebase("https://chatapp-db.example/Typing");

        Bundle extras = getActivity().getIntent().getExtras();

		myLang = ParseUser.getCurrentUser().getString("language");
        myUserId = ParseUser.getCurrentUser().getObjectId();

        if (extras != null) {
            groupId = extras.getString("groupId");
            // The "createTime" extra must be present and numeric, since Double.parseDouble throws
            // on null or other text.
            createdTime = Double.parseDouble(extras.getString("createTime"));

            extras.getString("description");

            // Short ids use the id itself as profileId and carry the list of recent entries to
            // update for every participant; longer ids carry the other person's profile and recent
            // entry.
            if (groupId.length() < 11) {
                profileId = extras.getString("groupId");
                myRecent = extras.getString("myRecent");
                recentsGroup = extras.getStringArrayList("groupRecents");
            }else{
                profileId = extras.getString("profileId");
                userRecent = extras.getString("userRecent");
                myRecent = extras.getString("myRecent");
            }

            mItems = new ArrayList<Message>();
            // Anonymous adapter subclass: visibleItems rebinds the playing audio row through
            // startAudio whenever the adapter hands over that message's view, and records the view
            // in vistasMsg; openProfileContact opens the contact's profile screen.
            adapter = new ListViewMessagesAdapter(getActivity(), mItems, groupId, counterDelivered) {
                @Override
                protected void visibleItems(Message mensaje, View vista) {
                    if(audioKeyActive != null && mensaje.getKey().equals(audioKeyActive)){
                        startAudio(mensaje, vista);
                    }

                    // The row view must carry a tag, or toString throws.
                    vistasMsg.put(vista.getTag().toString(), mensaje);
                }

                @Override
                protected void openProfileContact(String userId) {
                    Intent intent = new Intent(getActivity(), ContactProfileActivity.class);
                    intent.putExtra("userId", userId);
                    startActivityForResult(intent, PHOTO_PICKER_REQUEST);
                }
            };

            getResources();
            setListAdapter(adapter);

            // Must follow setListAdapter, because the listener's callbacks add to mItems and
            // notify the adapter.
            startFirebaseListener(groupId);
        }

        // STREAM_MUSIC routes voice messages through the media volume.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Builds the Places client; it only connects in onResume.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

	}

	/**
	 * Inflates the chat layout, finds every control and routes clicks to onClick and voice-button
	 * touches to onTouch.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.content_conversation, container, false);

		sendTextMessage = (EditText) view.findViewById(R.id.send_text);
        voiceMessage = (ImageView) view.findViewById(R.id.voice_message);
		sendMessage = (ImageView) view.findViewById(R.id.send_message);

		openAttach = (ImageView) view.findViewById(R.id.files_opt);
		menuAttach = (HorizontalScrollView) view.findViewById(R.id.menu_attach);

		takePhoto = (ImageView) view.findViewById(R.id.take_photo);
		selectPhoto = (ImageView) view.findViewById(R.id.select_photo);

		takeVideo = (ImageView) view.findViewById(R.id.take_video);
		selectVideo = (ImageView) view.findViewById(R.id.select_video);

		selectPlace = (ImageView) view.findViewById(R.id.select_place);
		selectContact = (ImageView) view.findViewById(R.id.select_contact);
        makeDraw = (ImageView) view.findViewById(R.id.make_draw);
        needTranslate = (ImageView) view.findViewById(R.id.translate_opt);

        // Must be captured before any touch, since onTouch reads and writes these params without a
        // null check.
        parametros2 = (RelativeLayout.LayoutParams) voiceMessage.getLayoutParams();

        needTranslate.setOnClickListener(this);
        sendMessage.setOnClickListener(this);
        voiceMessage.setOnTouchListener(this);
        openAttach.setOnClickListener(this);

        takePhoto.setOnClickListener(this);
        selectPhoto.setOnClickListener(this);

        takeVideo.setOnClickListener(this);
        selectVideo.setOnClickListener(this);

        selectPlace.setOnClickListener(this);
        selectContact.setOnClickListener(this);
        makeDraw.setOnClickListener(this);

		// Drives the typing indicator and swaps the send and voice buttons as the text changes.
		sendTextMessage.addTextChangedListener(new TextWatcher() {
			String prev;

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Keeps the old text so onTextChanged can tell typing from deleting; only growth
				// refreshes the indicator.
				prev = charSequence.toString();
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				if(charSequence.toString().trim().length()>0){
					if(prev.length() < charSequence.length()){
						// The first growing keystroke writes true under Typing/groupId/userId and
						// starts typingRunnable; later ones only reset the countdown to 1. Trace:
						// the runnable runs at once and takes 1 to 0; a second later it sees 0 and
						// writes false, so the flag clears one to two seconds after the last
						// keystroke.
						if(typingHandler == null){
							timerTyping = 1;
							Firebase userRef = myTyping.child(groupId).child(ParseUser.getCurrentUser().getObjectId());
							userRef.setValue(true);

				            typingHandler = new Handler();
				            typingHandler.post(typingRunnable);
						}else{
							timerTyping = 1;
						}
					}

                    // Non-blank text shows the send button; blank or whitespace-only text shows
                    // the voice button instead.
                    sendMessage.setVisibility(View.VISIBLE);
                    voiceMessage.setVisibility(View.GONE);
				}else{
                    sendMessage.setVisibility(View.GONE);
                    voiceMessage.setVisibility(View.VISIBLE);
                }

			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		// Focusing the text box folds away an open attach menu; losing focus hides the soft
		// keyboard, which showHideMenuAttach relies on when it clears focus.
		sendTextMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
                    if(menuAttach.isShown()){
						showHideMenuAttach();
					}
				}else{
                    //hide keyboard
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(sendTextMessage.getWindowToken(), 0);
				}
			}
		});

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// On each scroll, marks visible incoming messages that are still "Delivered" as "Read"
		// both in Firebase and in the local copy, then picks the transcript mode.
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if(mItems != null && mItems.size() > 0) {
                    // Assumes list positions match mItems indexes one to one, as the adapter is
                    // built on mItems.
                    for(int p = firstVisibleItem; p < (visibleItemCount + firstVisibleItem); p++){
                        Message message = mItems.get(p);
                        if(message.getStatus().equals("Delivered") && !message.getUserId().equals(ParseUser.getCurrentUser().getObjectId())){
                            Firebase userRefMessage = myRefMessages.child(groupId).child(message.getKey());
                            Map<String, Object> statusUpdate = new HashMap<String, Object>();
                            statusUpdate.put("status", "Read");
                            userRefMessage.updateChildren(statusUpdate);

                            message.setStatus("Read");
                            adapter.notifyDataSetChanged();
                        }
                    }

                    // When the last row is visible and its bottom fits in the list, ALWAYS_SCROLL
                    // keeps new messages scrolled into view; otherwise NORMAL leaves a user
                    // reading older messages where they are.
                    if (((getListView().getLastVisiblePosition() == getListView().getAdapter().getCount() - 1)
                            && (getListView().getChildAt(getListView().getChildCount() - 1).getBottom() <= getListView().getHeight()))) {
                        getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    } else {
                        getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
                    }
                }
			}
		});

		getListView().setOnItemLongClickListener(this);
		getListView().setOnItemClickListener(this);
		// disable the list divider
		getListView().setDivider(null);
		// Set the list choice mode to multiple
		getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// inflate the menu in the action bar
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.menu_action_mode, menu);
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				// Deleting only removes nodes in Firebase; the rows leave mItems when
				// onChildRemoved fires.
				if (item.getItemId() == R.id.action_delete) {
					// Calls getSelectedIds method from ListViewMessagesAdapter Class
					SparseBooleanArray selected = adapter
							.getSelectedIds();
					// Captures all selected ids with a loop
					Message selecteditem;
					short selectedSize = (short)selected.size();
					for (byte i = 0; i < selectedSize; i++) {
						if (selected.valueAt(i)) {
							selecteditem = adapter.getItem(selected.keyAt(i));
							deleteMessage(selecteditem.getKey());
						}
					}
					// Close CAB
					mode.finish();
					return true;
				} else if (item.getItemId() == R.id.action_copy || item.getItemId() == R.id.action_share) {
					// Calls getSelectedIds method from ListViewMessagesAdapter Class
					SparseBooleanArray selected = adapter
							.getSelectedIds();
					// Builds one string from the selection, putting a newline before each index
					// after the first. Incoming messages use the translation in the reader's
					// language when present, own messages use their text. Example: own "Hi" then a
					// received message translated to "Hola" gives "Hi\nHola".
					String texto = "";
					// Captures all selected ids with a loop
					Message selecteditem;
					short selectedSize = (short)selected.size();
					for (byte i = 0; i < selectedSize; i++) {
						if (i > 0 && i < selectedSize) {
							texto += "\n";
						}
						if (selected.valueAt(i)) {
							selecteditem = adapter.getItem(selected.keyAt(i));
							if (!selecteditem.getUserId().equals(ParseUser.getCurrentUser().getObjectId()) && selecteditem.getTranslations().containsKey(myLang)) {
								texto += selecteditem.getTranslations().get(myLang);
							}else{
								texto += selecteditem.getText();
							}
						}
					}
					if (item.getItemId() == R.id.action_copy) {
						setClipboard(texto);
					} else {
						Intent share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(Intent.EXTRA_TEXT, texto);
						startActivity(Intent.createChooser(share, "Share!"));
					}
					mode.finish();
					return true;
				}
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Clears the adapter's selection when the action bar closes, whether by an action
				// or by back.
				adapter.removeSelection();
			}

			// Shows the number of checked rows as the bar title and mirrors the change into the
			// adapter's selection.
			@Override
			public void onItemCheckedStateChanged(ActionMode mode,
												  int position, long id, boolean checked) {
				// Capture total checked items
				final int checkedCount = getListView()
						.getCheckedItemCount();
				// Set the CAB title according to total checked items
				mode.setTitle(checkedCount + "");
				// Calls toggleSelection method from ListViewMessagesAdapter Class
				adapter.toggleSelection(position);
			}
		});
	}

	/**
	 * Uses the pre-Honeycomb text ClipboardManager on old devices and ClipData on newer ones, then
	 * shows a short toast.
	 */
	@SuppressWarnings("deprecation")
	private void setClipboard(String text) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
					getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
					getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", text);
			clipboard.setPrimaryClip(clip);
		}
		Toast.makeText(getActivity(), "Copiado", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Removes the message node; the list updates through onChildRemoved.
	 */
	private void deleteMessage(String messageID){
		Firebase firebase = myRefMessages.child(groupId).child(messageID);
	    firebase.removeValue();
	}

	/**
	 * The host must implement OnFragmentInteractionListener or attaching throws; fragmentActive
	 * hands this fragment to it.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
			mListener.fragmentActive(this);
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	/**
	 * Acts by message type. Tapping the audio message already playing stops it, and runnableAudio
	 * then resets its row. Another audio message gets a fresh player, because a used MediaPlayer
	 * cannot take a new data source without a reset; prepare blocks until the clip is ready.
	 * Video, picture and location go to the host.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Message mensajes = mItems.get(position);

		if (mensajes.getType().equals("audio")) {
			if(audioKeyActive != null && mensajes.getKey().equals(audioKeyActive)) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
			}else{

                if(mediaPlayer != null){
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }

                    mediaPlayer.release();
                    mediaPlayer = null;

                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }

				try {
					// An audio message without an audio URL is ignored.
					if (mensajes.getAudio() != null) {
						mediaPlayer.setDataSource(mensajes.getAudio());
						mediaPlayer.prepare();
						mediaPlayer.start();

                        startAudio(mensajes, view);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (mensajes.getType().equals("video")) {
			Uri vidUri = Uri.parse(mensajes.getVideo());
			mListener.showVideo(vidUri);
		}

		if (mensajes.getType().equals("picture")) {
			mListener.showImage(mensajes.getPicture());
		}

		if (mensajes.getType().equals("location")) {
			mListener.showLocation(mensajes.getLatitude(), mensajes.getLongitude());
		}
	}

	/**
	 * Returns false, leaving the long press unconsumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Message message = mItems.get(position);
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
        mGoogleApiClient.connect();
	}

	/**
	 * Stores the number of entries in counterDelivered as the counter of the user's own recent
	 * entry, then disconnects the Places client, detaches the message listener and releases the
	 * player.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
        myRefRecents.child(myRecent).child("counter").setValue(counterDelivered.size());
        mGoogleApiClient.disconnect();
        queryRef.removeEventListener(mConnectedListener);
        mediaPlayer.release();
        mediaPlayer = null;
	}


	/**
	 * Handles every launched picker or capture by request code; cancelled results do nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode == Activity.RESULT_OK) {
			// The thumbnail path comes from MediaStore; when none exists the path is empty, the
			// File does not exist, bMap stays null and the video goes without a thumbnail. The
			// whole video is read into memory before upload.
			Uri videoUri = data.getData();

			File imgFile =  new File(getThumbnailPathForLocalFile(getActivity(), videoUri));
			Bitmap bMap = null;

			if(imgFile.exists()){
				bMap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			}

			try {
				InputStream iStream = getActivity().getContentResolver().openInputStream(videoUri);
				byte[] inputData = getBytes(iStream);
				iStream.close();
				sendMessageTypeVideo(inputData, bMap, videoUri);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
			// The camera wrote to the path saved under LAST_PHOTO by getOutputMediaFileProfile,
			// since EXTRA_OUTPUT leaves no data in the result. Both bitmaps are capped at 1280 px
			// on the longer side; sendMessageTypePhoto makes the thumbnail smaller through JPEG
			// quality 50.
			Bitmap imageBitmap = scaleDownLargeImageWithAspectRatio(BitmapFactory.decodeFile(sharedPreferences.getString(getString(R.string.LAST_PHOTO), "")), 1280);
            Bitmap imageBitmapThumb = scaleDownLargeImageWithAspectRatio(BitmapFactory.decodeFile(sharedPreferences.getString(getString(R.string.LAST_PHOTO), "")), 1280);

            sendMessageTypePhoto(imageBitmap, imageBitmapThumb);
        }

		if (requestCode == PLACE_PICKER_REQUEST && resultCode == Activity.RESULT_OK) {
			Place place = PlacePicker.getPlace(getActivity(), data);
			sendMessageTypeLocation(place.getLatLng().latitude, place.getLatLng().longitude);
		}

		// The drawing screen returns its saved file in "pathPic", and that same file becomes the
		// target the scaled JPEG is written back to.
		if (requestCode == REQUEST_MAKE_DRAW && resultCode == Activity.RESULT_OK) {
			String pathPic = data.getStringExtra("pathPic");

			archivoPhotoPhat = new File(pathPic);

			Bitmap imageBitmap = scaleDownLargeImageWithAspectRatio(BitmapFactory.decodeFile(pathPic), 1280);
            Bitmap imageBitmapThumb = scaleDownLargeImageWithAspectRatio(BitmapFactory.decodeFile(pathPic), 1280);

            sendMessageTypePhoto(imageBitmap, imageBitmapThumb);
        }

		if (requestCode == PHOTO_PICKER_REQUEST && resultCode == Activity.RESULT_OK) {
			// Resolves the picked content URI to a file path through MediaStore's DATA column
			// before decoding.
			Uri selectedImage = data.getData();

			String pathPic = getRealPathFromURI(selectedImage);
			// The scaled copy is written to the app's cache, so the picked photo stays as it is.
			archivoPhotoPhat = new File(getActivity().getCacheDir(), "picked_photo.jpg");

			Bitmap imageBitmap = scaleDownLargeImageWithAspectRatio(BitmapFactory.decodeFile(pathPic), 1280);
			Bitmap imageBitmapThumb = scaleDownLargeImageWithAspectRatio(BitmapFactory.decodeFile(pathPic), 1280);

			sendMessageTypePhoto(imageBitmap, imageBitmapThumb);
		}

		if (requestCode == VIDEO_PICKER_REQUEST && resultCode == Activity.RESULT_OK) {
			Uri videoUri = data.getData();
			Log.e("file location", videoUri.toString());

			File imgFile = new File(getThumbnailPathForLocalFile(getActivity(), videoUri));
			Log.e("fiel size", imgFile.length() + "");

			// Picked videos must be under 10485760 bytes, which is 10 MiB; larger ones only show a
			// toast. Example: a 12 MB file is refused.
			if(new File(getRealPathFromURI(videoUri)).length() < 10485760L){
				Bitmap bMap = null;
				if(imgFile.exists()){
					bMap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				}

				try {
					InputStream iStream = getActivity().getContentResolver().openInputStream(videoUri);
					byte[] inputData = getBytes(iStream);
					iStream.close();
					sendMessageTypeVideo(inputData, bMap, videoUri);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else{
				Toast.makeText(getActivity(), "El video es demasiado grande", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Handles the translate toggle, the send button and each attach option; every attach option
	 * also folds the menu away.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
            case R.id.translate_opt:
                // Flips the flag applied to later outgoing messages and colours the icon primary
                // when on, gray when off.
                needsTranslate = !needsTranslate;
                if (needsTranslate) {
                    needTranslate.setColorFilter(getResources().getColor(R.color.colorPrimary));
                }else{
                    needTranslate.setColorFilter(getResources().getColor(R.color.gray));
                }
                break;

			case R.id.files_opt:
				showHideMenuAttach();
				break;
			case R.id.send_message:
				sendMessageTypeText();
				break;

			case R.id.take_photo: {
				// Creates a timestamped file and stores its path in preferences, so
				// onActivityResult can find the photo even though the camera returns no data with
				// EXTRA_OUTPUT.
				archivoPhotoPhat = getOutputMediaFileProfile();

				Uri outputFileUri = Uri.fromFile(archivoPhotoPhat);
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

				// A null resolveActivity means no app handles the intent, so nothing is launched.
				if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
					startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
				}

				showHideMenuAttach();
				break;
            }

			case R.id.select_photo: {
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);

				photoPickerIntent.setType("image/*");
				startActivityForResult(photoPickerIntent, PHOTO_PICKER_REQUEST);

				showHideMenuAttach();
				break;
            }

			case R.id.take_video: {
				Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				// Quality 0 asks the camera app for low-quality video.
				takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);

				if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
					startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
				}
				showHideMenuAttach();
				break;
            }

			case R.id.select_video: {
				Intent videoPickerIntent = new Intent(Intent.ACTION_PICK);
				videoPickerIntent.setType("video/*");

				startActivityForResult(videoPickerIntent, VIDEO_PICKER_REQUEST);

				showHideMenuAttach();
				break;
			}

		case R.id.select_place: {
			PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
			try {
				// Play services errors are only logged; the menu still closes.
				startActivityForResult(builder.build(getActivity()), PLACE_PICKER_REQUEST);
			} catch (GooglePlayServicesRepairableException e) {
				e.printStackTrace();
			} catch (GooglePlayServicesNotAvailableException e) {
				e.printStackTrace();
			}

			showHideMenuAttach();
			break;
		}

		// Only folds the menu away.
		case R.id.select_contact:

			showHideMenuAttach();
			break;

		case R.id.make_draw: {

			Intent intent = new Intent(getActivity(), FingerPrintActivity.class);
			startActivityForResult(intent, REQUEST_MAKE_DRAW);

			showHideMenuAttach();
			break;
		}
	}
}

	/**
	 * Toggles the attach menu with a slide; opening clears the text box focus, which hides the
	 * keyboard through its focus listener.
	 */
	private void showHideMenuAttach(){
		if (menuAttach.isShown()) {
			slideToLeft(menuAttach);
		} else {
			menuAttach.setVisibility(View.VISIBLE);
			slideToRight(menuAttach);
			sendTextMessage.clearFocus();
		}
	}

	/**
	 * Slides in from one width to the left over 200 ms; the caller makes the view visible first.
	 */
	public void slideToRight(View view){
		TranslateAnimation animate = new TranslateAnimation(
				-view.getWidth(),                 // fromXDelta
				0,                 // toXDelta
				0,  // fromYDelta
				0);                // toYDelta
		animate.setDuration(200);
		view.startAnimation(animate);
	}

	/**
	 * Slides out to the left over 200 ms and sets GONE when the animation ends, so isShown stays
	 * true while it moves.
	 */
	public void slideToLeft(final View view){
		TranslateAnimation animate = new TranslateAnimation(
				0,                 // fromXDelta
				-view.getWidth(),                 // toXDelta
				0,  // fromYDelta
				0);                // toYDelta
		animate.setDuration(200);
		view.startAnimation(animate);

		animate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});
	}

	/**
	 * Host callbacks; location arrives as the latitude and longitude strings stored in the
	 * message.
	 */
	public interface OnFragmentInteractionListener {
		void fragmentActive(ConversationFragment fragment);
		void sendMessage(Message mensaje);
		void showLocation(String latitude, String longitude);
		void showVideo(Uri videoUri);
		void showImage(String picture);
        }

	/**
	 * Attaches a child listener to the conversation ordered by priority and keeps it so onDestroy
	 * can detach it; onChildAdded fires for existing children as well as new ones.
	 */
	public void startFirebaseListener(String groupId){
        queryRef = myRefMessages.child(groupId).orderByPriority();

        mConnectedListener = queryRef.addChildEventListener(new ChildEventListener() {
				@Override
				public void onChildAdded(DataSnapshot dataSnapshot, String s) {

					// Each added message is kept only if createdTime is 0 or its numeric date is
					// later. Own messages are added as they are; an incoming text flagged for
					// translation that lacks the reader's language is added and also sent to
					// translateMessage. Every add re-sorts the whole list. Example: createdTime
					// 1500 drops a message dated 1400.
					Message message = dataSnapshot.getValue(Message.class);

					if(createdTime != 0) {
						if (Double.parseDouble(message.getDate()) > createdTime) {
                            if (message.getUserId().equals(myUserId)) {
                                mItems.add(message);
                                sortItems();
                            }else{
                                if (message.getType().equals("text") && message.getNeedsTranslation() == 1 && !message.getTranslations().containsKey(myLang)) {
                                    mItems.add(message);
                                    sortItems();
                                    translateMessage(message);
                                } else {
                                    mItems.add(message);
                                    sortItems();
                                }
                            }
						}
					}else{
                        if (message.getUserId().equals(myUserId)) {
                            mItems.add(message);
                            sortItems();
                        }else{
                            if (message.getType().equals("text") && message.getNeedsTranslation() == 1 && !message.getTranslations().containsKey(myLang)) {
                                mItems.add(message);
                                sortItems();
                                translateMessage(message);
                            } else {
                                mItems.add(message);
                                sortItems();
                            }
                        }
                    }
				}

				@Override
				public void onChildChanged(DataSnapshot dataSnapshot, String s) {
					onMessageChanged(dataSnapshot);
				}

				@Override
				public void onChildRemoved(DataSnapshot dataSnapshot) {
					// Removes the first message with the snapshot key; break is needed because
					// removing inside a for-each would make the next iteration throw
					// ConcurrentModificationException.
					for (Message tmp : mItems) {
						if (tmp.getKey().equals(dataSnapshot.getKey())) {
							mItems.remove(tmp);
							break;
						}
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
	 * Replaces the stored message with the same key by the new snapshot; changes to messages not
	 * in the list, such as those filtered by createdTime, are ignored.
	 */
	private void onMessageChanged(DataSnapshot dataSnapshot) {
		for (Message i : mItems) {
			if (i.getKey().equals(dataSnapshot.getKey())) {
				Message nuevo = dataSnapshot.getValue(Message.class);
				mItems.set(mItems.indexOf(i), nuevo);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Sorts by date parsed as double, so "5" comes before "40" unlike text order; a date that is
	 * not numeric throws NumberFormatException.
	 */
	private void sortItems() {
 	    Collections.sort(mItems, new Comparator<Message>() {
	    	public int compare(Message m1, Message m2) {
	    	    return Double.compare(Double.parseDouble(m1.getDate()), Double.parseDouble(m2.getDate()));
	    	}
		});

		adapter.notifyDataSetChanged();
	}

    /**
     * Records the sent message in the recent-chat entries and requests a push. Kind codes: text 0,
     * picture 1, location 2, audio 3, video 4, any other type 0.
     */
    private void updateRecents(Message mensaje) {
        int tipo = 0;
        if (mensaje.getType().equals("text")) {
            tipo = 0;
        } else if (mensaje.getType().equals("audio")) {
            tipo = 3;
        } else if (mensaje.getType().equals("video")) {
            tipo = 4;
        } else if (mensaje.getType().equals("picture")) {
            tipo = 1;
        } else if (mensaje.getType().equals("location")) {
            tipo = 2;
        }


        // Short ids call sendPushToGroup and set lastMessage, date and lastUser on the user's own
        // entry and on each id in recentsGroup, incrementing each of those counters; longer ids
        // call sendPushToUser for profileId, update userRecent with its counter, then the user's
        // own entry without one.
        if (groupId.length() < 11) {

			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("groupId", groupId);
			params.put("kind", tipo);
			params.put("description", ParseUser.getCurrentUser().getString("fullname"));

			// Result and error of the cloud call are ignored.
			ParseCloud.callFunctionInBackground("sendPushToGroup", params, new FunctionCallback<String>() {
				public void done(String response, ParseException e) {
				}
			});

            //My recent

            Firebase userRefMessage1 = myRefRecents.child(myRecent).child("lastMessage");
            userRefMessage1.setValue(mensaje);

            Firebase userRefMessage = myRefRecents.child(myRecent);
            userRefMessage.child("date").setValue(mensaje.getDate());
            userRefMessage.child("lastUser").setValue(ParseUser.getCurrentUser().getObjectId());

            for (String recentID : recentsGroup) {
                //My contact in recent
                Firebase userRefMessage3 = myRefRecents.child(recentID).child("lastMessage");
                userRefMessage3.setValue(mensaje);

                Firebase userRefMessage2 = myRefRecents.child(recentID);
                userRefMessage2.child("date").setValue(mensaje.getDate());
                userRefMessage2.child("lastUser").setValue(ParseUser.getCurrentUser().getObjectId());

                Firebase counterRef = myRefRecents.child(recentID).child("counter");
                // Increments run as transactions so concurrent senders do not overwrite each
                // other's count: a missing counter becomes 1, otherwise it goes up by one, for
                // example 4 to 5. The cast expects the stored count to read back as a Long.
                counterRef.runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        if (mutableData.getValue() == null) {
                            mutableData.setValue(1);
                        } else {
                            mutableData.setValue((Long) mutableData.getValue() + 1);
                        }

                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(FirebaseError firebaseError, boolean b, DataSnapshot dataSnapshot) {
                    }
                });
            }
        }else{

			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("recipientId", profileId);
			params.put("groupId", groupId);
			params.put("kind", tipo);
			params.put("description", ParseUser.getCurrentUser().getString("fullname"));

			ParseCloud.callFunctionInBackground("sendPushToUser", params, new FunctionCallback<String>() {
				public void done(String response, ParseException e) {
				}
			});

            Firebase contactUser3 = myRefRecents.child(userRecent).child("lastMessage");
            contactUser3.setValue(mensaje);

            Firebase contactUser = myRefRecents.child(userRecent);
            contactUser.child("date").setValue(mensaje.getDate());
            contactUser.child("lastUser").setValue(ParseUser.getCurrentUser().getObjectId());

            Firebase counterRef = myRefRecents.child(userRecent).child("counter");
            counterRef.runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    if (mutableData.getValue() == null) {
                        mutableData.setValue(1);
                    } else {
                        mutableData.setValue((Long) mutableData.getValue() + 1);
                    }

                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(FirebaseError firebaseError, boolean b, DataSnapshot dataSnapshot) {
                }
            });

            //Mio en recents

            Firebase userRefMessage1 = myRefRecents.child(myRecent).child("lastMessage");
            userRefMessage1.setValue(mensaje);

            Firebase userRefMessage = myRefRecents.child(myRecent);
            userRefMessage.child("date").setValue(mensaje.getDate());
            userRefMessage.child("lastUser").setValue(ParseUser.getCurrentUser().getObjectId());
        }

    }

    /**
     * Posts the text, its source language and the reader's language in lower case to the
     * translation service. For each output entry matching that language, the text is stored under
     * the upper-case language key and the whole message is rewritten in Firebase, which comes back
     * through onChildChanged. Failures leave the message untranslated.
     */
    private void translateMessage(final Message message) {
		try {
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("text", message.getText());
			jsonParams.put("source_lang", message.getLanguage());
			jsonParams.put("target_lang", myLang.toLowerCase());

			StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

			RestHTTP.postTranslate("/translate", entity, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					if(response.has("output")) {
						try {
							JSONArray respuesta = response.getJSONArray("output");
							for (int i = 0; i < respuesta.length(); i++) {
								JSONObject idioma = respuesta.getJSONObject(i);

								if(idioma.has("lang") && idioma.getString("lang").equals(myLang.toLowerCase())) {
                                    message.getTranslations().put(idioma.getString("lang").toUpperCase(), idioma.getString("text"));

                                    updateMessagesTranslate(message);
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				}
			}, getActivity());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * Overwrites the whole message node with the local copy.
     */
    private void updateMessagesTranslate(Message message){
		Firebase personMessage = myRefMessages.child(groupId).child(message.getKey());
		personMessage.setValue(message);
	}

	/**
	 * Records from the CAMCORDER source into an MPEG-4 AAC file at 44100 Hz. When no file can be
	 * made or prepare throws IOException, nothing starts and sendAudio stays false, so release
	 * discards instead of sending.
	 */
	public void grabar() {
        if (recorder == null) {
            recorder = new MediaRecorder();
        }

		try {
			archivoAudio = getOutputMediaFileAudio();

			if (archivoAudio != null) {
				recorder.setOutputFile(archivoAudio.getAbsolutePath());
				recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				recorder.setAudioSamplingRate(44100);
				recorder.prepare();
				recorder.start();
				startTime = System.nanoTime();
				sendAudio = true;
			}
		} catch (IOException ioe) {
		}
	}
	/**
	 * Returns a timestamped .mp4 under "SpeakOn/SpeakOn Audios" on external storage, or null when
	 * the folder cannot be created, and asks the media scanner to index it.
	 */
	private File getOutputMediaFileAudio() {
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "SpeakOn/SpeakOn Audios/");

		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				return null;
			}
		}

		File mediaFile = new File(mediaStorageDir.getPath() + File.separator + new Date().getTime() + ".mp4");
		getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mediaFile)));
        return mediaFile;
	}

	/**
	 * Same as the audio variant but a .jpg under the images folder; it also stores the path under
	 * LAST_PHOTO with apply, which updates the in-memory preferences at once, so the camera result
	 * can read it back.
	 */
	private File getOutputMediaFileProfile() {
	    File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "SpeakOn/SpeakOn Images/");

		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				return null;
			}
		}

		File mediaFile = new File(mediaStorageDir.getPath() + File.separator + new Date().getTime() + ".jpg");
		getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mediaFile)));

		sharedPreferencesEdit.putString(getString(R.string.LAST_PHOTO), mediaFile.getAbsolutePath());
		sharedPreferencesEdit.apply();
        return mediaFile;
	}

	/**
	 * Reads the stream to its end in 1 KB chunks and returns all bytes; the caller closes the
	 * stream.
	 */
	public byte[] getBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
	
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
		    byteBuffer.write(buffer, 0, len);
		}
	
		return byteBuffer.toByteArray();
	}
	
	/**
	 * Caps the longer side at scaleSize while keeping the aspect ratio; smaller images keep their
	 * size. Example: 4000 x 3000 with 1280 gives 1280 x 960. A null bitmap, as decodeFile returns
	 * for unreadable files, throws NullPointerException.
	 */
	Bitmap scaleDownLargeImageWithAspectRatio(Bitmap image, int scaleSize) {
	    double newimageHeight = 0, newimageWidth = 0;
	    double imageHeight = image.getHeight();
	    double imageWidth = image.getWidth();
	
	    if ((imageWidth > scaleSize) || (imageHeight > scaleSize)) {
	        if (imageHeight > imageWidth) {
	            newimageHeight = scaleSize;
	            newimageWidth = newimageHeight * (imageWidth / imageHeight);
	        } else {
	            newimageWidth = scaleSize;
	            newimageHeight = newimageWidth * (imageHeight / imageWidth);
	        }
	    } else {
	        newimageHeight = imageHeight;
	        newimageWidth = imageWidth;
	    }
	
	    return Bitmap.createScaledBitmap(image, (int) newimageWidth, (int) newimageHeight, true);
	}
	
	/**
	 * Countdown read by typingRunnable; a null typingHandler means no countdown is running, so the
	 * next growing keystroke writes true again.
	 */
	int timerTyping = 0;
	Handler typingHandler;

	/**
	 * Runs once a second; at 0 it writes false to the typing flag and drops its handler, otherwise
	 * it decrements and reschedules itself.
	 */
	Runnable typingRunnable = new Runnable() {
		public void run() {
			if (timerTyping == 0) {
				Firebase userRef = myTyping.child(groupId).child(ParseUser.getCurrentUser().getObjectId());
				userRef.setValue(false);

				typingHandler.removeCallbacks(this);
				typingHandler = null;

			} else {
				timerTyping--;
				typingHandler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Sends only if something remains after removing spaces, pushing first to get a key that goes
	 * into the message itself. The default time zone is switched to UTC while the Calendar is made
	 * and restored after the write. The translations map starts with the sender's own language
	 * mapped to the text. The box is cleared either way.
	 */
	private void sendMessageTypeText() {
		String textoMensaje = sendTextMessage.getText().toString();

		if (textoMensaje.replace(" ", "").length() > 0) {
			Firebase refMessage = myRefMessages.child(groupId);
			Firebase userRefMessage = refMessage.push();

			TimeZone tz = TimeZone.getDefault();
			TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
			Calendar fecha = Calendar.getInstance();

			String language = ParseUser.getCurrentUser().getString("language");
			String nombre = ParseUser.getCurrentUser().getString("fullname");

			Map<String, String> translations = new HashMap<String, String>();
			translations.put(language, textoMensaje);

			Message mensaje = new Message("", 0, "" + fecha.getTimeInMillis(), userRefMessage.getKey(), language, "", "", nombre, needsTranslate ? 1 : 0,
					"", 0, 0, "Delivered", textoMensaje, "", "text", ParseUser.getCurrentUser().getObjectId(), "", 0, translations);

			userRefMessage.setValue(mensaje);

			TimeZone.setDefault(tz);

            updateRecents(mensaje);
        }

		sendTextMessage.setText("");

	}

	/**
	 * Finishes a hold-to-record gesture. If recording started, it stops the recorder, reads the
	 * file, uploads it with the blocking save, pushes an audio message with the URL and whole
	 * seconds, and updates recents. Example: 3,400,000,000 ns becomes 3.4 s, stored as 3. Any
	 * exception, including the RuntimeException stop throws for an empty recording, releases and
	 * resets without sending; the else branch discards a cancelled or unstarted recording.
	 */
	private void sendMessageTypeAudio() {
		if(sendAudio) {
            if (recorder != null) {

                estimatedTime = System.nanoTime() - startTime;

                try {
                    if (estimatedTime >= 1) {
                        recorder.stop();
                        recorder.release();
                        recorder = null;

                        double seconds = (double) estimatedTime / 1000000000.0;

                        if (archivoAudio != null) {

                            try {

                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                BufferedInputStream in = new BufferedInputStream(new FileInputStream(archivoAudio));
                                byte[] buff = new byte[1024];
                                int read = 0;

                                while ((read = in.read(buff)) > 0) {
                                    out.write(buff, 0, read);
                                }
                                in.close();
                                out.flush();

                                byte[] audioBytes = out.toByteArray();
                                ParseFile file = new ParseFile("aduio.mp4", audioBytes);
                                file.save();

                                Firebase refMessage = myRefMessages.child(groupId);
                                Firebase userRefMessage = refMessage.push();

                                TimeZone tz = TimeZone.getDefault();
                                TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
                                Calendar fecha = Calendar.getInstance();

                                String language = ParseUser.getCurrentUser().getString("language");
                                String nombre = ParseUser.getCurrentUser().getString("fullname");

                                Map<String, String> translations = new HashMap<String, String>();

                                Message mensaje = new Message(file.getUrl(), (int) seconds, "" + fecha.getTimeInMillis(), userRefMessage.getKey(), language, "", "", nombre, needsTranslate ? 1 : 0, "",
                                        0, 0, "Delivered", "[Audio Message]", "", "audio", ParseUser.getCurrentUser().getObjectId(), "", 0, translations);

                                userRefMessage.setValue(mensaje);

                                TimeZone.setDefault(tz);

                                updateRecents(mensaje);

                                sendTextMessage.setText("");
                                grabandoAudio = false;

                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        recorder = null;
                        grabandoAudio = false;
                        sendTextMessage.setText("");
                        archivoAudio = null;
                        estimatedTime = 0;
                    }
                } catch (Exception e) {
                    if (recorder != null) {
                        recorder.release();
                    }
                    recorder = null;
                    grabandoAudio = false;
                    sendTextMessage.setText("");
                    archivoAudio = null;
                    estimatedTime = 0;
                }
            }
        }else{
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (RuntimeException e) {
                    // A recorder that never started, or got no data, has nothing to stop.
                }
                recorder.release();
            }
            recorder = null;
            grabandoAudio = false;
            sendTextMessage.setText("");
            archivoAudio = null;
            estimatedTime = 0;
        }

    }

	/**
	 * Uploads the video and, when bMap is not null, a JPEG thumbnail at quality 100 before writing
	 * the message. Without a thumbnail the message carries an empty one. The duration is the
	 * video's own, or 0 when it cannot be read.
	 */
	private void sendMessageTypeVideo(byte[] video, Bitmap bMap, Uri videoUri){
		try {

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			if (bMap != null) bMap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] byteArray = stream.toByteArray();

			ParseFile file = new ParseFile("video.mp4", video);
			// Uploads are blocking saves; a ParseException stops the send before any message is
			// written.
			file.save();

			ParseFile file2 = new ParseFile("thumbnail.jpg", byteArray);
			if (bMap != null) file2.save();

			MediaPlayer videoPlayer = MediaPlayer.create(getActivity(), videoUri);
			// Example: a 12500 ms video gives 12.5 seconds, stored as 12.
			double seconds = videoPlayer != null ? videoPlayer.getDuration() / 1000.0 : 0;
			if (videoPlayer != null) videoPlayer.release();

			Firebase refMessage = myRefMessages.child(groupId);
			Firebase userRefMessage = refMessage.push();

			TimeZone tz = TimeZone.getDefault();
			TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
			Calendar fecha = Calendar.getInstance();

			String language = ParseUser.getCurrentUser().getString("language");
			String nombre = ParseUser.getCurrentUser().getString("fullname");

			Map<String, String> translations = new HashMap<String, String>();

			Message mensaje = new Message("", 0, ""+fecha.getTimeInMillis(), userRefMessage.getKey(), language, "", "", nombre, needsTranslate ? 1 : 0, "",
					0, 0, "Delivered", "[Video Message]", bMap != null ? file2.getUrl() : "", "video", ParseUser.getCurrentUser().getObjectId(), file.getUrl(), (int)seconds, translations);

			userRefMessage.setValue(mensaje);

			TimeZone.setDefault(tz);

            updateRecents(mensaje);

			sendTextMessage.setText("");
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the full JPEG at quality 100 to archivoPhotoPhat, encodes the thumbnail at quality
	 * 50, uploads both with blocking saves and sends a picture message with their URLs and the
	 * image height and width. IO or upload errors show their message in a toast.
	 */
	private void sendMessageTypePhoto(Bitmap imageBitmap, Bitmap imageBitmapThumb){
        try {

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] byteArray = stream.toByteArray();

			archivoPhoto = archivoPhotoPhat;

			if(archivoPhoto != null){
				FileOutputStream fos = new FileOutputStream(archivoPhoto);
				fos.write(byteArray);
				fos.close();
				stream.close();
				stream = null;
				System.gc();

				stream = new ByteArrayOutputStream();
				imageBitmapThumb.compress(Bitmap.CompressFormat.JPEG, 50, stream);
				byte[] byteArray2 = stream.toByteArray();
				stream.close();
				stream = null;
				System.gc();

				ParseFile file = new ParseFile("picture.jpg", byteArray);
				file.save();

				ParseFile file2 = new ParseFile("thumbnail.jpg", byteArray2);
				file2.save();

				Firebase refMessage = myRefMessages.child(groupId);
				Firebase userRefMessage = refMessage.push();

				TimeZone tz = TimeZone.getDefault();
				TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
				Calendar fecha = Calendar.getInstance();

				String language = ParseUser.getCurrentUser().getString("language");
				String nombre = ParseUser.getCurrentUser().getString("fullname");

				Map<String, String> translations = new HashMap<String, String>();

				Message mensaje = new Message("", 0, "" + fecha.getTimeInMillis(), userRefMessage.getKey(), language, "", "", nombre, needsTranslate ? 1 : 0, file.getUrl(),
						imageBitmap.getHeight(), imageBitmap.getWidth(), "Delivered", "[Picture Message]", file2.getUrl(), "picture", ParseUser.getCurrentUser().getObjectId(), "", 0, translations);

				userRefMessage.setValue(mensaje);
				TimeZone.setDefault(tz);
                updateRecents(mensaje);
				sendTextMessage.setText("");
			}

		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
		} catch (ParseException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds a static map image URL centred on the point at zoom 18, 300 by 300 px, with a red
	 * marker there, and passes it in the constructor slot photo and video messages use for their
	 * thumbnail URL. Coordinates are stored as strings.
	 */
	private void sendMessageTypeLocation(double latitud, double longitud) {

		Firebase refMessage = myRefMessages.child(groupId);
		String url = "http://maps.google.com/maps/api/staticmap?center=" + latitud + "," + longitud + "&zoom=18&size=300x300&sensor=false&markers=color:red%7C" + latitud + "," + longitud;
		Firebase userRefMessage = refMessage.push();

		TimeZone tz = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Calendar fecha = Calendar.getInstance();

		String language = ParseUser.getCurrentUser().getString("language");
		String nombre = ParseUser.getCurrentUser().getString("fullname");

		Map<String, String> translations = new HashMap<String, String>();

		Message mensaje = new Message("", 0, ""+fecha.getTimeInMillis(), userRefMessage.getKey(), language, ""+latitud, ""+longitud, nombre, needsTranslate ? 1 : 0, "",
				0, 0, "Delivered", "[Location Message]", url, "location", ParseUser.getCurrentUser().getObjectId(), "", 0, translations);

		userRefMessage.setValue(mensaje);
		TimeZone.setDefault(tz);
        updateRecents(mensaje);

		sendTextMessage.setText("");
	}

	//Utility method to get thumbnail path from the local file stored on the SD card
	public static String getThumbnailPathForLocalFile(Activity context, Uri fileUri) {
		String filePath = "";
		long fileId = getFileId(context, fileUri);

		MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), fileId, MediaStore.Video.Thumbnails.MICRO_KIND, null);

		Cursor thumbCursor = context.managedQuery(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
				thumbColumns, MediaStore.Video.Thumbnails.VIDEO_ID + " = " + fileId, null, null);

		// Returns "" when no thumbnail row exists.
		if (thumbCursor.moveToFirst()) {
			filePath = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
		}

		return filePath;
	}

	//Get file id for the given video file
	public static long getFileId(Activity context, Uri fileUri) {
		Cursor fileCursor = context.managedQuery(fileUri, mediaColumns, null, null, null);
		long fileId = 0;
		if (fileCursor.moveToFirst()) {
			int idCol = fileCursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
			fileId = fileCursor.getInt(idCol);
		}
		return fileId;
	}




	/**
	 * Scale pop played on press; cancelled by finishAudioAnimations.
	 */
	AnimatorSet animationAudio = null;

	Vibrator vibratorAudio = null;


	/**
	 * Vibrates for 200 ms, pops the button through scale 1, 1.4, 1, 1.2 in 200 ms, then pulses
	 * alpha between 1 and 0.5 every 600 ms, reversing without end until finishAudioAnimations
	 * cancels it.
	 */
	public void startAudioAnimations(){
        vibratorAudio = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        vibratorAudio.vibrate(200);

		animationAudio = new AnimatorSet();
		animationAudio.playTogether(
				ObjectAnimator.ofFloat(voiceMessage, "scaleX", 1, 1.4f, 1, 1.2f),
				ObjectAnimator.ofFloat(voiceMessage, "scaleY", 1, 1.4f, 1, 1.2f)
		);
		animationAudio.setDuration(200).start();

        audioRecordingAnim = ObjectAnimator.ofFloat(voiceMessage, "alpha", 1, 0.5f);
        audioRecordingAnim.setDuration(600);
        audioRecordingAnim.setRepeatCount(ValueAnimator.INFINITE);
        audioRecordingAnim.setRepeatMode(ValueAnimator.REVERSE);
        audioRecordingAnim.start();
	}

	/**
	 * Cancels the vibration and both animations, then resets scale and alpha to 1, since the pop
	 * ends at 1.2 and a cancelled pulse can stop at any alpha.
	 */
	public void finishAudioAnimations(){
        if (vibratorAudio != null && vibratorAudio.hasVibrator()) {
            vibratorAudio.cancel();
        }

		if (animationAudio != null && animationAudio.isRunning()) {
			animationAudio.cancel();
		}

        if (audioRecordingAnim != null && audioRecordingAnim.isRunning()) {
            audioRecordingAnim.cancel();
        }

		ViewHelper.setScaleX(voiceMessage, 1);
		ViewHelper.setScaleY(voiceMessage, 1);
		ViewHelper.setAlpha(voiceMessage, 1);
        voiceMessage.setEnabled(true);
	}

	/**
	 * Runs the CursorLoader query synchronously on the calling thread and returns the DATA column
	 * of the first row; it throws if the column is missing.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };

		CursorLoader loader = new CursorLoader(getActivity(), contentUri, proj, null, null, null);
		Cursor cursor = loader.loadInBackground();

		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String result = cursor.getString(column_index);
		cursor.close();
		return result;
	}

    /**
     * Binds the active progress, duration and control views to the given row, picking the sent or
     * received layout by whether the message is the user's, after resetting the previous active
     * views to play and full duration. Only a new key posts runnableAudio; the same key just moves
     * the binding to a rebound row while the running loop continues.
     */
    public void startAudio(Message message, View itemView){
        if(audioHandler == null){
            audioHandler = new Handler();
        }

        if(audioKeyActive != null && audioKeyActive.equals(message.getKey())){
            if(activeProgressbar != null){
                activeProgressbar.setProgress(0);
                activeAudioDuration.setText(formatDuration(activeProgressbar.getMax()));
                activeAudioIcon.setImageResource(R.drawable.play);
            }

            if(message.getUserId().equals(ParseUser.getCurrentUser().getObjectId())){
                activeProgressbar = (ProgressBar) itemView.findViewById(R.id.audio_sending_progress);
                activeAudioDuration = (TextView) itemView.findViewById(R.id.audio_sending_duration);
                activeAudioIcon = (ImageView) itemView.findViewById(R.id.audio_sending_control);
            }else{
                activeProgressbar = (ProgressBar) itemView.findViewById(R.id.audio_received_progress);
                activeAudioDuration = (TextView) itemView.findViewById(R.id.audio_received_duration);
                activeAudioIcon = (ImageView) itemView.findViewById(R.id.audio_received_control);
            }

        }else{

            if(activeProgressbar != null){
                activeProgressbar.setProgress(0);
                activeAudioDuration.setText(formatDuration(activeProgressbar.getMax()));
                activeAudioIcon.setImageResource(R.drawable.play);
            }

            audioKeyActive = message.getKey();

            if(message.getUserId().equals(ParseUser.getCurrentUser().getObjectId())){
                activeProgressbar = (ProgressBar) itemView.findViewById(R.id.audio_sending_progress);
                activeAudioDuration = (TextView) itemView.findViewById(R.id.audio_sending_duration);
                activeAudioIcon = (ImageView) itemView.findViewById(R.id.audio_sending_control);
            }else{
                activeProgressbar = (ProgressBar) itemView.findViewById(R.id.audio_received_progress);
                activeAudioDuration = (TextView) itemView.findViewById(R.id.audio_received_duration);
                activeAudioIcon = (ImageView) itemView.findViewById(R.id.audio_received_control);
            }

			audioHandler.post(runnableAudio);
        }
    }


	/**
	 * Stopping playback here lets runnableAudio see it stopped and reset the row.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if(mediaPlayer != null && mediaPlayer.isPlaying()){
			mediaPlayer.stop();
		}
    }

    /**
     * Every 200 ms while playing, shows elapsed seconds as progress and remaining time as max
     * minus elapsed. Example: max 30 at 12400 ms gives progress 12 and "00:18". When playback ends
     * or the player is gone, it clears the active key, stops rescheduling and resets the row.
     */
    Runnable runnableAudio = new Runnable() {
        public void run() {
			if(mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					audioHandler.postDelayed(this, 200);
					//updatear
					if (activeProgressbar != null && activeAudioDuration != null && activeAudioDuration != null) {
						activeProgressbar.setProgress(mediaPlayer.getCurrentPosition()/1000);
						activeAudioDuration.setText(formatDuration(activeProgressbar.getMax() - mediaPlayer.getCurrentPosition()/1000));
						activeAudioIcon.setImageResource(R.drawable.stop);
					}
				} else {
					//Detener
					audioKeyActive = null;

					audioHandler.removeCallbacks(this);
					audioHandler = null;

					if (activeProgressbar != null) {
						activeProgressbar.setProgress(0);
						activeAudioDuration.setText(formatDuration(activeProgressbar.getMax()));
						activeAudioIcon.setImageResource(R.drawable.play);
					}
				}
			}else{
				if (activeProgressbar != null) {
					activeProgressbar.setProgress(0);
					activeAudioDuration.setText(formatDuration(activeProgressbar.getMax()));
					activeAudioIcon.setImageResource(R.drawable.play);
				}

				audioHandler.removeCallbacks(this);
				audioHandler = null;
				audioKeyActive = null;
			}
        }
	};

    /**
     * Formats seconds as mm:ss; 125 gives 2 minutes and 125 minus 120, so "02:05". The product is
     * int arithmetic, so inputs above 2147483 seconds overflow before widening to long.
     */
    public String formatDuration(int seconds){
        long millis = seconds * 1000;

        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        );
    }
}
