/*
 * Startup router that sends the user to the phone sign-in screen, the registration screen, a
 * contacts-permission screen or the main screen, based on stored session and registration flags.
 * Signed-out or unregistered users are routed at once by posting the shared runnable on a Handler.
 * Registered users first get a background thread that loads countries, languages and contacts,
 * with the load mode picked from permission flags. Each load callback sets a flag, and once all
 * five are set checkSyncDataFinished posts the same runnable, which opens the main screen and
 * finishes this activity.
 */
package me.tordatix.speakon;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.parse.ParseInstallation;
import com.parse.ParseUser;

import me.tordatix.speakon.structures.SpeakOnContacts;

/**
 * Passed to SpeakOnContacts.loadContacts as both context and listener, so load results come back
 * through the interface methods below.
 */
public class MainActivity extends AppCompatActivity implements SpeakOnContacts.SpeakOnContactsInterface {

    SharedPreferences sharedPreferences;
    /**
     * Created once in onCreate and reused by the sync thread to record the first contacts sync.
     */
    SharedPreferences.Editor sharedPreferencesEdit;
    /**
     * One completion flag per tracked load, reset only in onCreate, so they stay set across later
     * onResume calls of the same instance; the languages load has no flag.
     */
    boolean loadContacts, loadBlocked, loadReported, loadInvite, loadGroups;
    /**
     * Null means no routing post is pending: every post site checks it first, so the runnable is
     * queued at most once at a time, and the runnable sets it back to null.
     */
    Handler handler = null;
    Runnable runnable = new Runnable() {
        @Override
        public void run() {


            // The flags are read when the post runs, not when it was queued, so routing follows
            // the values stored at that moment.
            if (sharedPreferences.getBoolean(getString(R.string.USER_SESSION_ACTIVE), false)) {

                if (sharedPreferences.getBoolean(getString(R.string.USER_REGISTER), false)) {

                    // SpeakOn Notifications
                    ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                    installation.put("user", ParseUser.getCurrentUser());
                    // Links the installation to the current Parse user and resets the badge count
                    // to 0, then queues the save until the server can be reached.
                    installation.put("badge", 0);
                    installation.saveEventually();

                    Intent speakonActivity = new Intent(MainActivity.this, SpeakOnActivity.class);
                    startActivity(speakonActivity);
                    // Finishing removes this startup screen, so Back from the next screen does not
                    // return here.
                    finish();
                }
                else {
                    Intent registerActivity = new Intent(MainActivity.this, RegisterActivity.class);
                    startActivity(registerActivity);
                    finish();
                }
            }

            else {
                Intent digitsActivity = new Intent(MainActivity.this, DigitsActivity.class);
                startActivity(digitsActivity);
                finish();
            }

            // close
            handler.removeCallbacks(this);
            // Clearing the handler lets a later onResume or sync completion post the routing
            // again.
            handler = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Hide action bar.
        getSupportActionBar().hide();

        // Inicializar sincronización
        loadContacts = false;
        loadBlocked = false;
        loadReported = false;
        loadInvite = false;
        loadGroups = false;

        sharedPreferences = getSharedPreferences(getString(R.string.SPEAKON_PREFERENCES), MODE_PRIVATE);
        sharedPreferencesEdit = sharedPreferences.edit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hay sesion de digits activa?
        if (sharedPreferences.getBoolean(getString(R.string.USER_SESSION_ACTIVE), false)) {

            // Comprobación de registro
            if (sharedPreferences.getBoolean(getString(R.string.USER_REGISTER), false)) {

                // Country and contact loading run off the UI thread; only the language load is
                // posted back to the UI thread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Without this flag the permission screen opens and no load starts, so the
                        // five flags stay false and this pass does no routing.
                        if (sharedPreferences.getBoolean(getString(R.string.FIRST_READ_CONTACTS_PERMISSION), false)) {

                            // After the first sync, later launches load contacts with the
                            // arguments (false, 2).
                            if (sharedPreferences.getBoolean(getString(R.string.FIRST_SYNC_CONTACTS), false)) {

                                // Load Countries list
                                SpeakOnContacts.getCountries(MainActivity.this);

                                // Load Langs list
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // cargar listado de idiomas
                                        SpeakOnContacts.getJsonLangs(MainActivity.this);
                                    }
                                });

                                // Load user contacts
                                SpeakOnContacts.loadContacts(MainActivity.this, MainActivity.this, false, 2);
                            }

                            else {

                                // First sync: the mode depends on the granted contacts permission,
                                // (true, 1) if granted and (false, 0) otherwise.
                                if (sharedPreferences.getBoolean(getString(R.string.READ_CONTACTS_PERMISSION), false)) {

                                    // Load Countries list
                                    SpeakOnContacts.getCountries(MainActivity.this);

                                    // Load Langs list
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // cargar listado de idiomas
                                            SpeakOnContacts.getJsonLangs(MainActivity.this);
                                        }
                                    });

                                    SpeakOnContacts.loadContacts(MainActivity.this, MainActivity.this, true, 1);
                                }

