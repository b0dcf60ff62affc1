/*
 * Handles broadcasts from the Digits SDK: for the contacts-upload-complete action it reads the
 * ContactsUploadResult parcelable from the intent's extra. Any other action is ignored.
 */
package me.tordatix.speakon.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.digits.sdk.android.ContactsUploadResult;

import me.tordatix.speakon.R;

public class ContactReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.getSharedPreferences(context.getString(R.string.SPEAKON_PREFERENCES), Context.MODE_PRIVATE);
        // The literal comes first, so an intent with no action gives false here instead of
        // throwing.
        if ("com.digits.sdk.android.UPLOAD_COMPLETE".equals(intent.getAction())) {
            ContactsUploadResult result = intent
                    .getParcelableExtra("com.digits.sdk.android.UPLOAD_COMPLETE_EXTRA");
        }
    }
}
