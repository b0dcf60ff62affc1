/*
 * Shows the signed-in Parse user's profile and lets them edit full name, email, language and
 * photo, then saves the edits back to that user. onCreate binds the views and listeners, caches
 * the current user in myData and fills the screen through showMyData. Every edit path (typing, the
 * language dialog, a photo result) ends in checkDataChange, which sets existChanges and rebuilds
 * the menu so the save item shows only while something differs from the stored user. A new photo
 * is held as two JPEG byte arrays and written to files on external storage. saveChanges either
 * saves the text fields directly or first uploads both images as ParseFiles, one after the other.
 */
package me.tordatix.speakon;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.CursorLoader;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.tordatix.speakon.adapters.LangAdapter;
import me.tordatix.speakon.structures.SpeakOnContacts;

import org.json.JSONObject;

public class MyProfileAtivity extends AppCompatActivity {

    ImageView myPhoto;
    TextView nullPhoto;
    TextView userName;
    EditText name;
    EditText email;
    TextView idioma;
    TextView telefono;
    FloatingActionButton changePic;
    ParseUser myData;
    LinearLayout editName;
    LinearLayout editEmail;
    LinearLayout editIdioma;
    ImageView iconEmail;
    ImageView iconName;
    /**
     * byteArray holds the full 512-pixel JPEG of the last chosen photo and byteArray2 its
     * 200-pixel thumbnail. A non-null byteArray is what sends saveChanges down the upload path,
     * and a successful upload resets only byteArray.
     */
    byte[] byteArray;
    byte[] byteArray2;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor sharedPreferencesEdit;
    /**
     * Uppercase language code that saveChanges writes. showMyData sets it from the stored user,
     * and a pick in the language dialog replaces it.
     */
    String selectedLanguage;

    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    int SELECT_PHOTO = 58;
    /**
     * Set when the photo button is tapped so the camera apps can write there. The camera branch of
     * onActivityResult reads that file back and then overwrites it with the cropped image.
     */
    File pictureFileProfile = null;
    File pictureFileProfileThumb = null;

