/*
 * Routes the launch: after a 100 ms delay it reads "user_pin" from the AppVault preferences, which
 * MainActivity.onSavePin writes. It opens CreatePinActivity when no PIN is stored and
 * EnterPinActivity otherwise.
 */
package com.eldavo.lockapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Handler().postDelayed(new Runnable() { @Override public void run() { checkPinStatus(); } }, 100); 
    }
    private void checkPinStatus() {
        Class<?> targetClass;
        SharedPreferences prefs = getSharedPreferences("AppVault", MODE_PRIVATE);
        String pin = prefs.getString("user_pin", "");
        
        if (pin.equals("")) {
            targetClass = CreatePinActivity.class;
        } else {
            targetClass = EnterPinActivity.class;
        }
        
        Intent intent = new Intent(SplashActivity.this, targetClass);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so pressing Back on the PIN screen
        // does not return to it.
        finish();
    }
}
