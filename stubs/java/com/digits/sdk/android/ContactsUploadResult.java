// Stand-in for Digits (phone sign-in) ContactsUploadResult: the extra of the contacts upload broadcast.
package com.digits.sdk.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcels nothing, so a received result is always empty, whereas the Digits class carries its
 * upload counts.
 */
public class ContactsUploadResult implements Parcelable {
    public static final Creator<ContactsUploadResult> CREATOR = new Creator<ContactsUploadResult>() {
        @Override
        public ContactsUploadResult createFromParcel(Parcel in) {
            return new ContactsUploadResult();
        }

        @Override
        public ContactsUploadResult[] newArray(int size) {
            return new ContactsUploadResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
