package com.eldavo.lockapp;

import static com.eldavo.lockapp.PinFlowTest.prefs;
import static com.eldavo.lockapp.PinFlowTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** Jobs 11-14: choosing apps, the accessibility service and the lock screen. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
    private static void addLauncherApp(String pkg, String label) {
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    private static String windowOf(String pkg) {
        MyAccessibilityService service = Robolectric.setupService(MyAccessibilityService.class);
        service.onServiceConnected();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        service.onAccessibilityEvent(event);
        Intent started = shadowOf(service).getNextStartedActivity();
        return started == null ? null : started.getStringExtra("pkg");
    }

    static LockScreenActivity lockScreen() {
        prefs("LockAppPrefs").edit().putString("user_pin", "1234").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LockScreenActivity.class).putExtra("pkg", "com.mail");
        return Robolectric.buildActivity(LockScreenActivity.class, intent).setup().get();
    }

    @Test
    public void appListShowsOtherLaunchableAppsAndTapTogglesLock() throws InterruptedException {
        addLauncherApp("com.mail", "Mail");
        addLauncherApp("com.photos", "Photos");
        Activity list = Robolectric.setupActivity(AppListActivity.class);
        for (int i = 0; i < 500 && list.findViewById(R.id.tvLoading).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView listView = list.findViewById(R.id.listView);
        assertEquals(2, listView.getCount());
        assertEquals("Mail", listView.getItemAtPosition(0));
        shadowOf(listView).performItemClick(0);
        assertTrue(prefs("LockAppPrefs").getBoolean("locked_com.mail", false));
        shadowOf(listView).performItemClick(0);
        assertFalse(prefs("LockAppPrefs").getBoolean("locked_com.mail", true));
    }

    @Test
    public void serviceLocksOnlyLockedAppsWhenActiveAndOutsideGracePeriod() {
        prefs("LockAppPrefs").edit().putBoolean("locked_com.mail", true).commit();
        MyAccessibilityService.lastUnlockedPackage = "";
        assertEquals("com.mail", windowOf("com.mail"));
        assertNull(windowOf("com.photos"));

        MyAccessibilityService.lastUnlockedPackage = "com.mail";
        MyAccessibilityService.lastUnlockTime = System.currentTimeMillis();
        assertNull(windowOf("com.mail"));
        MyAccessibilityService.lastUnlockTime -= 11000;
        assertEquals("com.mail", windowOf("com.mail"));

        prefs("LockAppPrefs").edit().putBoolean("master_switch", false).commit();
        assertNull(windowOf("com.mail"));
    }

    @Test
    public void lockScreenUnlocksOnStoredPinAndBackGoesHome() {
        LockScreenActivity lock = lockScreen();
        type(lock, "0000");
        assertEquals("Wrong PIN", ((TextView) lock.findViewById(R.id.tvError)).getText().toString());
        assertFalse(lock.isFinishing());
        lock.onBackPressed();
        assertTrue(shadowOf(lock).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        type(lock, "1234");
        assertTrue(lock.isFinishing());
        assertEquals("com.mail", MyAccessibilityService.lastUnlockedPackage);
        assertTrue(System.currentTimeMillis() - MyAccessibilityService.lastUnlockTime < 10000);
    }

    @Test
    public void fingerprintButtonFollowsSettingAndUnlocks() {
        assertEquals(View.GONE, lockScreen().findViewById(R.id.btnFingerprint).getVisibility());

        prefs("LockAppPrefs").edit().putBoolean("use_biometric", true).commit();
        LockScreenActivity lock = lockScreen();
        lock.findViewById(R.id.btnFingerprint).performClick();
        assertEquals(lock.getString(R.string.fingerprint_title), ShadowBiometricPrompt.getCurrentPrompt().getTitle());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lock.isFinishing());
        assertEquals("com.mail", MyAccessibilityService.lastUnlockedPackage);
    }
}
