/*
 * Signs a user in by phone with the Digits button, then links the verified number to a Parse
 * account. On success the Digits id and phone are saved to preferences. checkIfUserExist then
 * looks for a pending Migration row with that phone: a match signs up a new ParseUser built from
 * the row, with the Digits id as password. With no match, it finds an existing user by digitsID
 * and logs in with that same password. Both success paths attach the push installation to the
 * user, reset its badge and open MainActivity. Numbers without a leading "+" get a dial prefix
 * from the country table loaded by getCountries.
 */
package me.tordatix.speakon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.digits.sdk.android.AuthCallback;
import com.digits.sdk.android.DigitsAuthButton;
import com.digits.sdk.android.DigitsException;
import com.digits.sdk.android.DigitsSession;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DigitsActivity extends AppCompatActivity {
    private AuthCallback authCallback;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor sharedPreferencesEdit;
    RelativeLayout digitsContent;
    /**
     * The SIM's ISO country code; it is uppercased before every lookup in jsonObjectHashMap.
     */
    String countryCode;
    /**
     * Country entries from the countries.json asset, keyed by each entry's "code" field.
     */
    HashMap<String,JSONObject> jsonObjectHashMap;
    /**
     * Holds the matched Migration row between checkIfUserExist and signUpCallBack, which deletes
     * it after a successful sign-up.
     */
    ParseObject migration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_digits);
        getSupportActionBar().hide();
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // getSimCountryIso gives a lowercase code such as "mx", and an empty string when no SIM
        // country is known.
        countryCode = tm.getSimCountryIso();
        // The country map is built here, before the button can fire, because checkIfUserExist
        // reads it to prefix local numbers.
        getCountries();
        sharedPreferences = getSharedPreferences(getString(R.string.SPEAKON_PREFERENCES), Context.MODE_PRIVATE);
        sharedPreferencesEdit = sharedPreferences.edit();
        digitsContent = (RelativeLayout) findViewById(R.id.digits_content);

        authCallback = new AuthCallback() {
            @Override
            public void success(DigitsSession session, String phoneNumber) {
                // The id and phone are applied to preferences before the lookup, because
                // checkIfUserExist reads both back from preferences rather than from the session.
                if(session != null){
                    sharedPreferencesEdit.putString(getString(R.string.USER_DIGITS_ID),String.valueOf(session.getId()));
                    sharedPreferencesEdit.putString(getString(R.string.USER_CELLPHONE),session.getPhoneNumber());
                    sharedPreferencesEdit.putBoolean(getString(R.string.USER_SESSION_ACTIVE),true);
                    sharedPreferencesEdit.apply();
                    checkIfUserExist(String.valueOf(session.getId()));

                }

            }
            @Override
            public void failure(DigitsException exception) {
                if(exception != null) {
                    // Digits failures are shown to the user in a snackbar; the activity stays open
                    // so the button can be tried again.
                    Snackbar.make(digitsContent, exception.getMessage(), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        };
        DigitsAuthButton digitsButton = (DigitsAuthButton) findViewById(R.id.btn_start);
        digitsButton.setCallback(authCallback);
        digitsButton.setAuthTheme(R.style.AppTheme);
        digitsButton.setText(getString(R.string.digits_btn_start));
        digitsButton.setTextSize(15);
        digitsButton.setBackgroundResource(R.drawable.rounded_blue);

    }
    private void checkIfUserExist(final String digitsId){
        // Look for a pending migrated account with this phone number
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Migration");
        try {
            // A number containing "+" is used as is. Otherwise the country entry's "lada_sms"
            // string is prepended. For example, with SIM code "mx" and stored number 5512345678,
            // the filter uses the MX entry's lada_sms followed by 5512345678.
            if(sharedPreferences.getString(getString(R.string.USER_CELLPHONE), "").contains("+")){
                query.whereEqualTo("phone_number",sharedPreferences.getString(getString(R.string.USER_CELLPHONE), ""));
                Log.e("Numero",sharedPreferences.getString(getString(R.string.USER_CELLPHONE), ""));
            }
            else {
                query.whereEqualTo("phone_number", jsonObjectHashMap.get(countryCode.toUpperCase()).getString("lada_sms") + sharedPreferences.getString(getString(R.string.USER_CELLPHONE), ""));
                Log.e("Numero",jsonObjectHashMap.get(countryCode.toUpperCase()).getString("lada_sms") + sharedPreferences.getString(getString(R.string.USER_CELLPHONE), ""));
            }
        }catch (JSONException e2){
            e2.printStackTrace();
        }
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> list, ParseException e) {
                if (e == null) {
                    if (list.size() > 0) {
                        // Only the first matching Migration row is used, even if several share the
                        // phone number.
                        ParseObject object = list.get(0);
                        Log.e("Usuario Encontrado","Encontrado");
                        ParseUser user = new ParseUser();
                        user.setUsername(object.getString("username"));
                        // The Digits id doubles as the password, matching the logInInBackground
                        // call in the other branch. A migrated account can then log in on a later
                        // run with the same id.
                        user.setPassword(sharedPreferences.getString(getString(R.string.USER_DIGITS_ID), ""));
                        user.setEmail(object.getString("email"));
                        // Storing digitsID lets the no-migration branch find this user on a later
                        // sign-in.
                        user.put("digitsID", sharedPreferences.getString(getString(R.string.USER_DIGITS_ID), ""));
                        user.put("language", "" + object.getString("language"));
                        user.put("emailCopy", "" + object.getString("email"));

                        // phone_number is set only when a SIM country is known. A "+" number is
                        // stored as is, otherwise with the country prefix.
                        if(countryCode.length()>0){
                            try {
                                if(sharedPreferences.getString(getString(R.string.USER_CELLPHONE), "").contains("+"))
                                    user.put("phone_number", sharedPreferences.getString(getString(R.string.USER_CELLPHONE), ""));

                                else
                                user.put("phone_number", jsonObjectHashMap.get(countryCode.toUpperCase()).getString("lada_sms")+sharedPreferences.getString(getString(R.string.USER_CELLPHONE), ""));
                            }catch (JSONException ex){
                                ex.printStackTrace();
                            }
                        }
                        user.put("chatNotifications", true);
                        user.put("groupNotifications", true);
                        user.put("fullname", "" + object.getString("fullname"));
                        user.put("fullname_lower", ("" + object.getString("fullname")).toLowerCase());

                        // These preference edits are only queued here. signUpCallBack applies them
                        // on success and discards them on failure, so registration state matches
                        // the server.
                        sharedPreferencesEdit.putBoolean(getString(R.string.USER_REGISTER), true);
                        sharedPreferencesEdit.putString(getString(R.string.USER_IDIOM), object.getString("language"));
                        sharedPreferencesEdit.putString(getString(R.string.USER_EMAIL), object.getString("email"));
                        sharedPreferencesEdit.putString(getString(R.string.USER_FULLNAME), object.getString("fullname"));
                        sharedPreferencesEdit.putString(getString(R.string.USER_USERNAME), object.getString("username"));
                        migration = object;
                        user.signUpInBackground(signUpCallBack);


                    }else {
                        Log.e("Usuario Encontrado","Normal");
                        // With no pending migration, the existing account is looked up by its
                        // stored Digits id.
                        ParseQuery<ParseUser> query2 = ParseUser.getQuery();
                        query2.whereEqualTo("digitsID", digitsId);
                        query2.getFirstInBackground(new GetCallback<ParseUser>() {
                            @Override
                            public void done(final ParseUser object, ParseException e) {
                                if(object != null) {
                                    ParseUser.logInInBackground(object.getUsername(), digitsId, new LogInCallback() {
                                        @Override
                                        public void done(ParseUser user, ParseException e1) {
                                            if (e1 == null) {
                                                // The user is saved once after login; the
                                                // preferences are then filled from the looked-up
                                                // object, not from the login result.
                                                user.saveInBackground(new SaveCallback() {
                                                    @Override
                                                    public void done(ParseException e) {
                                                        if (e == null) {
                                                            sharedPreferencesEdit.putBoolean(getString(R.string.USER_REGISTER),true);
                                                            sharedPreferencesEdit.putString(getString(R.string.USER_IDIOM),object.getString("language"));
                                                            sharedPreferencesEdit.putString(getString(R.string.USER_EMAIL),object.getEmail());
                                                            sharedPreferencesEdit.putString(getString(R.string.USER_FULLNAME),""+object.getString("fullname"));
                                                            sharedPreferencesEdit.putString(getString(R.string.USER_USERNAME),object.getUsername());
                                                            // The picture URL is stored only when the account
                                                            // has a picture file.
                                                            if(object.getParseFile("picture") != null)
                                                                sharedPreferencesEdit.putString(getString(R.string.USER_SERVER_PIC), object.getParseFile("picture").getUrl());
                                                            sharedPreferencesEdit.apply();

                                                            // The installation is linked to the logged-in user
                                                            // with badge 0 before MainActivity opens, so pushes
                                                            // can be addressed to this user.
                                                            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                                                            installation.put("user", ParseUser.getCurrentUser());
                                                            installation.put("badge",0);
                                                            installation.saveInBackground();
                                                            Intent mainActivity = new Intent(DigitsActivity.this,MainActivity.class);
                                                            startActivity(mainActivity);
                                                            finish();

                                                        }
                                                    }
                                                });
                                            } else {
                                                e1.printStackTrace();
                                                Toast.makeText(DigitsActivity.this, e1.getMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }else if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                                    Intent mainActivity = new Intent(DigitsActivity.this,MainActivity.class);
                                    startActivity(mainActivity);
                                    finish();
                                } else {
                                    Toast.makeText(DigitsActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                } else {
                    Log.e("Error:", e.getMessage());
                }
            }
        });
    }
    /**
     * Runs after a migrated account's sign-up. On success it applies the queued preference edits
     * and removes the Migration row with deleteEventually, which retries later if the device is
     * offline. It then links the installation and opens MainActivity.
     */
    SignUpCallback signUpCallBack = new SignUpCallback() {
        @Override
        public void done(ParseException e) {
            if (e == null) {
                sharedPreferencesEdit.apply();
                migration.deleteEventually();
                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                installation.put("user", ParseUser.getCurrentUser());
                installation.put("badge",0);
                installation.saveInBackground();
                Intent mainActivity = new Intent(DigitsActivity.this,MainActivity.class);
                startActivity(mainActivity);
                finish();

            } else {
                // Drop the pending edits, so no later apply() marks a user registered who was not signed up.
                sharedPreferencesEdit = sharedPreferences.edit();
                Toast.makeText(DigitsActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Reads the whole countries.json asset into a buffer sized by available(), decodes it as UTF-8
     * and parses it as a JSON array. Each element is indexed by its "code" field. Read or parse
     * errors are only logged, so the map can end up empty.
     */
    public void getCountries(){
        jsonObjectHashMap  = new HashMap<String,JSONObject>();
        try{
            InputStream is = getAssets().open("countries.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            JSONArray json = new JSONArray(new String(buffer,"UTF-8"));
            for(int i = 0; i<json.length(); i++) {
                jsonObjectHashMap.put(json.getJSONObject(i).getString("code"),json.getJSONObject(i));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }
}
