package me.tordatix.speakon;

import android.app.Application;

import com.parse.Parse;

import me.tordatix.speakon.utils.RestHTTP;

/**
 * Starts Parse (with its local datastore) and points the translation client at the servers named in
 * res/values/settings.xml.
 */
public class SpeakOnApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());
        RestHTTP.TRANSLATE = getString(R.string.translate_url);
    }
}
