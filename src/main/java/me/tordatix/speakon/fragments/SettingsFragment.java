/*
 * Shows the signed-in user's settings screen, with links to profile, blocked users, PIN, terms and
 * privacy screens, plus switches for chat and group notifications. The switches write straight to
 * the current Parse user and save it. showUserInformation then redraws them from that same object
 * and from the stored PIN. Sub-screens are opened with request codes, and onActivityResult reacts
 * to their results, sometimes by telling the host through OnFragmentInteractionListener. Log-out
 * and account deletion both unlink the Parse installation, clear local preferences and the local
 * datastore, end the Parse and Digits sessions, and restart at MainActivity.
 */
package me.tordatix.speakon.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.digits.sdk.android.Digits;
import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import me.tordatix.speakon.BlockedUserActivity;
import me.tordatix.speakon.ChangePINActivity;
import me.tordatix.speakon.MainActivity;
import me.tordatix.speakon.MyProfileAtivity;
import me.tordatix.speakon.PinToOpenActivity;
import me.tordatix.speakon.PrivacyActivity;
import me.tordatix.speakon.R;
import me.tordatix.speakon.TermsActivity;

/**
 * Activities that contain this fragment must implement
 * {@link SettingsFragment.OnFragmentInteractionListener}
 * to handle interaction events.
 * Use the {@link SettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SettingsFragment extends Fragment {

    /**
     * Opened in onCreate from the app's named private preference file; it is read for the stored
     * PIN, so it must exist before onCreateView calls showUserInformation.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor sharedPreferencesEdit;

    /**
     * All view fields are bound in onCreateView and are only valid while the view exists.
     */
    LinearLayout editProfile, cerrarSesion, invited, deleteAccount;
    TextView blockedUsers;
    TextView cambiarPhone, privacyWeb, termsWeb;
    TextView changePin;

    SwitchCompat notChats, notGroups;
    TextView notChatsStatus, notGroupsStatus;

    /**
     * The current Parse user, captured once per view creation; both notification switches write
     * into it and showUserInformation reads from it.
     */
    ParseUser myData;

    /**
     * Returns a plain instance with no arguments; any host using it must still implement
     * OnFragmentInteractionListener, or onAttach throws.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Done here rather than in onCreateView so the preferences are ready before the first
        // showUserInformation call.
        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.SPEAKON_PREFERENCES), Context.MODE_PRIVATE);
        sharedPreferencesEdit = sharedPreferences.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        //inizialize components
        editProfile = (LinearLayout)view.findViewById(R.id.edit_profile);
        blockedUsers = (TextView)view.findViewById(R.id.blocked_users);
        cambiarPhone = (TextView)view.findViewById(R.id.cambiar_phone);

        notChats = (SwitchCompat) view.findViewById(R.id.notifications_chats);
        notGroups = (SwitchCompat) view.findViewById(R.id.notifications_groups);
        notChatsStatus = (TextView) view.findViewById(R.id.notifications_chats_status);
        notGroupsStatus = (TextView) view.findViewById(R.id.notifications_groups_status);

        termsWeb = (TextView)view.findViewById(R.id.terms_web);
        privacyWeb = (TextView)view.findViewById(R.id.privacy_web);
        changePin = (TextView)view.findViewById(R.id.change_pin);

        cerrarSesion = (LinearLayout)view.findViewById(R.id.cerrar_sesion);
        invited = (LinearLayout) view.findViewById(R.id.invited);

        deleteAccount = (LinearLayout) view.findViewById(R.id.borrar_cuenta);

        // Must be set before showUserInformation, which reads the notification flags from it.
        myData = ParseUser.getCurrentUser();
        // Runs before any check-change listener is attached, so setting the switches to their
        // stored state here does not trigger a save.
        showUserInformation();

        // Each navigation listener below wraps the launch in a try block; any exception is caught
        // and dropped, so a tap that cannot start its screen simply does nothing.
        privacyWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent privacyActivity = new Intent(getActivity(), PrivacyActivity.class);
                    startActivity(privacyActivity);
                }catch(Exception e){

                }
            }
        });

        termsWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent termsActivity = new Intent(getActivity(), TermsActivity.class);
                    startActivity(termsActivity);
                }catch(Exception e){

                }
            }
        });

        editProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent editProfile = new Intent(getActivity(), MyProfileAtivity.class);
                    startActivity(editProfile);
                }catch(Exception e){

                }
            }
        });

        // Opens a web page through an implicit ACTION_VIEW intent, so whichever app handles the
        // link shows it; it is started through the host activity.
        cambiarPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://www.digits.com/signin"));
                    getActivity().startActivity(intent);
                }catch(Exception e){

                }
            }
        });

        // Request code 68 ties this launch to onActivityResult, which forwards a RESULT_OK from
        // this screen to the host listener.
        blockedUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent blockedActivity = new Intent(getActivity(), BlockedUserActivity.class);
                    startActivityForResult(blockedActivity, 68);
                }catch(Exception e){

                }
            }
        });

        /*
        .................... NOTIFICATIONS
         */
        notGroups.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is put on myData before the blocking save, so if the save throws, the
                // object keeps the new value while only a toast reports the error; on success the
                // switch and its status text are redrawn.
                myData.put("groupNotifications", isChecked);
                try {
                    myData.save();
                    showUserInformation();
                } catch (ParseException e1) {
                    Toast.makeText(getActivity(), e1.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        notChats.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same pattern as the group switch: put, save synchronously, then redraw on
                // success or toast the exception message on failure.
                myData.put("chatNotifications", isChecked);
                try {
                    myData.save();
                    showUserInformation();
                } catch (ParseException e1) {
                    Toast.makeText(getActivity(), e1.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        changePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty stored PIN means the user must first confirm it (request 47), and
                // onActivityResult then opens the change screen. With the default empty string,
                // length 0 goes straight to ChangePINActivity (request 29).
                if(sharedPreferences.getString(getString(R.string.USER_PIN_CODE),"").length() > 0) {
                    Intent pinToOpenActivity = new Intent(getActivity(), PinToOpenActivity.class);
                    startActivityForResult(pinToOpenActivity, 47);
                }else{
                    Intent changePINActivity = new Intent(getActivity(), ChangePINActivity.class);
                    startActivityForResult(changePINActivity, 29);
                }
            }
        });

        //close sesion
        cerrarSesion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation; the negative button has no listener, so it just dismisses
                // the dialog and nothing is changed.
                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.log_out))
                        .setMessage(getString(R.string.log_out_question))
                        .setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // delete associate user with the device
                                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                                installation.remove("user");
                                installation.put("badge",0);
                                installation.saveInBackground();

                                //clear data in user default preferences
                                SharedPreferences pref = getActivity().getSharedPreferences(getString(R.string.SPEAKON_PREFERENCES), Context.MODE_PRIVATE);
                                pref.edit().clear().apply();

                                try {
                                    // Drops all objects pinned to the local Parse datastore; a
                                    // failure is only printed and the log-out still goes ahead.
                                    ParseObject.unpinAll();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                // Ends the Parse session, then the Digits session, then finishes
                                // the host and starts MainActivity, so the settings screen is not
                                // left behind it.
                                ParseUser.logOut();
                                Digits.getSessionManager().clearActiveSession();
                                Intent mainActivity = new Intent(getActivity(), MainActivity.class);
                                getActivity().finish();
                                startActivity(mainActivity);
                            }
                        }).setNegativeButton(getString(R.string.dialog_no), null).show();
            }
        });

        invited.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTextUrl();
            }
        });

        deleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion runs as a chain of callbacks: installation save, local unpin, user
                // delete, then local cleanup. Each step only starts if the one before succeeded.
                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.delete_account))
                        .setMessage(getString(R.string.delete_account_question))
                        .setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // delete associate user with the device
                                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                                installation.remove("user");
                                installation.put("badge",0);
                                // Unlike log-out, this save has a callback, and the user is only
                                // deleted once the installation no longer points at them.
                                installation.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if(e == null) {
                                            try {
                                                // Synchronous inside the save callback; if it
                                                // throws, the user delete below is never started and
                                                // only a log line is written.
                                                ParseObject.unpinAll();
                                                // Deletes the current user record on the server; the
                                                // follow-up cleanup waits for its callback.
                                                ParseUser.getCurrentUser().deleteInBackground(new DeleteCallback() {
                                                    @Override
                                                    public void done(ParseException e) {
                                                        if (e == null) {
                                                            // Started in the background without a callback, so
                                                            // preferences, the Digits session and the screen
                                                            // change happen at once, not after log-out
                                                            // completes.
                                                            ParseUser.logOutInBackground();
                                                            //clear data in user default preferences
                                                            SharedPreferences pref = getActivity().getSharedPreferences(getString(R.string.SPEAKON_PREFERENCES), Context.MODE_PRIVATE);
                                                            pref.edit().clear().apply();
                                                            Digits.getSessionManager().clearActiveSession();
                                                            Intent mainActivity = new Intent(getActivity(), MainActivity.class);
                                                            getActivity().finish();
                                                            startActivity(mainActivity);
                                                        }else{
                                                            // On a failed delete the error is only logged: the
                                                            // user stays signed in, local data has already been
                                                            // unpinned, and the screen does not change.
                                                            Log.e("ERROR: ", "logout user");
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            } catch (ParseException e1) {
                                                Log.e("ERROR: ", "unpin local data");
                                                e1.printStackTrace();
                                            }
                                        }else{
                                            Log.e("ERROR: ", "Instalation");
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }).setNegativeButton(getString(R.string.dialog_no), null).show();
            }
        });

        return view;
    }


    /**
     * Show the information about the profile of the user
     */
    private void showUserInformation(){
        // ParseObject.getBoolean yields false for a missing key, so a user without this field is
        // shown as deactivated.
        if(myData.getBoolean("chatNotifications")){
            notChats.setChecked(true);
            notChatsStatus.setText(getString(R.string.activated));
        }else{
            notChats.setChecked(false);
            notChatsStatus.setText(getString(R.string.deactivated));
        }
        if(myData.getBoolean("groupNotifications")){
            notGroups.setChecked(true);
            notGroupsStatus.setText(getString(R.string.activated));
        }else{
            notGroups.setChecked(false);
            notGroupsStatus.setText(getString(R.string.deactivated));
        }

        // The label is only switched when a PIN is stored; otherwise the text from the layout
        // stays.
        if(sharedPreferences.getString(getString(R.string.USER_PIN_CODE),"").length() > 0) {
            changePin.setText(getString(R.string.change_pin));
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads myData and the stored PIN each time the fragment comes to the front, so changes
        // made on other screens show up here.
        showUserInformation();
    }

    /**
     * Set in onAttach and cleared in onDetach; onActivityResult uses it without a null check, so
     * it relies on the fragment being attached.
     */
    private OnFragmentInteractionListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time if the host cannot receive interaction events.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful return from the blocked-users screen is passed to the host as action code
        // 5.
        if(requestCode == 68 && resultCode == Activity.RESULT_OK){
            mListener.onFragmentInteraction(5);
        }
        // After a PIN change, redraw so the PIN label reflects that a PIN is now stored.
        if(requestCode == 29 && resultCode == Activity.RESULT_OK){
            showUserInformation();
        }
        // The stored PIN was confirmed, so the change screen opens next; its result comes back as
        // request 29 and refreshes the label.
        if(requestCode == 47 && resultCode == Activity.RESULT_OK){
            Intent changePINActivity = new Intent(getActivity(), ChangePINActivity.class);
            startActivityForResult(changePINActivity, 29);
        }
    }

    /**
     * Builds a plain-text send intent with the app's share message and lets the user pick the
     * target app.
     */
    private void shareTextUrl() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // Marks the chosen share activity to be cleared from this task when the task is reset, so
        // returning to the app does not land in the share target.
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // Add data to the intent, the receiving app will decide
        // what to do with it.
        share.putExtra(Intent.EXTRA_SUBJECT, "SpeakOn");
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_speakon));
        // Wrapping the intent in a chooser shows the app picker every time, instead of reusing a
        // default target.
        startActivity(Intent.createChooser(share, "Share!"));
    }

    /**
     * The host gets a single integer action code; this fragment only ever sends 5.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int action);
    }

}
