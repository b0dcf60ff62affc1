// Stand-in for Digits (phone sign-in) DigitsException: why a sign-in failed.
package com.digits.sdk.android;

public class DigitsException extends RuntimeException {
    public DigitsException(String message) {
        super(message);
    }
}