                                else {

                                    // Load Countries list
                                    SpeakOnContacts.getCountries(MainActivity.this);

                                    // Load Langs list
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            SpeakOnContacts.getJsonLangs(MainActivity.this);
                                        }
                                    });

                                    SpeakOnContacts.loadContacts(MainActivity.this, MainActivity.this, false, 0);
                                }

                                // mark the first contacts sync as done
                                sharedPreferencesEdit.putBoolean(getString(R.string.FIRST_SYNC_CONTACTS), true);
                                // Written right after the loads are started, not after they
                                // finish, and applied asynchronously.
                                sharedPreferencesEdit.apply();
                            }
                        }
                        else {

                            // Started without finish, so this activity stays underneath and its
                            // onResume runs again when the user returns.
                            Intent permissionActivity = new Intent(MainActivity.this, ReCoPeActivity.class);
                            startActivity(permissionActivity);
                        }
                    }
                });
                thread.start();
            }
            else {

                // Session active but not registered: route at once, which leads to the
                // registration screen.
                if (handler == null) {
                    handler = new Handler();
                    handler.post(runnable);
                }
            }
        }
        else {

            // No active session: route at once, which leads to the sign-in screen.
            if (handler == null) {
                handler = new Handler();
                handler.post(runnable);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the references this instance holds once it is destroyed.
        handler = null;
        runnable = null;
        sharedPreferences = null;

        System.gc();
    }

    /*
	 *	SpeakOnContactsInterface
	 */
    @Override
    public void loadContactsFinished(boolean finished, int status) {

        // The status argument is ignored, and a false result (a failed load) sets the flag too, so
        // routing does not wait for a load that failed.
        loadContacts = true;
        checkSyncDataFinished();
    }

    @Override
    public void loadContactsBlockedFinished(boolean finished, int status) {

        loadBlocked = true;
        checkSyncDataFinished();
    }

    @Override
    public void loadContactsReportedFinished(boolean finished, int status) {

        loadReported = true;
        checkSyncDataFinished();
    }

    @Override
    public void loadContactsInviteFinished(boolean finished, int status) {

        loadInvite = true;
        checkSyncDataFinished();
    }

    @Override
    public void loadLangsFinished(boolean finished, int status) {

        // Languages have no flag, so a successful load only rechecks the other five and a failed
        // one is ignored.
        if (finished) {
            checkSyncDataFinished();
        }
    }

    @Override
    public void loadGroupsFinished(boolean finished, int status) {

        loadGroups = true;
        checkSyncDataFinished();
    }

    public void checkSyncDataFinished() {

        // Routing waits for all five flags. Each load's callback sets its flag, failed or not.
        if (loadContacts && loadBlocked && loadReported && loadInvite && loadGroups) {

            // For example, if contacts, blocked, reported and invite have reported but groups has
            // not, nothing happens until the groups callback makes this check pass.
            if (handler == null) {
                handler = new Handler();
                handler.post(runnable);
            }

            // Set only after all five loads have reported, right after the routing post is queued.
            SpeakOnContacts.openContacts = true;
        }
    }
}