    /**
     * Read by onCreateOptionsMenu to decide whether the save item is visible. Only checkDataChange
     * and the two success paths of saveChanges set it.
     */
    boolean existChanges;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile_ativity);

        // The keyboard stays hidden on entry. The edit toggles switch the window to adjust-resize
        // only when a field is opened.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The editor is kept in a field because the photo save path writes the server and local
        // picture paths through it.
        sharedPreferences = getSharedPreferences(getString(R.string.SPEAKON_PREFERENCES), MODE_PRIVATE);
        sharedPreferencesEdit = sharedPreferences.edit();
        myPhoto = (ImageView) findViewById(R.id.profile_image);
        nullPhoto = (TextView) findViewById(R.id.profile_null);
        userName = (TextView) findViewById(R.id.username);
        name = (EditText) findViewById(R.id.name);
        email = (EditText) findViewById(R.id.email);
        idioma = (TextView) findViewById(R.id.idioma);
        telefono = (TextView) findViewById(R.id.telefono);
        changePic = (FloatingActionButton) findViewById(R.id.open_menu);
        editIdioma = (LinearLayout) findViewById(R.id.edit_idioma);
        editEmail = (LinearLayout) findViewById(R.id.edit_email);
        editName = (LinearLayout) findViewById(R.id.edit_nombre);
        iconEmail  = (ImageView) findViewById(R.id.icon_edit_email);
        iconName = (ImageView) findViewById(R.id.icon_edit_name);

        editIdioma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLanguage();
            }
        });

        editEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row acts as a toggle. If the field is already editable, tapping cancels the
                // edit and restores the stored email. Otherwise it clears the field, focuses it
                // and opens the keyboard. Clearing fires the text watcher, and an empty email
                // differs from the stored one, so the save item appears at once.
                if(email.isEnabled()){
                    email.setEnabled(false);
                    email.setText(myData.getEmail());
                    iconEmail.setImageResource(R.drawable.edit);
                }else {
                    email.setEnabled(true);
                    email.setText("");
                    email.requestFocus();

                    // Resizing keeps the focused field visible above the keyboard.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE ) ;
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(email, InputMethodManager.SHOW_IMPLICIT);

                    iconEmail.setImageResource(android.R.drawable.ic_delete);
                }
            }
        });

        editName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the email row. After clearing, though, an empty name fails the
                // length test in checkDataChange, so clearing the name alone does not show the
                // save item.
                if(name.isEnabled()){
                    name.setEnabled(false);
                    name.setText(myData.getString("fullname"));
                    iconName.setImageResource(R.drawable.edit);
                }else {
                    name.setEnabled(true);
                    name.setText("");
                    name.requestFocus();

                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE ) ;
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(name, InputMethodManager.SHOW_IMPLICIT);

                    iconName.setImageResource(android.R.drawable.ic_delete);
                }
            }
        });

        // The name and email fields re-check for changes while typing.
        TextWatcher dataWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Also fires on programmatic setText calls from the toggles and showMyData.
                // Because checkDataChange reads myData, onCreate assigns myData before the first
                // showMyData call.
                checkDataChange();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        name.addTextChangedListener(dataWatcher);
        email.addTextChangedListener(dataWatcher);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // All later comparisons and saves work against this cached user object. showMyData then
        // fills every field from it.
        myData = ParseUser.getCurrentUser();
        showMyData();

        changePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a chooser whose main intent is a gallery pick. It adds one explicit
                // capture intent for each installed camera activity, and each of those intents is
                // told through EXTRA_OUTPUT to write into pictureFileProfile.
                List<Intent> cameraIntents = new ArrayList<Intent>();
                pictureFileProfile = getOutputMediaFileProfile();
                // A null file means the folder could not be created, so no picker is shown.
                if (pictureFileProfile == null) {
                    Toast.makeText(MyProfileAtivity.this, getString(R.string.error_file), Toast.LENGTH_SHORT).show();
                    return;
                }
                final Uri uriSavedImage = Uri.fromFile(pictureFileProfile);
                final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                final List<ResolveInfo> listCam = getPackageManager().queryIntentActivities(captureIntent, 0);
                for (final ResolveInfo res : listCam) {
                    final String packageName = res.activityInfo.packageName;
                    final Intent intent = new Intent(captureIntent);
                    intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    intent.setPackage(packageName);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
                    cameraIntents.add(intent);
                }

                final Intent galleryIntent = new Intent();
                galleryIntent.setType("image/*");
                galleryIntent.setAction(Intent.ACTION_PICK);

                // The chooser is given an empty title. The camera intents are added as extra
                // initial choices.
                final Intent chooserIntent = Intent.createChooser(galleryIntent, "");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));

                startActivityForResult(chooserIntent, SELECT_PHOTO);
            }
        });

    }

    /**
     * Shows a dialog listing the entries of SpeakOnContacts.jsonLangs. A tap stores the picked
     * code and label, closes the dialog and re-checks for changes. Any failure while building the
     * dialog is only printed.
     */
    private void selectLanguage(){
        try{
            LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_langs, null);
            ListView langList = (ListView) view.findViewById(R.id.languages_list);

            final LangAdapter adapter = new LangAdapter(this, R.layout.adapter_lang, SpeakOnContacts.jsonLangs);
            langList.setAdapter(adapter);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(view);
            builder.setCancelable(true);
            // builder.show both creates and displays the dialog. The returned reference is kept so
            // the item listener can dismiss it.
            final AlertDialog dialog = builder.show();

            langList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    JSONObject json = adapter.getItem(position);
                    try {
                        // For example, code "es" gives selectedLanguage "ES", and the label shown
                        // is languages.get("es"). A JSON error is swallowed, which leaves the
                        // selection and the dialog as they were.
                        selectedLanguage = json.getString("code").toUpperCase();
                        idioma.setText(SpeakOnContacts.languages.get(json.getString("code").toLowerCase()));
                        dialog.dismiss();
                        checkDataChange();
                    }catch (Exception e){}
                }
            });

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_my_profile, menu);
        // Every menu icon is tinted with the primary text color. mutate gives each drawable its
        // own state, so the tint does not spread to other users of the same resource.
        for(int i=0;i<menu.size();i++){
            Drawable drawable = menu.getItem(i).getIcon();
            if(drawable != null) {
                drawable.mutate();
                drawable.setColorFilter(getResources().getColor(R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
            }
        }

        // This runs again after each invalidateOptionsMenu call, which is how the save item
        // follows existChanges.
        MenuItem item = menu.findItem(R.id.action_save);
        if(existChanges){
            item.setVisible(true);
        }else{
            item.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()){
            // The up arrow closes the screen without saving.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_save:
                saveChanges();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for the photo request is handled. A cancel leaves the earlier
        // photo state untouched.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PHOTO) {
                // No result intent means the camera wrote the photo to pictureFileProfile
                boolean isCamera = (data == null);
                boolean isGallery = (data != null);

                if (isCamera) {
                    // Reads back the file the camera app was asked to write.
                    Bitmap yourSelectedImage = BitmapFactory.decodeFile(pictureFileProfile.getAbsolutePath());
                    ExifInterface ei = null;
                    try {
                        ei = new ExifInterface(pictureFileProfile.getAbsolutePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // When EXIF cannot be read, the orientation is treated as normal and no
                    // rotation is applied.
                    int orientation = ei == null ? ExifInterface.ORIENTATION_NORMAL : ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                    Bitmap selectedImageResized;
                    Bitmap rotatedBitmap = null;
                    Matrix matrix = new Matrix();
                    // Only the three rotation values change the matrix. Any other tag value, such
                    // as a mirrored one, leaves the identity matrix.
                    switch(orientation) {

                        case ExifInterface.ORIENTATION_ROTATE_90:
                            matrix.postRotate(90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            matrix.postRotate(180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            matrix.postRotate(270);
                            break;
                    }

                    // extractThumbnail scales and center-crops to a 512×512 square before rotation
                    // is applied. For example, a 4000×3000 photo becomes its central square scaled
                    // to 512. A 90-degree turn of that square is still 512×512.
                    selectedImageResized = ThumbnailUtils.extractThumbnail(yourSelectedImage, 512, 512);
                    rotatedBitmap = Bitmap.createBitmap(selectedImageResized, 0, 0, selectedImageResized.getWidth(), selectedImageResized.getHeight(), matrix, true);

                    myPhoto.setImageBitmap(rotatedBitmap);
                    // The 200×200 thumbnail is scaled from the already rotated image, without
                    // filtering.
                    Bitmap imageBitmapThumb = Bitmap.createScaledBitmap(rotatedBitmap, 200, 200, false);

                    try {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        ByteArrayOutputStream stream2 = new ByteArrayOutputStream();

                        // Both images are encoded at JPEG quality 100. These bytes are what
                        // saveChanges uploads and what is written to disk.
                        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        imageBitmapThumb.compress(Bitmap.CompressFormat.JPEG, 100, stream2);
                        byteArray = stream.toByteArray();
                        byteArray2 = stream2.toByteArray();

                        // If the thumbnail folder cannot be created, the method returns before
                        // either file is written and before checkDataChange runs. The byte arrays
                        // are already set at that point.
                        pictureFileProfileThumb = getOutputMediaFileProfileThumb();
                        if (pictureFileProfileThumb == null) {
                            return;
                        }

                        // Overwrites the camera's full-size original with the cropped, rotated
                        // JPEG.
                        FileOutputStream fos = new FileOutputStream(pictureFileProfile);
                        fos.write(byteArray);
                        fos.close();

                        FileOutputStream fos2 = new FileOutputStream(pictureFileProfileThumb);
                        fos2.write(byteArray2);
                        fos2.close();

                        System.gc();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (isGallery) {
                    Uri selectedImage = data.getData();
                    String filePath = getRealPathFromURI(selectedImage);
                    // A provider that gives no file path (a cloud or document provider) is not read.
                    if (filePath == null) {
                        Toast.makeText(this, getString(R.string.error_file), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The picked file is only read. The write below puts the cropped JPEG in the app's
                    // own Profile.jpg, and saveChanges stores that path as the local picture.
                    pictureFileProfile = getOutputMediaFileProfile();
                    // From here on, the gallery branch does the same decode, rotate, crop and
                    // encode as the camera branch, but reads the picked file's path.
                    Bitmap yourSelectedImage = BitmapFactory.decodeFile(filePath);
                    ExifInterface ei = null;
                    try {
                        ei = new ExifInterface(filePath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    int orientation = ei == null ? ExifInterface.ORIENTATION_NORMAL : ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                    Bitmap selectedImageResized;
                    Bitmap rotatedBitmap = null;
                    Matrix matrix = new Matrix();
                    switch(orientation) {

                        case ExifInterface.ORIENTATION_ROTATE_90:
                            matrix.postRotate(90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            matrix.postRotate(180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            matrix.postRotate(270);
                            break;
                    }

                    selectedImageResized = ThumbnailUtils.extractThumbnail(yourSelectedImage, 512, 512);
                    rotatedBitmap = Bitmap.createBitmap(selectedImageResized, 0, 0, selectedImageResized.getWidth(), selectedImageResized.getHeight(), matrix, true);

                    myPhoto.setImageBitmap(rotatedBitmap);
                    Bitmap imageBitmapThumb = Bitmap.createScaledBitmap(rotatedBitmap, 200, 200, false);

                    try {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        ByteArrayOutputStream stream2 = new ByteArrayOutputStream();

                        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        imageBitmapThumb.compress(Bitmap.CompressFormat.JPEG, 100, stream2);
                        byteArray = stream.toByteArray();
                        byteArray2 = stream2.toByteArray();

                        pictureFileProfileThumb = getOutputMediaFileProfileThumb();
                        if (pictureFileProfileThumb == null) {
                            return;
                        }

                        FileOutputStream fos = new FileOutputStream(pictureFileProfile);
                        fos.write(byteArray);
                        fos.close();

                        FileOutputStream fos2 = new FileOutputStream(pictureFileProfileThumb);
                        fos2.write(byteArray2);
                        fos2.close();

                        System.gc();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Runs after either branch completes, so the save item appears once both byte
                // arrays are set.
                checkDataChange();
            }
        }
    }

    /**
     * && binds tighter than ||, so the test is: both image arrays set, or the name differs and is
     * longer than three characters after trimming, or the language label differs, or the email
     * differs. For example, a stored "Ana María" edited to "Ana" fails the name term (length 3),
     * while "Ana M" passes it.
     */
    private void checkDataChange(){
        if((byteArray != null && byteArray2 != null) ||
                !name.getText().toString().equals(myData.getString("fullname")) &&
                name.getText().toString().trim().length() > 3 ||
                !idioma.getText().toString().equals(SpeakOnContacts.languages.get(myData.getString("language").toLowerCase())) ||
                !email.getText().toString().equals(myData.getEmail())){
            existChanges = true;
        }else{
            existChanges = false;
        }

        // Forces onCreateOptionsMenu to run again so the save item follows existChanges.
        invalidateOptionsMenu();
    }

    private void saveChanges(){
        // With no new photo, the user is saved directly with the blocking save() on the calling
        // thread. With a photo, the upload chain runs instead.
        if(byteArray == null){
            try{
                myData.setEmail(email.getText().toString());
                // selectedLanguage is set by showMyData in onCreate, so it holds the stored code
                // unless the dialog replaced it.
                myData.put("language", selectedLanguage.toUpperCase());
                myData.put("fullname", name.getText().toString());
                // A lowercase copy of the name is stored next to the name itself.
                myData.put("fullname_lower", name.getText().toString().toLowerCase());
                myData.save();

                existChanges = false;
                // showMyData reloads every field from the saved user and re-runs checkDataChange.
                showMyData();
                invalidateOptionsMenu();

                Toast.makeText(this, "Tu perfil se ha actualizado", Toast.LENGTH_SHORT).show();
            }catch (ParseException e){
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }else{
            // The uploads are chained: the picture first, then the thumbnail in its callback, then
            // the user save in the thumbnail's callback. A failure at any step shows its message
            // and stops the chain, so the user record is changed only after both files are stored.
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
                                    try{
                                        myData.setEmail(email.getText().toString());
                                        myData.put("language", selectedLanguage.toUpperCase());
                                        myData.put("fullname", name.getText().toString());
                                        myData.put("fullname_lower", name.getText().toString().toLowerCase());
                                        myData.put("picture", file);
                                        myData.put("thumbnail", file2);
                                        // The URL is read after the picture upload has finished in
                                        // the outer callback.
                                        sharedPreferencesEdit.putString(getString(R.string.USER_SERVER_PIC), file.getUrl());
                                        sharedPreferencesEdit.putString(getString(R.string.USER_LOCAL_PIC), pictureFileProfile.getAbsolutePath());
                                        myData.save();
                                        // The preference edits are applied only after myData.save
                                        // returns without throwing.
                                        sharedPreferencesEdit.apply();

                                        existChanges = false;
                                        // With byteArray cleared, the next save takes the
                                        // text-only path and the image term of checkDataChange no
                                        // longer holds.
                                        byteArray = null;
                                        showMyData();
                                        invalidateOptionsMenu();

                                        Toast.makeText(MyProfileAtivity.this, "Tu perfil se ha actualizado", Toast.LENGTH_SHORT).show();
                                    }catch (ParseException e1){
                                        Toast.makeText(MyProfileAtivity.this, e1.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(MyProfileAtivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                    } else {
                        Toast.makeText(MyProfileAtivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new ProgressCallback() {
                @Override
                public void done(Integer percentDone) {

                }
            });
        }
    }

    private void showMyData(){

        // A stored picture is loaded from its server URL. Without one, a text badge with initials
        // is shown in its place.
        if(myData.getParseFile("picture") != null){
            myPhoto.setVisibility(View.VISIBLE);
            nullPhoto.setVisibility(View.GONE);
            Glide.with(this).load(myData.getParseFile("picture").getUrl()).into(myPhoto);
        }else{
            nullPhoto.setVisibility(View.VISIBLE);
            myPhoto.setVisibility(View.INVISIBLE);

            if(myData.getString("fullname").trim().length() > 0){
                // The trimmed full name is split on runs of spaces, and the first letters of the
                // first two words are used. For example, "  ana   maría " gives "AM", and a single
                // word gives one letter.
                String[] nombre = myData.getString("fullname").trim().split(" +");
                if(nombre.length >= 2){
                    nullPhoto.setText((nombre[0].substring(0,1) + nombre[1].substring(0,1)).toUpperCase());
                }else{
                    nullPhoto.setText(nombre[0].substring(0,1).toUpperCase());
                }
            }else if(myData.getUsername().trim().length() > 0){
                // The username path splits on single spaces only, then builds the initials in the
                // same way.
                String[] nombre = myData.getUsername().split(" ");
                if(nombre.length >= 2){
                    nullPhoto.setText((nombre[0].substring(0,1) + nombre[1].substring(0,1)).toUpperCase());
                }else{
                    nullPhoto.setText(nombre[0].substring(0,1).toUpperCase());
                }
            }else{
                // Shown when both the full name and the username are blank.
                nullPhoto.setText("...");
            }
        }

        userName.setText(myData.getUsername());
        name.setText(myData.getString("fullname"));
        email.setText(myData.getEmail());
        // The label is looked up by the lowercase code, while selectedLanguage keeps the code
        // uppercase for saving.
        idioma.setText(SpeakOnContacts.languages.get(myData.getString("language").toLowerCase()));
        selectedLanguage = myData.getString("language").toUpperCase();
        telefono.setText(myData.getString("phone_number"));
        // Checked again once every field holds the stored value.
        checkDataChange();
    }

    /**
     * Returns the fixed Profile.jpg path in a folder under the external storage root, creating the
     * folder if needed, or null if it cannot be created. Every call gives the same path, so each
     * new photo replaces the last one. The media-scan broadcast is sent when the path is handed
     * out, before anything is written to it.
     */
    private File getOutputMediaFileProfile() {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "SpeakOn/SpeakOn Profile/");

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "Profile.jpg");
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mediaFile)));

        return mediaFile;
    }

    /**
     * Same scheme as the full-size file, but in a Thumbnails subfolder. The file name is also
     * Profile.jpg.
     */
    private File getOutputMediaFileProfileThumb() {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "SpeakOn/SpeakOn Profile/Thumbnails");

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "Profile.jpg");
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mediaFile)));

        return mediaFile;
    }

    /**
     * This reads the file-system path from the DATA column of the first row, or returns null when
     * there is no cursor, row or column. loadInBackground is called directly here, so the query
     * runs on the calling thread.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        // Only the DATA column is requested, since that column holds the file path.
        CursorLoader loader = new CursorLoader(this, contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        if (cursor == null) {
            return null;
        }
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        String result = null;
        if (column_index != -1 && cursor.moveToFirst()) {
            result = cursor.getString(column_index);
        }
        cursor.close();
        return result;
    }
}
