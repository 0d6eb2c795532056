/*
 * Robolectric tests that drive the activities and the accessibility service through their views
 * and shared preferences, and check navigation through the next intent each component started. The
 * fields open the same two preference files and photo folder the app code uses. Helpers type PINs
 * by clicking buttons found by their text, advance the main looper, and build a lock screen or run
 * the service once. The service test sets the static unlock fields of MyAccessibilityService
 * itself before relying on them.
 */
package com.eldavo.lockapp;

import static com.eldavo.lockapp.MyAccessibilityService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.app.admin.*;
import android.content.*;
import android.content.pm.*;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.*;
import java.io.File;
import java.text.DateFormat;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences vault = app.getSharedPreferences("AppVault", 0);
    private final SharedPreferences prefs = app.getSharedPreferences("LockAppPrefs", 0);
    private final File intruders = new File(app.getFilesDir(), "intruders");

    /**
     * Takes the activity through creation to a visible, resumed state in one call.
     */
    private static <T extends Activity> T start(Class<T> type) {
        return Robolectric.setupActivity(type);
    }

    /**
     * Each character is clicked as a keypad button, so eight digits submit two PINs: "12341243"
     * gives "1234" and then "1243".
     */
    private static void type(Activity activity, String pin) {
        for (char c : pin.toCharArray()) click(activity, String.valueOf(c));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Pops the next started intent, so each call uses up one start and a later call sees the
     * following one or null.
     */
    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertStarted(Class<?> type, Activity activity) {
        assertEquals(type.getName(), started(activity).getComponent().getClassName());
    }

    /**
     * Clicks the first view in the window whose text contains label, ignoring case, so the label
     * must not also appear in an earlier view.
     */
    private static void click(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * Advances the main looper by 100 ms, which runs tasks posted to it, such as the app list
     * loading.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Stores PIN 1234 in LockAppPrefs and opens a lock screen for package com.mail.
     */
    private LockScreenActivity lockScreen() {
        prefs.edit().putString("user_pin", "1234").commit();
        Intent intent = new Intent(app, LockScreenActivity.class).putExtra("pkg", "com.mail");
        return Robolectric.buildActivity(LockScreenActivity.class, intent).setup().get();
    }

    /**
     * Sends one window-change event for pkg to a fresh service. Returns the package given to the
     * lock screen that was started, or null if none started.
     */
    private String lockedBy(String pkg) {
        MyAccessibilityService service = Robolectric.setupService(MyAccessibilityService.class);
        service.onServiceConnected();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        service.onAccessibilityEvent(event);
        Intent lock = shadowOf(service).getNextStartedActivity();
        return lock == null ? null : lock.getStringExtra("pkg");
    }

    @Test
    public void splashOpensCreatePinWithoutPinAndEnterPinWithOne() {
        Activity splash = start(SplashActivity.class);
        idle();
        assertStarted(CreatePinActivity.class, splash);
        vault.edit().putString("user_pin", "1234").commit();
        splash = start(SplashActivity.class);
        idle();
        assertStarted(EnterPinActivity.class, splash);
    }

    @Test
    public void createPinNeedsSameConfirmationAndStoresItInBothFiles() {
        Activity create = start(CreatePinActivity.class);
        // A confirmation that differs from the first entry stores nothing.
        type(create, "12341243");
        assertEquals("PINs do not match", text(create, R.id.tvError));
        assertNull(vault.getString("user_pin", null));
        // After the reset, two matching entries store 1234 in both files and open MainActivity.
        type(create, "12341234");
        assertEquals("1234", vault.getString("user_pin", null));
        assertEquals("1234", prefs.getString("user_pin", null));
        assertStarted(MainActivity.class, create);
    }

    @Test
    public void enterPinOpensMainOnlyOnStoredPin() {
        vault.edit().putString("user_pin", "1234").commit();
        Activity enter = start(EnterPinActivity.class);
        // A wrong PIN shows the error and starts nothing.
        type(enter, "9999");
        assertEquals("Wrong PIN", text(enter, R.id.tvError));
        assertNull(started(enter));
        type(enter, "1234");
        assertStarted(MainActivity.class, enter);
    }

    @Test
    public void statusFollowsAccessibilityOverlayAndMasterSwitch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertEquals("SETUP REQUIRED", text(main, R.id.tvStatus));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.eldavo.lockapp/.MyAccessibilityService");
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume().pause().resume();
        assertEquals("SYSTEM ACTIVE", text(main, R.id.tvStatus));
        assertEquals("✓ Enable accessibility", text(main, R.id.btnAccess));
        ((Switch) main.findViewById(R.id.switchService)).setChecked(false);
        assertEquals("PAUSED", text(main, R.id.tvStatus));
        assertFalse(prefs.getBoolean("master_switch", true));
    }

    @Test
    public void savePinNeedsFourDigits() {
        MainActivity main = start(MainActivity.class);
        EditText etPin = main.findViewById(R.id.etPin);
        // Two digits are rejected with a toast, and four digits are stored in both files.
        etPin.setText("12");
        click(main, "Save PIN");
        assertEquals("Enter 4 digits", ShadowToast.getTextOfLatestToast());
        assertNull(vault.getString("user_pin", null));
        etPin.setText("5678");
        click(main, "Save PIN");
        assertEquals("5678", vault.getString("user_pin", null));
        assertEquals("5678", prefs.getString("user_pin", null));
    }

    @Test
    public void fingerprintSwitchNeedsHardwareAndEnrolledFinger() {
        // Without fingerprint hardware the switch is hidden. With hardware but no enrolled finger
        // an error label shows. With one finger, turning the switch on stores use_biometric.
        assertEquals(View.GONE, start(MainActivity.class).findViewById(R.id.switchBio).getVisibility());
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        assertEquals(View.VISIBLE, start(MainActivity.class).findViewById(R.id.tvBioError).getVisibility());
        fingerprints.setDefaultFingerprints(1);
        Switch switchBio = start(MainActivity.class).findViewById(R.id.switchBio);
        switchBio.setChecked(true);
        assertTrue(prefs.getBoolean("use_biometric", false));
    }

    @Test
    public void intruderSwitchFollowsCameraAnswer() {
        MainActivity main = start(MainActivity.class);
        Switch switchIntruder = main.findViewById(R.id.switchIntruder);
        // Turning the switch on requests the camera permission. A denial with request code 101
        // unchecks it and shows a toast, and a grant stores intruder_selfie.
        switchIntruder.setChecked(true);
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        main.onRequestPermissionsResult(101, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(switchIntruder.isChecked());
        assertEquals(app.getString(R.string.cam_perm_needed), ShadowToast.getTextOfLatestToast());
        main.onRequestPermissionsResult(101, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(prefs.getBoolean("intruder_selfie", false));
    }

    @Test
    public void uninstallSwitchAddsAndRemovesAdminWhichToasts() {
        ComponentName admin = new ComponentName(app, MyAdmin.class);
        MainActivity main = start(MainActivity.class);
        // The first tap asks to add MyAdmin as a device admin, and the enabled broadcast shows a
        // toast. With the admin active, a tap on a new screen removes it, and onDisabled shows a
        // toast.
        main.findViewById(R.id.switchUninstall).performClick();
        Intent request = started(main);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        idle();
        assertEquals("Uninstall Protection Active", ShadowToast.getTextOfLatestToast());
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(admin);
        start(MainActivity.class).findViewById(R.id.switchUninstall).performClick();
        assertFalse(dpm.isAdminActive(admin));
        new MyAdmin().onDisabled(app, null);
        assertEquals("Uninstall Protection Removed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buttonsOpenTheirScreens() {
        MainActivity main = start(MainActivity.class);
        String[] actions = {Settings.ACTION_ACCESSIBILITY_SETTINGS, Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS};
        int[] buttons = {R.id.btnAccess, R.id.btnOverlay, R.id.btnBattery};
        // Each button is checked against the action at the same index.
        for (int i = 0; i < 3; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(actions[i], started(main).getAction());
        }
        click(main, "Select apps");
        assertStarted(AppListActivity.class, main);
        click(main, "Intruder photos");
        assertStarted(IntruderGalleryActivity.class, main);
    }

    @Test
    public void appListShowsOtherLaunchableAppsAndTapTogglesLock() {
        // Registers two launcher apps, and both appear because neither is this app's package.
        for (String pkg : new String[]{"com.mail", "com.photos"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.applicationInfo = new ApplicationInfo();
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
        }
        ListView listView = start(AppListActivity.class).findViewById(R.id.listView);
        idle();
        assertEquals(2, listView.getCount());
        // Row 0 is com.mail because rows follow the order the package manager returns; two taps
        // lock it and then unlock it.
        shadowOf(listView).performItemClick(0);
        assertTrue(prefs.getBoolean("locked_com.mail", false));
        shadowOf(listView).performItemClick(0);
        assertFalse(prefs.getBoolean("locked_com.mail", true));
    }

    @Test
    public void serviceLocksOnlyLockedAppsWhenActiveAndOutsideGracePeriod() {
        prefs.edit().putBoolean("locked_com.mail", true).commit();
        // With no recently unlocked package, a locked app starts the lock screen and an unlocked
        // one does not.
        lastUnlockedPackage = "";
        assertEquals("com.mail", lockedBy("com.mail"));
        assertNull(lockedBy("com.photos"));
        lastUnlockedPackage = "com.mail";
        lastUnlockTime = System.currentTimeMillis();
        // A package unlocked just now is not locked again.
        assertNull(lockedBy("com.mail"));
        // Moving the unlock time 11 seconds back ends the grace period, so the lock returns.
        // Turning the master switch off then stops all locking.
        lastUnlockTime -= 11000;
        assertEquals("com.mail", lockedBy("com.mail"));
        prefs.edit().putBoolean("master_switch", false).commit();
        assertNull(lockedBy("com.mail"));
    }

    @Test
    public void lockScreenUnlocksOnStoredPinAndBackGoesHome() {
        LockScreenActivity lock = lockScreen();
        type(lock, "0000");
        assertEquals("Wrong PIN", text(lock, R.id.tvError));
        // Back starts home without finishing the lock screen. The right PIN then finishes it and
        // records com.mail with a time under 10 seconds old.
        lock.onBackPressed();
        assertTrue(started(lock).hasCategory(Intent.CATEGORY_HOME));
        assertFalse(lock.isFinishing());
        type(lock, "1234");
        assertTrue(lock.isFinishing());
        assertEquals("com.mail", lastUnlockedPackage);
        assertTrue(System.currentTimeMillis() - lastUnlockTime < 10000);
    }

    @Test
    public void fingerprintButtonFollowsSettingAndUnlocks() {
        // The fingerprint button stays hidden until use_biometric is set. A successful prompt, run
        // on the main looper, finishes the screen.
        assertEquals(View.GONE, lockScreen().findViewById(R.id.btnFingerprint).getVisibility());
        prefs.edit().putBoolean("use_biometric", true).commit();
        LockScreenActivity lock = lockScreen();
        lock.findViewById(R.id.btnFingerprint).performClick();
        assertEquals(app.getString(R.string.fingerprint_title), ShadowBiometricPrompt.getCurrentPrompt().getTitle());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(lock.isFinishing());
    }

    @Test
    public void wrongPinTakesFrontCameraPhotoOnlyWhenEnabled() {
        // Registers camera 0 as front-facing and grants the camera permission, so only the setting
        // decides whether a photo is taken.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        type(lockScreen(), "0000");
        // list returns null because the folder is never created while the setting is off.
        assertNull(intruders.list());
        prefs.edit().putBoolean("intruder_selfie", true).commit();
        type(lockScreen(), "0000");
        // With the setting on, a wrong PIN leaves a .jpg in the folder.
        assertTrue(intruders.list()[0].endsWith(".jpg"));
    }

    @Test
    public void galleryListsNewestFirstAndDetailDeletes() throws Exception {
        assertEquals(View.VISIBLE, start(IntruderGalleryActivity.class).findViewById(R.id.tvEmpty).getVisibility());
        intruders.mkdirs();
        // The names run against the ages so that the order must come from modification time:
        // "2.jpg" gets a fixed old timestamp while "1.jpg" keeps the current time.
        File older = new File(intruders, "2.jpg"), newer = new File(intruders, "1.jpg");
        older.createNewFile();
        newer.createNewFile();
        older.setLastModified(1_000_000_000_000L);
        ActivityController<IntruderGalleryActivity> gallery = Robolectric.buildActivity(IntruderGalleryActivity.class).setup();
        GridView gridView = gallery.get().findViewById(R.id.gridView);
        assertEquals(2, gridView.getCount());
        // Row 0 is the newer file, and its detail screen shows its time in the same format.
        shadowOf(gridView).performItemClick(0);
        Intent open = started(gallery.get());
        assertEquals(newer.getPath(), open.getStringExtra("path"));
        Activity detail = Robolectric.buildActivity(IntruderDetailActivity.class, open).setup().get();
        assertEquals(DateFormat.getDateTimeInstance().format(new Date(newer.lastModified())), text(detail, R.id.tvDate));
        detail.findViewById(R.id.btnDelete).performClick();
        assertFalse(newer.exists());
        // After the delete, resuming the gallery leaves one photo.
        gallery.pause().resume();
        assertEquals(1, gridView.getCount());
    }
}
