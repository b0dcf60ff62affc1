/*
 * Runs the sign-up screen: it validates a full name, a username, an email and a chosen language as
 * the user types, optionally captures a profile photo, and then creates the account on a Parse
 * server. Each text watcher flips one success flag and paints its check icon, and the username
 * flag only turns true after a debounced server query finds no user with that name. A camera photo
 * is cropped to a 512-pixel square plus a 200-pixel thumbnail, written back to external storage
 * and kept as JPEG bytes for upload. On submit, the picture and thumbnail are uploaded one after
 * the other before sign-up, and profile values are queued on a shared preferences editor. Those
 * edits are applied only when sign-up succeeds, after which the activity opens MainActivity and
 * finishes.
 */
package me.tordatix.speakon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.CursorLoader;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.tordatix.speakon.adapters.LangAdapter;
import me.tordatix.speakon.utils.SpeakonConstants;
import me.tordatix.speakon.utils.TFCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    CircleImageView picProfile;
    ScrollView registerContent;
    LinearLayout selectIdiom;
    TextView termText, nameIcon, userIcon, idiomIcon,
            emailIcon, checkNameIcon, checkUserIcon, checkIdiomIcon,
            checkEmailIcon, userNameText, userUsernameText, userIdiomText, userEmailText, registerBtn;
    EditText userNameInput, userUsernameInput, userEmailInput;
    TextView userIdiomInput;

    /**
     * Language entries read from the localized asset and sorted by name in getJsonLangs; the same
     * list instance backs the picker adapter.
     */
    List<JSONObject> jsonLangs = new ArrayList<>();

    SharedPreferences sharedPreferences;
    /**
     * One editor is shared by the whole activity: uploadDataRegister queues the profile values on
     * it, and signUpCallBack either applies them or replaces the editor to drop them.
     */
    SharedPreferences.Editor sharedPreferencesEdit;
    /**
     * selectedLanguage stays empty until a picker row is chosen; countryCode is the SIM's ISO
     * country, and an empty value skips phone_number at sign-up.
     */
    String selectedLanguage, countryCode;

    private Matcher matcher;
    private Pattern pattern;

    /**
     * Each flag mirrors the latest check of one field; startRegister submits only when all three
     * are true and a language is chosen.
     */
    boolean nameSuccess, usernameSuccess, emailSuccess;

    /**
     * pictureFileProfile stays null until a photo is processed, and uploadDataRegister uses that
     * null to pick the sign-up path without a picture.
     */
    File pictureFileProfile = null, pictureFileProfileThumb = null;
    /**
     * Country entries from countries.json keyed by their "code" value; with a duplicate code the
     * last entry wins.
     */
    HashMap<String, JSONObject> jsonObjectHashMap;
    ParseQuery<ParseUser> query = null;
    /**
     * Latest username text, read by the debounce runnable and by the stale-reply check in
     * checkUserName.
     */
    String usernameToCheck = "";

    /**
     * JPEG bytes of the 512-pixel picture and of the 200-pixel thumbnail, filled in
     * onActivityResult and uploaded as ParseFiles.
     */
    byte[] byteArray, byteArray2;

    /**
     * time counts the remaining 500 ms ticks before the username query; handler is non-null only
     * while a countdown is running.
     */
    int time = 0;
    Handler handler = null;

    /**
     * Debounce for the username check. Each keystroke resets time to 2, so the query fires on the
     * third tick after the last change: typing just after a tick gives ticks at 500 ms (2 to 1),
     * 1000 ms (1 to 0) and 1500 ms (check), so the wait is 1 to 1.5 seconds.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (time == 0) {
                // Stops and forgets the handler so the next qualifying keystroke starts a fresh
                // countdown instead of joining this one.
                handler.removeCallbacks(this);
                handler = null;

                // The text may have shrunk or gained a space since the countdown began; such input
                // is marked invalid without a query.
                if (usernameToCheck.length() > 0 && !usernameToCheck.contains(" ")) {
                    checkUserName(usernameToCheck);
                } else {
                    usernameSuccess = false;
                    checkUserIcon.setText(getString(R.string.icon_cancel));
                    checkUserIcon.setBackgroundResource(R.drawable.circle_red);
                }
            } else {
                time--;
                handler.postDelayed(this, 500);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Kept for building phone_number at sign-up.
        countryCode = tm.getSimCountryIso();

        sharedPreferences = getSharedPreferences(getString(R.string.SPEAKON_PREFERENCES), Context.MODE_PRIVATE);
        sharedPreferencesEdit = sharedPreferences.edit();

        registerContent = (ScrollView) findViewById(R.id.register_content);
        selectIdiom = (LinearLayout) findViewById(R.id.select_language);
        picProfile = (CircleImageView) findViewById(R.id.add_image);
        termText = (TextView) findViewById(R.id.terms_text);
        nameIcon = (TextView) findViewById(R.id.name_icon);
        userIcon = (TextView) findViewById(R.id.user_icon);
        idiomIcon = (TextView) findViewById(R.id.idiom_icon);
        emailIcon = (TextView) findViewById(R.id.email_icon);
        checkNameIcon = (TextView) findViewById(R.id.check_name_icon);
        checkUserIcon = (TextView) findViewById(R.id.check_user_icon);
        checkIdiomIcon = (TextView) findViewById(R.id.check_idiom_icon);
        checkEmailIcon = (TextView) findViewById(R.id.check_email_icon);
        userNameText = (TextView) findViewById(R.id.user_name_text);
        userUsernameText = (TextView) findViewById(R.id.user_username_text);
        userIdiomText = (TextView) findViewById(R.id.user_idiom_text);
        userEmailText = (TextView) findViewById(R.id.user_email_text);
        userNameInput = (EditText) findViewById(R.id.user_name_input);
        userUsernameInput = (EditText) findViewById(R.id.user_username_input);
        userIdiomInput = (TextView) findViewById(R.id.user_idiom_input);
        userEmailInput = (EditText) findViewById(R.id.user_email_input);
        registerBtn = (TextView) findViewById(R.id.registrar);

        // Switches these icon views to the icon font so the icon_* strings render as glyphs.
        TFCache.apply(this, nameIcon, "font/icomoon.ttf");
        TFCache.apply(this, userIcon, "font/icomoon.ttf");
        TFCache.apply(this, emailIcon, "font/icomoon.ttf");
        TFCache.apply(this, idiomIcon, "font/icomoon.ttf");
        TFCache.apply(this, checkIdiomIcon, "font/icomoon.ttf");
        TFCache.apply(this, checkNameIcon, "font/icomoon.ttf");
        TFCache.apply(this, checkUserIcon, "font/icomoon.ttf");
        TFCache.apply(this, checkEmailIcon, "font/icomoon.ttf");

        // Both assets are loaded before any listener can fire, so the picker list and country map
        // are ready; a read or parse error leaves them empty.
        getJsonLangs();
        getCountries();

        // Builds the terms sentence from four localized fragments, two of them wrapped as links;
        // LinkMovementMethod below makes those links respond to taps.
        termText.setText(Html.fromHtml(getString(R.string.term_text1) + "<a href=\"https://www.google.com.mx/?gfe_rd=cr&ei=xXdCVo-oOe2F-ATC3K6wAQ\">&nbsp;" + getString(R.string.term_text2) + "&nbsp;</a>" + getString(R.string.term_text3) + "&nbsp;<a href=\"https://www.youtube.com/\">" + getString(R.string.term_text4) + "</a>"));
        termText.setMovementMethod(LinkMovementMethod.getInstance());

        // Compiled once here and reused by validate on every email keystroke.
        pattern = Pattern.compile(SpeakonConstants.EMAIL_REGEX);

        selectedLanguage = "";

        nameSuccess = false;
        usernameSuccess = false;
        emailSuccess = false;

        userNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A name needs at least four characters; for example "Ana" stays red while "Anna"
                // turns green.
                if (s.toString().length() > 3) {
                    nameSuccess = true;
                    checkNameIcon.setText(getString(R.string.icon_ok_fat));
                    checkNameIcon.setBackgroundResource(R.drawable.circle_green_success);
                } else {
                    nameSuccess = false;
                    checkNameIcon.setText(getString(R.string.icon_cancel));
                    checkNameIcon.setBackgroundResource(R.drawable.circle_red);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        userUsernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit invalidates the previous result at once, so the flag never stays true
                // for text that has not been checked.
                usernameSuccess = false;
                usernameToCheck = s.toString();
                checkUserIcon.setText(getString(R.string.icon_cancel));
                checkUserIcon.setBackgroundResource(R.drawable.circle_red);

                // Only a candidate of four or more characters with no space arms the countdown;
                // shorter text stays red with no query. While a countdown is running, a keystroke
                // only resets time and posts nothing new.
                if (usernameToCheck.length() > 3 && !usernameToCheck.contains(" ")) {
                    time = 2;
                    if (handler == null) {
                        handler = new Handler();
                        handler.postDelayed(runnable, 500);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        userEmailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text of five or more characters is matched against the full email pattern;
                // shorter text is rejected without matching.
                if (s.toString().length() > 4) {
                    if (validate(s.toString())) {
                        emailSuccess = true;
                        checkEmailIcon.setText(getString(R.string.icon_ok_fat));
                        checkEmailIcon.setBackgroundResource(R.drawable.circle_green_success);
                    } else {
                        emailSuccess = false;
                        checkEmailIcon.setText(getString(R.string.icon_cancel));
                        checkEmailIcon.setBackgroundResource(R.drawable.circle_red);
                    }
                } else {
                    emailSuccess = false;
                    checkEmailIcon.setText(getString(R.string.icon_cancel));
                    checkEmailIcon.setBackgroundResource(R.drawable.circle_red);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        selectIdiom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLanguage();
            }
        });

        picProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // The field is set only once a photo is taken (onActivityResult), so a cancelled
                // camera leaves the registration without a picture.
                File outputFile = getOutputMediaFileProfile();
                // Null means the profile folder could not be created, so the camera is not
                // launched.
                if (outputFile == null) {
                    Snackbar.make(registerContent, getString(R.string.error_file), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    return;
                }
                Uri outputFileUri = Uri.fromFile(outputFile);

                // The camera writes the full-size photo to this file, whose path
                // getOutputMediaFileProfile also stored as LAST_PHOTO for onActivityResult.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

                // Launches only when some app handles the capture intent; request code 100 is
                // matched in onActivityResult.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(takePictureIntent, 100);
                }
            }
        });

        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRegister();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the capture started with code 100 and a confirmed photo; a cancelled
        // capture changes nothing.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            // Decodes the photo from the LAST_PHOTO path and center-crops it to 512x512; the
            // thumbnail is that square scaled to 200x200 without filtering.
            Bitmap imageBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(sharedPreferences.getString(getString(R.string.LAST_PHOTO), "")), 512, 512);
            Bitmap imageBitmapThumb = Bitmap.createScaledBitmap(imageBitmap, 200, 200, false);
            ByteArrayOutputStream stream, stream2;

            try {
                pictureFileProfile = new File(sharedPreferences.getString(getString(R.string.LAST_PHOTO), ""));

                stream = new ByteArrayOutputStream();
                stream2 = new ByteArrayOutputStream();

                // Both are JPEG at quality 100, and these byte arrays are the exact content later
                // sent to the server.
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                imageBitmapThumb.compress(Bitmap.CompressFormat.JPEG, 100, stream2);
                byteArray = stream.toByteArray();
                byteArray2 = stream2.toByteArray();

                pictureFileProfileThumb = getOutputMediaFileProfileThumb();

                // Without a thumbnail folder the files are not written and the preview is not
                // updated, although the byte arrays and pictureFileProfile are already set.
                if (pictureFileProfileThumb != null) {
                    // Overwrites the camera's full-size photo with the cropped 512-pixel JPEG, so
                    // the local picture matches the uploaded one.
                    FileOutputStream fos = new FileOutputStream(pictureFileProfile);
                    fos.write(byteArray);
                    fos.close();

                    FileOutputStream fos2 = new FileOutputStream(pictureFileProfileThumb);
                    fos2.write(byteArray2);
                    fos2.close();

                    picProfile.setImageBitmap(imageBitmap);

                    System.gc();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the file references and requests garbage collection.
        pictureFileProfile = null;
        pictureFileProfileThumb = null;
        System.gc();
    }

    /**
     * Returns the fixed profile photo file under external storage, creating the folder if needed,
     * and records its absolute path as LAST_PHOTO so onActivityResult can find the photo. Returns
     * null only when the folder is missing and cannot be created, in which case nothing is
     * recorded.
     */
    private File getOutputMediaFileProfile() {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "SpeakOn/SpeakOn Profile/");
        File mediaFile;

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                mediaFile = null;
            } else {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "Profile.jpg");
                // Notifies the media scanner about this path so the gallery can index the file.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mediaFile)));

                sharedPreferencesEdit.putString(getString(R.string.LAST_PHOTO), mediaFile.getAbsolutePath());
                sharedPreferencesEdit.apply();
            }
        } else {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "Profile.jpg");
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mediaFile)));

            sharedPreferencesEdit.putString(getString(R.string.LAST_PHOTO), mediaFile.getAbsolutePath());
            sharedPreferencesEdit.apply();
        }

        return mediaFile;
    }

    /**
     * Same folder logic as getOutputMediaFileProfile but for the Thumbnails subfolder, and the
     * path is not stored in preferences, since onActivityResult uses the returned file directly.
     */
    private File getOutputMediaFileProfileThumb() {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "SpeakOn/SpeakOn Profile/Thumbnails");
        File mediaFile;

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                mediaFile = null;
            } else {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "Profile.jpg");
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mediaFile)));
            }
        } else {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "Profile.jpg");
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mediaFile)));
        }

        return mediaFile;
    }

    /**
     * Asks the server for the first user whose username equals the argument and sets
     * usernameSuccess and the icon from the reply: a found user means taken (red),
     * OBJECT_NOT_FOUND means free (green), and any other error leaves the flag false with a yellow
     * question icon. The query is started on the UI thread.
     */
    public void checkUserName(final String username) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (username.length() > 3 && !username.contains(" ")) {
                    // Kept in a field, so each check replaces the previous query reference.
                    query = ParseUser.getQuery();
                    query.whereEqualTo("username", username);
                    query.getFirstInBackground(new GetCallback<ParseUser>() {
                        public void done(ParseUser object, ParseException e) {
                            // A reply for text the user has since changed is stale.
                            if (!username.equals(usernameToCheck)) return;
                            if (object != null) {
                                usernameSuccess = false;
                                checkUserIcon.setText(getString(R.string.icon_cancel));
                                checkUserIcon.setBackgroundResource(R.drawable.circle_red);
                            } else {
                                // Here object is null, and the error code tells a free name from a
                                // failed request.
                                if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                                    usernameSuccess = true;
                                    checkUserIcon.setText(getString(R.string.icon_ok_fat));
                                    checkUserIcon.setBackgroundResource(R.drawable.circle_green_success);
                                } else {
                                    usernameSuccess = false;
                                    checkUserIcon.setText(getString(R.string.icon_interrogation));
                                    checkUserIcon.setBackgroundResource(R.drawable.circle_yellow);
                                }
                            }
                        }
                    });
                } else {
                    usernameSuccess = false;
                    checkUserIcon.setText(getString(R.string.icon_cancel));
                    checkUserIcon.setBackgroundResource(R.drawable.circle_red);
                }
            }
        });
    }

    /**
     * Requires the whole string to match EMAIL_REGEX, not just a part of it; the matcher is kept
     * in a field and replaced on every call.
     */
    public boolean validate(final String email) {
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Fills jsonLangs from langs_es.json when the idioma resource is "es" in any case, and from
     * langs_en.json otherwise, then sorts the entries by name.
     */
    private void getJsonLangs() {
        try {
            InputStream is;

            if (getString(R.string.idioma).toLowerCase().equals("es")) {
                is = getAssets().open("langs_es.json");
            } else {
                is = getAssets().open("langs_en.json");
            }

            // The whole asset is read in one call into a buffer sized by available().
            int size = is.available();
            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();

            JSONArray json = new JSONArray(new String(buffer, "UTF-8"));

            for (int i = 0; i < json.length(); i++) {
                json.getJSONObject(i);
                jsonLangs.add(json.getJSONObject(i));
            }

            // Sorting uses String.compareTo, so order is case-sensitive and by character code; an
            // entry without "name" compares as equal to the other after its stack trace is
            // printed.
            Collections.sort(jsonLangs, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    int compare = 0;

                    try {
                        compare = o1.getString("name").toString().compareTo(o2.getString("name").toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return compare;
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the sorted languages in a cancelable dialog; choosing a row stores its "code" as
     * selectedLanguage and shows "name (code)" in the input, so a row with name English and code
     * en displays "English (en)".
     */
    private void selectLanguage() {
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.dialog_langs, null);

            final ListView langList = (ListView) dialogView.findViewById(R.id.languages_list);
            final LangAdapter adapter = new LangAdapter(RegisterActivity.this, R.layout.adapter_lang, jsonLangs);

            langList.setAdapter(adapter);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setView(dialogView);
            dialogBuilder.setCancelable(true);

            final AlertDialog dialog = dialogBuilder.show();

            langList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final JSONObject json = adapter.getItem(position);

                    try {
                        // Any exception while reading the row is ignored and the dialog stays
                        // open.
                        checkIdiomIcon.setBackgroundResource(R.drawable.circle_green_success);

                        selectedLanguage = json.getString("code");
                        userIdiomInput.setText(json.getString("name") + " (" + json.getString("code") + ")");

                        dialog.dismiss();
                    } catch (Exception e) {

                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The language needs at least two characters, which an empty selection never has; otherwise,
     * or when any field flag is false, only the error_data Snackbar is shown.
     */
    private void startRegister() {
        if (selectedLanguage.length() > 1 && nameSuccess && emailSuccess && usernameSuccess) {
            uploadDataRegister(userNameInput.getText().toString(), userUsernameInput.getText().toString(),
                    userEmailInput.getText().toString(), selectedLanguage);

        } else {
            Snackbar.make(registerContent, getString(R.string.error_data), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    /**
     * Shared by both sign-up paths in uploadDataRegister.
     */
    SignUpCallback signUpCallBack = new SignUpCallback() {
        @Override
        public void done(ParseException e) {
            if (e == null) {
                // Commits the profile values queued before signUpInBackground, including
                // USER_REGISTER, only now that the account exists.
                sharedPreferencesEdit.apply();

                // Links this device's installation to the new user and resets its badge count; the
                // save runs in the background and its result is not awaited.
                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                installation.put("user", ParseUser.getCurrentUser());
                installation.put("badge", 0);
                installation.saveInBackground();

                // MainActivity takes over, and finish removes this screen from the back stack.
                Intent mainActivity = new Intent(RegisterActivity.this, MainActivity.class);
                startActivity(mainActivity);
                finish();
            } else {
                // Drop the pending edits, so no later apply() marks a user registered who was not signed up.
                sharedPreferencesEdit = sharedPreferences.edit();
                Snackbar.make(registerContent, e.getMessage(), Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }
        }
    };

    /**
     * Creates the account, with a picture when pictureFileProfile is set. In that path the full
     * picture is saved first and the thumbnail only after it succeeds, and sign-up starts only
     * after both, so file.getUrl() is available and both files can be attached. Without a picture
     * the same fields are sent minus picture and thumbnail. An upload error shows its message and
     * stops before anything is queued on the editor.
     */
    private void uploadDataRegister(final String name, final String username, final String email, final String idiom) {
        if (pictureFileProfile != null) {
            // The stored file must still exist on disk, although the uploaded content comes from
            // byteArray rather than from the file.
            if (pictureFileProfile.exists()) {
                final ParseFile file = new ParseFile("picture.jpg", byteArray);

                file.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            final ParseFile file2 = new ParseFile("thumbnail.jpg", byteArray2);

                            file2.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        ParseUser user = new ParseUser();

                                        user.setUsername(username);
                                        // Password and digitsID both come from the stored
                                        // USER_DIGITS_ID value.
                                        user.setPassword(sharedPreferences.getString(getString(R.string.USER_DIGITS_ID), ""));
                                        user.setEmail(email);

                                        user.put("digitsID", sharedPreferences.getString(getString(R.string.USER_DIGITS_ID), ""));
                                        user.put("language", idiom);
                                        user.put("emailCopy", email);

                                        // phone_number is set only when the SIM country is known.
                                        // A stored number already containing '+' is used as is;
                                        // otherwise the country's "lada_sms" value is prepended,
                                        // so SIM country "mx" looks up key "MX" in
                                        // jsonObjectHashMap.
                                        if (countryCode.length() > 0) {
                                            try {
                                                if (sharedPreferences.getString(getString(R.string.USER_CELLPHONE), "").contains("+")) {
                                                    user.put("phone_number", sharedPreferences.getString(getString(R.string.USER_CELLPHONE), ""));
                                                } else {
                                                    user.put("phone_number", jsonObjectHashMap.get(countryCode.toUpperCase()).getString("lada_sms") + sharedPreferences.getString(getString(R.string.USER_CELLPHONE), ""));
                                                }
                                            } catch (JSONException ex) {
                                                ex.printStackTrace();
                                            }
                                        }

                                        user.put("chatNotifications", true);
                                        user.put("groupNotifications", true);
                                        user.put("fullname", name);
                                        user.put("fullname_lower", name.toLowerCase());
                                        user.put("picture", file);
                                        user.put("thumbnail", file2);

                                        // These edits are only queued; signUpCallBack applies them
                                        // on success or discards them on failure.
                                        sharedPreferencesEdit.putBoolean(getString(R.string.USER_REGISTER), true);
                                        sharedPreferencesEdit.putString(getString(R.string.USER_IDIOM), idiom);
                                        sharedPreferencesEdit.putString(getString(R.string.USER_EMAIL), email);
                                        sharedPreferencesEdit.putString(getString(R.string.USER_FULLNAME), name);
                                        sharedPreferencesEdit.putString(getString(R.string.USER_USERNAME), username);
                                        sharedPreferencesEdit.putString(getString(R.string.USER_SERVER_PIC), file.getUrl());
                                        sharedPreferencesEdit.putString(getString(R.string.USER_LOCAL_PIC), pictureFileProfile.getAbsolutePath());

                                        user.signUpInBackground(signUpCallBack);
                                    } else {
                                        Snackbar.make(registerContent, e.getMessage(), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                    }
                                }
                            });
                        } else {
                            Snackbar.make(registerContent, e.getMessage(), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        }
                    }
                }, new ProgressCallback() {
                    // Required by this saveInBackground overload; progress is ignored.
                    @Override
                    public void done(Integer percentDone) {

                    }
                });
            } else {
                // Shown when the photo file has gone from disk since it was taken.
                Snackbar.make(registerContent, getString(R.string.error_file), Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }
        } else {
            // No photo was taken, so the same user is built without picture fields.
            ParseUser user = new ParseUser();

            user.setUsername(username);
            user.setPassword(sharedPreferences.getString(getString(R.string.USER_DIGITS_ID), ""));
            user.setEmail(email);

            user.put("digitsID", sharedPreferences.getString(getString(R.string.USER_DIGITS_ID), ""));
            user.put("language", idiom);
            user.put("emailCopy", email);

            if (countryCode.length() > 0) {
                try {
                    if (sharedPreferences.getString(getString(R.string.USER_CELLPHONE), "").contains("+")) {
                        user.put("phone_number", sharedPreferences.getString(getString(R.string.USER_CELLPHONE), ""));
                    } else {
                        user.put("phone_number", jsonObjectHashMap.get(countryCode.toUpperCase()).getString("lada_sms") + sharedPreferences.getString(getString(R.string.USER_CELLPHONE), ""));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            user.put("chatNotifications", true);
            user.put("groupNotifications", true);
            user.put("fullname", name);
            user.put("fullname_lower", name.toLowerCase());

            // Queued like in the picture path, minus the picture entries.
            sharedPreferencesEdit.putBoolean(getString(R.string.USER_REGISTER), true);
            sharedPreferencesEdit.putString(getString(R.string.USER_IDIOM), idiom);
            sharedPreferencesEdit.putString(getString(R.string.USER_EMAIL), email);
            sharedPreferencesEdit.putString(getString(R.string.USER_FULLNAME), name);
            sharedPreferencesEdit.putString(getString(R.string.USER_USERNAME), username);

            user.signUpInBackground(signUpCallBack);
        }
    }

    /**
     * Builds jsonObjectHashMap from countries.json, keyed by each entry's "code"; a read or parse
     * error leaves the map empty or partly filled.
     */
    public void getCountries() {
        jsonObjectHashMap = new HashMap<>();

        try {
            InputStream is = getAssets().open("countries.json");
            int size = is.available();
            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();

            JSONArray json = new JSONArray(new String(buffer, "UTF-8"));
            for (int i = 0; i < json.length(); i++) {
                jsonObjectHashMap.put(json.getJSONObject(i).getString("code"), json.getJSONObject(i));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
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
}
