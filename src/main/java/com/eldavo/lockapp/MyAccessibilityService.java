/*
 * Watches foreground-window changes and starts LockScreenActivity over any app whose
 * "locked_<package>" flag is set in LockAppPrefs while "master_switch" is on. lastUnlockedPackage
 * and lastUnlockTime are public static and only read here. Other code can set them to exempt a
 * just-unlocked app for GRACE_PERIOD.
 */
package com.eldavo.lockapp;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.accessibility.AccessibilityEvent;

public class MyAccessibilityService extends AccessibilityService {
    private SharedPreferences prefs;
    
    public static String lastUnlockedPackage = "";
    public static long lastUnlockTime = 0;
    private static final long GRACE_PERIOD = 10000; // 10 seconds

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        prefs = getSharedPreferences("LockAppPrefs", MODE_PRIVATE);
    }

    @Override
    public void onAccessibilityEvent(final AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            if (event.getPackageName() == null) return;
            String currentPkg = event.getPackageName().toString();
            
            // Skipping this app's own package keeps the lock screen and settings screens from
            // triggering a lock on themselves.
            if (currentPkg.equals(getPackageName())) return;
            
            boolean isLocked = prefs.getBoolean("locked_" + currentPkg, false);
            boolean isAppEnabled = prefs.getBoolean("master_switch", true);
            
            if (isLocked && isAppEnabled) {
                if (currentPkg.equals(lastUnlockedPackage)) {
                    // For example, after an unlock at time T, reopening the app at T+4000 ms
                    // returns early, but at T+12000 ms the lock screen is shown again.
                    if (System.currentTimeMillis() - lastUnlockTime < GRACE_PERIOD) return;
                }
                Intent intent = new Intent(this, LockScreenActivity.class);
                intent.putExtra("pkg", currentPkg);
                // NEW_TASK is needed because the activity is started from a service context rather
                // than an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        }
    }
    @Override
    public void onInterrupt() { }
}
