// Stand-in for Digits (phone sign-in) DigitsAuthButton: a tap asks for the phone number in a dialog; no code is
// sent. The session id is the number's digits, so it is the same every time for that number.
package com.digits.sdk.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class DigitsAuthButton extends Button implements View.OnClickListener {
    private AuthCallback callback;

    public DigitsAuthButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setCallback(AuthCallback callback) {
        this.callback = callback;
    }

    public void setAuthTheme(int themeResId) {
        // The dialog keeps the context's theme.
    }

    @Override
    public void onClick(View v) {
        final EditText phone = new EditText(getContext());
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        new AlertDialog.Builder(getContext())
                .setTitle("Phone number")
                .setView(phone)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        signIn(phone.getText().toString().replaceAll("[\\s-]", ""));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void signIn(String number) {
        if (!number.matches("\\+?\\d{7,15}")) {
            callback.failure(new DigitsException("Invalid phone number"));
            return;
        }
        DigitsSession session = new DigitsSession(Long.parseLong(number.replace("+", "")), number);
        Digits.getSessionManager().setActiveSession(session);
        callback.success(session, number);
    }
}
