/*
 * Builds a four-dot PIN keypad: each digit button appends its own label to the entry, the delete
 * button drops the last digit, and the fourth digit triggers onPinEntered. Subclasses override
 * layoutId to swap the layout and onPinEntered to decide what a full PIN does. The base check
 * opens MainActivity when the entry equals the PIN in AppVault. setEntered is the one place that
 * changes the entry and redraws the dots.
 */
package com.eldavo.lockapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/** PIN entry at start; its keypad serves the other PIN screens. */
public class EnterPinActivity extends Activity {
    /**
     * The digit typed comes from each button's text, not from its place in this array.
     */
    private static final int[] KEYS = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
            R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};
    private static final int[] DOTS = {R.id.dot1, R.id.dot2, R.id.dot3, R.id.dot4};

    private String entered = "";
    protected TextView tvTitle, tvError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId());
        tvTitle = findViewById(R.id.tvTitle);
        tvError = findViewById(R.id.tvError);
        for (int key : KEYS) {
            findViewById(key).setOnClickListener(v -> type(((Button) v).getText().toString()));
        }
        findViewById(R.id.btnDel).setOnClickListener(v -> {
            // Delete on an empty entry does nothing.
            if (!entered.isEmpty()) setEntered(entered.substring(0, entered.length() - 1));
        });
        setEntered("");
    }

    protected int layoutId() {
        return R.layout.activity_enter_pin;
    }

    private void type(String digit) {
        // Once four digits are held, further keys are ignored until something resets the entry,
        // for example while the activity finishes after a correct PIN.
        if (entered.length() == 4) return;
        setEntered(entered + digit);
        // A PIN is submitted as soon as it reaches exactly four digits, with no confirm button.
        if (entered.length() == 4) onPinEntered(entered);
    }

    protected void setEntered(String pin) {
        entered = pin;
        // Dot i is filled when i is below the entry length, so "12" fills dots 0 and 1 and leaves
        // 2 and 3 empty.
        for (int i = 0; i < DOTS.length; i++) {
            ((ImageView) findViewById(DOTS[i])).setImageResource(
                    i < pin.length() ? R.drawable.pin_dot_filled : R.drawable.pin_dot_empty);
        }
    }

    protected void showError(String message) {
        tvError.setText(message);
        tvError.setVisibility(View.VISIBLE);
        setEntered("");
    }

    protected void onPinEntered(String pin) {
        // Checks against the PIN stored in AppVault. On a match MainActivity opens and this screen
        // finishes, and a miss clears the entry through showError.
        if (pin.equals(getSharedPreferences("AppVault", MODE_PRIVATE).getString("user_pin", ""))) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            showError("Wrong PIN");
        }
    }
}
