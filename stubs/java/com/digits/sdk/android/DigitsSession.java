// Stand-in for Digits (phone sign-in) DigitsSession: the signed-in phone number and its stable id.
package com.digits.sdk.android;

public class DigitsSession {
    private final long id;
    private final String phoneNumber;

    public DigitsSession(long id, String phoneNumber) {
        this.id = id;
        this.phoneNumber = phoneNumber;
    }

    public long getId() {
        return id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
