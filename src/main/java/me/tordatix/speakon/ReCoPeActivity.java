package me.tordatix.speakon;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Explains why the address book is read and asks for READ_CONTACTS once. MainActivity, which
 * stays below, routes on when this finishes.
 */
public class ReCoPeActivity extends AppCompatActivity {

    static final String READ_CONTACTS = android.Manifest.permission.READ_CONTACTS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_re_co_pe);

        findViewById(R.id.continue_permission).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(ReCoPeActivity.this, READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    saveAnswer(true);
                } else {
                    ActivityCompat.requestPermissions(ReCoPeActivity.this, new String[]{READ_CONTACTS}, 1);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        saveAnswer(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    private void saveAnswer(boolean granted) {
        getSharedPreferences(getString(R.string.SPEAKON_PREFERENCES), MODE_PRIVATE).edit()
                .putBoolean(getString(R.string.FIRST_READ_CONTACTS_PERMISSION), true)
                .putBoolean(getString(R.string.READ_CONTACTS_PERMISSION), granted)
                .apply();
        finish();
    }
}
