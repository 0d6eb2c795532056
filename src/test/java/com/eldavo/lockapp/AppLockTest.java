package com.eldavo.lockapp;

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

/** One test a job of the app, through its screens, service and receiver. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    private static final int[] KEYS = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
            R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences vault = app.getSharedPreferences("AppVault", 0);
    private final SharedPreferences prefs = app.getSharedPreferences("LockAppPrefs", 0);
    private final ComponentName admin = new ComponentName(app, MyAdmin.class);
    private final File intruders = new File(app.getFilesDir(), "intruders");

    private static void type(Activity activity, String pin) {
        for (char c : pin.toCharArray()) activity.findViewById(KEYS[c - '0']).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String startedClass(Activity activity) {
        Intent next = started(activity);
        return next == null ? null : next.getComponent().getClassName();
    }

    private static View button(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private LockScreenActivity lockScreen() {
        prefs.edit().putString("user_pin", "1234").commit();
        Intent intent = new Intent(app, LockScreenActivity.class).putExtra("pkg", "com.mail");
        return Robolectric.buildActivity(LockScreenActivity.class, intent).setup().get();
    }

    private String lockedBy(String pkg) {
        MyAccessibilityService service = Robolectric.setupService(MyAccessibilityService.class);
        service.onServiceConnected();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        service.onAccessibilityEvent(event);
        Intent next = shadowOf(service).getNextStartedActivity();
        return next == null ? null : next.getStringExtra("pkg");
    }

    @Test
    public void splashOpensCreatePinWithoutPinAndEnterPinWithOne() {
        Activity splash = Robolectric.setupActivity(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(CreatePinActivity.class.getName(), startedClass(splash));
        vault.edit().putString("user_pin", "1234").commit();
        splash = Robolectric.setupActivity(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(EnterPinActivity.class.getName(), startedClass(splash));
    }

    @Test
    public void createPinNeedsSameConfirmationAndStoresItInBothFiles() {
        Activity create = Robolectric.setupActivity(CreatePinActivity.class);
        type(create, "1234");
        type(create, "1243");
        assertEquals("PINs do not match", text(create, R.id.tvError));
        assertNull(vault.getString("user_pin", null));
        type(create, "1234");
        type(create, "1234");
        assertEquals("1234", vault.getString("user_pin", null));
        assertEquals("1234", prefs.getString("user_pin", null));
        assertEquals(MainActivity.class.getName(), startedClass(create));
    }

    @Test
    public void enterPinOpensMainOnlyOnStoredPin() {
        vault.edit().putString("user_pin", "1234").commit();
        Activity enter = Robolectric.setupActivity(EnterPinActivity.class);
        type(enter, "9999");
        assertEquals("Wrong PIN", text(enter, R.id.tvError));
        assertNull(started(enter));
        type(enter, "1234");
        assertEquals(MainActivity.class.getName(), startedClass(enter));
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
        assertFalse(prefs.getBoolean("master_switch", true));
    }

    @Test
    public void savePinNeedsFourDigits() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        EditText etPin = main.findViewById(R.id.etPin);
        etPin.setText("12");
        button(main, "Save PIN").performClick();
        assertEquals("Enter 4 digits", ShadowToast.getTextOfLatestToast());
        assertNull(vault.getString("user_pin", null));
        etPin.setText("5678");
        button(main, "Save PIN").performClick();
        assertEquals("5678", vault.getString("user_pin", null));
        assertEquals("5678", prefs.getString("user_pin", null));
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
        Switch switchBio = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.switchBio);
        assertEquals(View.VISIBLE, switchBio.getVisibility());
        switchBio.setChecked(true);
        assertTrue(prefs.getBoolean("use_biometric", false));
    }

    @Test
    public void intruderSwitchFollowsCameraAnswer() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Switch switchIntruder = main.findViewById(R.id.switchIntruder);
        switchIntruder.setChecked(true);
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        main.onRequestPermissionsResult(101, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(switchIntruder.isChecked());
        assertEquals(app.getString(R.string.cam_perm_needed), ShadowToast.getTextOfLatestToast());
        switchIntruder.setChecked(true);
        main.onRequestPermissionsResult(101, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(prefs.getBoolean("intruder_selfie", false));
    }

    @Test
    public void uninstallSwitchAddsAndRemovesAdminWhichToasts() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.switchUninstall).performClick();
        Intent request = started(main);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Uninstall Protection Active", ShadowToast.getTextOfLatestToast());

        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(admin);
        Robolectric.setupActivity(MainActivity.class).findViewById(R.id.switchUninstall).performClick();
        assertFalse(dpm.isAdminActive(admin));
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
        assertEquals(AppListActivity.class.getName(), startedClass(main));
        button(main, "Intruder photos").performClick();
        assertEquals(IntruderGalleryActivity.class.getName(), startedClass(main));
    }

    @Test
    public void appListShowsOtherLaunchableAppsAndTapTogglesLock() throws InterruptedException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (String pkg : new String[]{"com.mail", "com.photos"}) {
            ResolveInfo info = new ResolveInfo();
            info.nonLocalizedLabel = pkg;
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.applicationInfo = new ApplicationInfo();
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
        }
        Activity list = Robolectric.setupActivity(AppListActivity.class);
        for (int i = 0; i < 500 && list.findViewById(R.id.tvLoading).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView listView = list.findViewById(R.id.listView);
        assertEquals(Arrays.asList("com.mail", "com.photos"),
                Arrays.asList(listView.getItemAtPosition(0), listView.getItemAtPosition(1)));
        assertEquals(2, listView.getCount());
        shadowOf(listView).performItemClick(0);
        assertTrue(prefs.getBoolean("locked_com.mail", false));
        shadowOf(listView).performItemClick(0);
        assertFalse(prefs.getBoolean("locked_com.mail", true));
    }

    @Test
    public void serviceLocksOnlyLockedAppsWhenActiveAndOutsideGracePeriod() {
        prefs.edit().putBoolean("locked_com.mail", true).commit();
        MyAccessibilityService.lastUnlockedPackage = "";
        assertEquals("com.mail", lockedBy("com.mail"));
        assertNull(lockedBy("com.photos"));
        MyAccessibilityService.lastUnlockedPackage = "com.mail";
        MyAccessibilityService.lastUnlockTime = System.currentTimeMillis();
        assertNull(lockedBy("com.mail"));
        MyAccessibilityService.lastUnlockTime -= 11000;
        assertEquals("com.mail", lockedBy("com.mail"));
        prefs.edit().putBoolean("master_switch", false).commit();
        assertNull(lockedBy("com.mail"));
    }

    @Test
    public void lockScreenUnlocksOnStoredPinAndBackGoesHome() {
        LockScreenActivity lock = lockScreen();
        type(lock, "0000");
        assertEquals("Wrong PIN", text(lock, R.id.tvError));
        assertFalse(lock.isFinishing());
        lock.onBackPressed();
        assertTrue(started(lock).hasCategory(Intent.CATEGORY_HOME));
        type(lock, "1234");
        assertTrue(lock.isFinishing());
        assertEquals("com.mail", MyAccessibilityService.lastUnlockedPackage);
        assertTrue(System.currentTimeMillis() - MyAccessibilityService.lastUnlockTime < 10000);
    }

    @Test
    public void fingerprintButtonFollowsSettingAndUnlocks() {
        assertEquals(View.GONE, lockScreen().findViewById(R.id.btnFingerprint).getVisibility());
        prefs.edit().putBoolean("use_biometric", true).commit();
        LockScreenActivity lock = lockScreen();
        MyAccessibilityService.lastUnlockedPackage = "";
        lock.findViewById(R.id.btnFingerprint).performClick();
        assertEquals(app.getString(R.string.fingerprint_title), ShadowBiometricPrompt.getCurrentPrompt().getTitle());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lock.isFinishing());
        assertEquals("com.mail", MyAccessibilityService.lastUnlockedPackage);
    }

    @Test
    public void wrongPinTakesFrontCameraPhotoOnlyWhenEnabled() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        type(lockScreen(), "0000");
        assertNull(intruders.list());
        prefs.edit().putBoolean("intruder_selfie", true).commit();
        type(lockScreen(), "0000");
        assertEquals(1, intruders.list().length);
        assertTrue(intruders.list()[0].endsWith(".jpg"));
    }

    @Test
    public void galleryListsNewestFirstAndDetailDeletes() throws Exception {
        assertEquals(View.VISIBLE, Robolectric.setupActivity(IntruderGalleryActivity.class)
                .findViewById(R.id.tvEmpty).getVisibility());
        intruders.mkdirs();
        File older = new File(intruders, "1.jpg"), newer = new File(intruders, "2.jpg");
        older.createNewFile();
        newer.createNewFile();
        older.setLastModified(1_000_000_000_000L);
        newer.setLastModified(1_700_000_000_000L);
        ActivityController<IntruderGalleryActivity> gallery = Robolectric.buildActivity(IntruderGalleryActivity.class).setup();
        GridView gridView = gallery.get().findViewById(R.id.gridView);
        assertEquals(2, gridView.getCount());
        shadowOf(gridView).performItemClick(0);
        Intent open = started(gallery.get());
        assertEquals(newer.getPath(), open.getStringExtra("path"));

        IntruderDetailActivity detail = Robolectric.buildActivity(IntruderDetailActivity.class, open).setup().get();
        assertEquals(DateFormat.getDateTimeInstance().format(new Date(newer.lastModified())), text(detail, R.id.tvDate));
        detail.findViewById(R.id.btnDelete).performClick();
        assertFalse(newer.exists());
        gallery.pause().resume();
        assertEquals(1, gridView.getCount());
    }
}
