package com.eldavo.lockapp;

import static com.eldavo.lockapp.PinFlowTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4-10: the settings screen and the device admin receiver. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app, MyAdmin.class);

    private static View button(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void statusFollowsAccessibilityOverlayAndMasterSwitch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertEquals("SETUP REQUIRED", text(main, R.id.tvStatus));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.eldavo.lockapp/com.eldavo.lockapp.MyAccessibilityService");
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume().pause().resume();
        assertEquals("SYSTEM ACTIVE", text(main, R.id.tvStatus));
        assertEquals("✓ Enable accessibility", text(main, R.id.btnAccess));
        assertEquals("✓ Allow overlay", text(main, R.id.btnOverlay));

        ((Switch) main.findViewById(R.id.switchService)).setChecked(false);
        assertEquals("PAUSED", text(main, R.id.tvStatus));
        assertFalse(prefs("LockAppPrefs").getBoolean("master_switch", true));
    }

    @Test
    public void savePinNeedsFourDigits() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        EditText etPin = main.findViewById(R.id.etPin);
        etPin.setText("12");
        button(main, "Save PIN").performClick();
        assertEquals("Enter 4 digits", ShadowToast.getTextOfLatestToast());
        assertNull(prefs("AppVault").getString("user_pin", null));

        etPin.setText("5678");
        button(main, "Save PIN").performClick();
        assertEquals("5678", prefs("AppVault").getString("user_pin", null));
        assertEquals("5678", prefs("LockAppPrefs").getString("user_pin", null));
    }

    @Test
    public void fingerprintSwitchNeedsHardwareAndEnrolledFinger() {
        assertEquals(View.GONE, Robolectric.setupActivity(MainActivity.class).findViewById(R.id.switchBio).getVisibility());

        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.GONE, main.findViewById(R.id.switchBio).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvBioError).getVisibility());

        fingerprints.setDefaultFingerprints(1);
        main = Robolectric.setupActivity(MainActivity.class);
        Switch switchBio = main.findViewById(R.id.switchBio);
        assertEquals(View.VISIBLE, switchBio.getVisibility());
        switchBio.setChecked(true);
        assertTrue(prefs("LockAppPrefs").getBoolean("use_biometric", false));
    }

    @Test
    public void intruderSwitchStoresSettingOnceCameraIsGranted() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Switch switchIntruder = main.findViewById(R.id.switchIntruder);
        switchIntruder.setChecked(true);
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(prefs("LockAppPrefs").getBoolean("intruder_selfie", false));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(prefs("LockAppPrefs").getBoolean("intruder_selfie", false));
    }

    @Test
    public void deniedCameraTurnsIntruderSwitchOff() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Switch switchIntruder = main.findViewById(R.id.switchIntruder);
        switchIntruder.setChecked(true);
        main.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(switchIntruder.isChecked());
        assertFalse(prefs("LockAppPrefs").getBoolean("intruder_selfie", true));
        assertEquals(app.getString(R.string.cam_perm_needed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uninstallSwitchAddsAndRemovesDeviceAdmin() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.switchUninstall).performClick();
        Intent request = started(main);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(admin);
        main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.switchUninstall).performClick();
        assertFalse(dpm.isAdminActive(admin));
    }

    @Test
    public void adminReceiverToastsOnEnableAndDisable() {
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Uninstall Protection Active", ShadowToast.getTextOfLatestToast());
        new MyAdmin().onDisabled(app, new Intent());
        assertEquals("Uninstall Protection Removed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buttonsOpenTheirScreens() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.btnAccess).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started(main).getAction());
        main.findViewById(R.id.btnOverlay).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started(main).getAction());
        main.findViewById(R.id.btnBattery).performClick();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started(main).getAction());
        button(main, "Select apps").performClick();
        assertEquals(AppListActivity.class.getName(), started(main).getComponent().getClassName());
        button(main, "Intruder photos").performClick();
        assertEquals(IntruderGalleryActivity.class.getName(), started(main).getComponent().getClassName());
    }
}
