package com.eldavo.lockapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1-3: the start screen and the two PIN screens. */
@RunWith(RobolectricTestRunner.class)
public class PinFlowTest {
    private static final int[] KEYS = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
            R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};

    static void type(Activity activity, String pin) {
        for (char c : pin.toCharArray()) activity.findViewById(KEYS[c - '0']).performClick();
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void splashOpensCreatePinWithoutPinAndEnterPinWithOne() {
        Activity splash = Robolectric.setupActivity(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(CreatePinActivity.class.getName(), started(splash));
        assertTrue(splash.isFinishing());

        prefs("AppVault").edit().putString("user_pin", "1234").commit();
        splash = Robolectric.setupActivity(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(EnterPinActivity.class.getName(), started(splash));
    }

    @Test
    public void createPinStoresConfirmedPinInBothFilesAndOpensMain() {
        Activity create = Robolectric.setupActivity(CreatePinActivity.class);
        type(create, "1234");
        assertNull(prefs("AppVault").getString("user_pin", null));
        type(create, "1234");
        assertEquals("1234", prefs("AppVault").getString("user_pin", null));
        assertEquals("1234", prefs("LockAppPrefs").getString("user_pin", null));
        assertEquals(MainActivity.class.getName(), started(create));
    }

    @Test
    public void createPinWithDifferentConfirmationShowsErrorAndStartsOver() {
        CreatePinActivity create = Robolectric.setupActivity(CreatePinActivity.class);
        type(create, "1234");
        type(create, "1243");
        assertEquals(View.VISIBLE, create.tvError.getVisibility());
        assertNull(prefs("AppVault").getString("user_pin", null));
        assertNull(started(create));
        type(create, "5555");
        type(create, "5555");
        assertEquals("5555", prefs("AppVault").getString("user_pin", null));
    }

    @Test
    public void enterPinOpensMainOnlyOnStoredPin() {
        prefs("AppVault").edit().putString("user_pin", "1234").commit();
        Activity enter = Robolectric.setupActivity(EnterPinActivity.class);
        type(enter, "9999");
        assertEquals("Wrong PIN", ((TextView) enter.findViewById(R.id.tvError)).getText().toString());
        assertNull(started(enter));
        assertFalse(enter.isFinishing());
        type(enter, "1234");
        assertEquals(MainActivity.class.getName(), started(enter));
    }
}
