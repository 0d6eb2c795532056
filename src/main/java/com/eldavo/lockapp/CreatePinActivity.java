/*
 * Reuses the keypad of EnterPinActivity to take a new four-digit PIN twice. The first entry is
 * held in firstPin, and a matching second entry is written to both AppVault and LockAppPrefs
 * before MainActivity opens.
 */
package com.eldavo.lockapp;

import android.content.Intent;
import android.os.Bundle;

/** First start: a new PIN, typed twice, is stored in AppVault and LockAppPrefs. */
public class CreatePinActivity extends EnterPinActivity {
    /**
     * Null while waiting for the first entry, and set while waiting for the confirmation.
     */
    private String firstPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tvTitle.setText("Create a PIN");
    }

    @Override
    protected void onPinEntered(String pin) {
        if (firstPin == null) {
            firstPin = pin;
            tvTitle.setText("Confirm your PIN");
            // Clears the dots so the confirmation starts from zero digits.
            setEntered("");
        } else if (firstPin.equals(pin)) {
            getSharedPreferences("AppVault", MODE_PRIVATE).edit().putString("user_pin", pin).apply();
            getSharedPreferences("LockAppPrefs", MODE_PRIVATE).edit().putString("user_pin", pin).apply();
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            // On a mismatch the whole sequence restarts, and showError also clears the entry.
            firstPin = null;
            tvTitle.setText("Create a PIN");
            showError("PINs do not match");
        }
    }
}
