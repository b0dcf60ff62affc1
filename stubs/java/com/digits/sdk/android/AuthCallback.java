// Stand-in for Digits (phone sign-in) AuthCallback: told the outcome of a DigitsAuthButton sign-in.
package com.digits.sdk.android;

public interface AuthCallback {
    void success(DigitsSession session, String phoneNumber);

    void failure(DigitsException exception);
}
