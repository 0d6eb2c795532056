/*
 * Settings screen for the app locker: onCreate binds the views and sets each switch from the
 * "LockAppPrefs" preferences, and the switch listeners write changes back under the keys that
 * MyAccessibilityService reads, such as "master_switch". onResume re-reads the device-admin state
 * and calls updateUI. updateUI rebuilds the status text and button checkmarks from live system
 * settings, so the screen refreshes after the user returns from a settings page. The public
 * methods that take a View open system settings pages or other activities, and onSavePin stores
 * the PIN in both preference files.
 */
package com.eldavo.lockapp;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {
    
    private SharedPreferences prefs;
    private EditText etPin;
    private TextView tvStatus;
    private View layoutSetup;
    private Button btnAccess, btnOverlay, btnBattery;
    private Switch switchService, switchBio, switchIntruder, switchUninstall;
    private TextView tvBioError;    

    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;
    /**
     * Passed to startActivityForResult for the admin request; there is no result handler here,
     * because onResume re-reads isAdminActive instead.
     */
    private static final int ADMIN_REQ_CODE = 102;

    /**
     * Matched in onRequestPermissionsResult so that only the camera request for the intruder
     * switch is handled there.
     */
    private static final int CAM_REQ_CODE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_main);
        
        // Uses the same file name and mode as MyAccessibilityService, so the master switch written
        // here is the one the service checks.
        prefs = getSharedPreferences("LockAppPrefs", MODE_PRIVATE);

        devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, MyAdmin.class);
        
        etPin = findViewById(R.id.etPin);
        tvStatus = findViewById(R.id.tvStatus);
        layoutSetup = findViewById(R.id.layoutSetup);
        switchService = findViewById(R.id.switchService);
        switchBio = findViewById(R.id.switchBio);
        switchIntruder = findViewById(R.id.switchIntruder);
        switchUninstall = findViewById(R.id.switchUninstall);
        tvBioError = findViewById(R.id.tvBioError);
        btnAccess = findViewById(R.id.btnAccess);
        btnOverlay = findViewById(R.id.btnOverlay);
        btnBattery = findViewById(R.id.btnBattery);

        checkPinSetup();
        setupBiometrics();
        setupIntruderSwitch();
        setupUninstallSwitch();
        
        // Setup Listeners
        boolean isAppEnabled = prefs.getBoolean("master_switch", true);
        // The saved state is applied before the listener is attached, so restoring it neither
        // writes the preference back nor calls updateUI.
        if (switchService != null) {
            switchService.setChecked(isAppEnabled);
            switchService.setOnCheckedChangeListener((buttonView, isChecked) -> {
                prefs.edit().putBoolean("master_switch", isChecked).apply();
                updateUI();
            });
        }
    }

    private void setupUninstallSwitch() {
        if (switchUninstall == null) return;
        boolean active = devicePolicyManager.isAdminActive(adminComponent);
        switchUninstall.setChecked(active);
        
        // The checked-change listener is cleared and only clicks are handled, so the setChecked
        // calls here and in onResume never start an admin request or remove the admin. Only a user
        // tap does.
        switchUninstall.setOnCheckedChangeListener(null);
        switchUninstall.setOnClickListener(v -> {
            if (switchUninstall.isChecked()) {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Enable this to prevent the app from being uninstalled by intruders.");
                // If the user declines the system dialog, nothing changes here; the next onResume
                // finds the admin inactive and turns the switch back off.
                startActivityForResult(intent, ADMIN_REQ_CODE);
            } else {
                devicePolicyManager.removeActiveAdmin(adminComponent);
                Toast.makeText(this, "Uninstall Protection Disabled", Toast.LENGTH_SHORT).show();
            }
        });
    }
    private void setupIntruderSwitch() {
        if (switchIntruder == null) return;
        // Default to FALSE (OFF)
        boolean isEnabled = prefs.getBoolean("intruder_selfie", false);
        switchIntruder.setChecked(isEnabled);
        
        // When the switch is turned on without camera permission, nothing is saved yet, and the
        // outcome is settled in onRequestPermissionsResult. Below API 23, permissions are granted
        // at install, so the flag is saved directly.
        switchIntruder.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, CAM_REQ_CODE);
                    } else {
                        prefs.edit().putBoolean("intruder_selfie", true).apply();
                    }
                } else {
                    prefs.edit().putBoolean("intruder_selfie", true).apply();
                }
            } else {
                prefs.edit().putBoolean("intruder_selfie", false).apply();
            }
        });
    }

    /** Takes the camera answer for the intruder switch. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != CAM_REQ_CODE) return;
        // An empty grantResults array, as from a cancelled request, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            prefs.edit().putBoolean("intruder_selfie", true).apply();
        } else {
            // Unchecking fires the listener on switchIntruder, which stores false for
            // "intruder_selfie".
            switchIntruder.setChecked(false);
            Toast.makeText(this, R.string.cam_perm_needed, Toast.LENGTH_LONG).show();
        }
    }

    private void setupBiometrics() {
        if (switchBio == null) return;

        boolean supported = false;
        boolean enrolled = false;

        // FingerprintManager exists from API 23; on older devices both flags stay false and the
        // switch is hidden. There are three outcomes: with hardware and enrolled prints, the
        // switch is shown and bound to "use_biometric"; with hardware but no prints, the switch is
        // hidden and the hint is shown; with no hardware, the switch is hidden and tvBioError is
        // left as the layout set it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fm = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            if (fm != null) {
                supported = fm.isHardwareDetected();
                enrolled = fm.hasEnrolledFingerprints();
            }
        }

        if (supported) {
            if (enrolled) {
                switchBio.setVisibility(View.VISIBLE);
                if (tvBioError != null) tvBioError.setVisibility(View.GONE);
                switchBio.setChecked(prefs.getBoolean("use_biometric", false));
                switchBio.setOnCheckedChangeListener((buttonView, isChecked) -> 
                    prefs.edit().putBoolean("use_biometric", isChecked).apply());
            } else {
                switchBio.setVisibility(View.GONE);
                if (tvBioError != null) {
                    tvBioError.setText("Register a fingerprint in Settings");
                    tvBioError.setVisibility(View.VISIBLE);
                }
            }
        } else {
            switchBio.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Admin can be removed from system settings while this screen is in the background, so the
        // switch is resynced on every resume.
        if (switchUninstall != null && devicePolicyManager != null) {
            switchUninstall.setChecked(devicePolicyManager.isAdminActive(adminComponent));
        }
        updateUI();
    }
    
    private void checkPinSetup() {
        // Only hides layoutSetup; no PIN state is read here.
        if (layoutSetup != null) layoutSetup.setVisibility(View.GONE);
    }

    private void updateUI() {
        if (tvStatus == null) return;
        boolean a11yEnabled = isAccessibilityEnabled();
        // canDrawOverlays exists from API 23; on earlier versions the overlay permission counts as
        // held.
        boolean overlayEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.canDrawOverlays(this) : true;
        boolean isAppEnabled = prefs.getBoolean("master_switch", true);

        updateButton(btnAccess, a11yEnabled);
        updateButton(btnOverlay, overlayEnabled);

        // A paused master switch wins over missing permissions. For example, with accessibility
        // off, overlay on and the master switch on, the status reads "SETUP REQUIRED".
        if (a11yEnabled && overlayEnabled && isAppEnabled) {
            tvStatus.setText("SYSTEM ACTIVE");
            tvStatus.setTextColor(getResources().getColor(R.color.success));
        } else if (!isAppEnabled) {
            tvStatus.setText("PAUSED");
            tvStatus.setTextColor(getResources().getColor(R.color.error));
        } else {
            tvStatus.setText("SETUP REQUIRED");
            tvStatus.setTextColor(getResources().getColor(R.color.error));
        }
    }
    
    private void updateButton(Button btn, boolean active) {
        if(btn==null)return;
        // For example, "Enable Access" becomes "✓ Enable Access" at half opacity, and the contains
        // check stops a second mark being added on later resumes.
        if(active){
            String t=btn.getText().toString();
            if(!t.contains("✓"))btn.setText("✓ "+t);
            btn.setAlpha(0.5f);
        } else {
            // Removing every "✓ " restores the original label at full opacity when the permission
            // is revoked.
            btn.setText(btn.getText().toString().replace("✓ ",""));
            btn.setAlpha(1.0f);
        }
    }
    
    public void onSavePin(View v) {
        if (etPin == null) return;
        String pin = etPin.getText().toString();
        // Exactly four characters are required; "123" or "12345" only shows the prompt and stores
        // nothing.
        if (pin.length() == 4) {
            prefs.edit().putString("user_pin", pin).apply();
            // SplashActivity reads "AppVault" to choose between CreatePinActivity and
            // EnterPinActivity, so the PIN is written there as well as in LockAppPrefs.
            getSharedPreferences("AppVault", MODE_PRIVATE).edit().putString("user_pin", pin).apply();
            Toast.makeText(this, "PIN Updated", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Enter 4 digits", Toast.LENGTH_SHORT).show();
        }
    }
    
    public void onSelectApps(View v) {
        startActivity(new Intent(this, AppListActivity.class));
    }

    public void onViewGallery(View v) {
        startActivity(new Intent(this, IntruderGalleryActivity.class));
    }

    /**
     * Each handler ignores a failure to open its settings page. The overlay and battery handlers
     * first try the page for this package, then fall back to the general list, and do nothing
     * below API 23.
     */
    public void onEnableAccess(View v) { try { startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)); } catch (Exception e) {} }
    public void onEnableOverlay(View v) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { try { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))); } catch (Exception e) { try { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)); } catch (Exception ex) {} } } }
    public void onEnableBattery(View v) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { try { Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS); intent.setData(Uri.parse("package:" + getPackageName())); startActivity(intent); } catch (Exception e) { try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); } catch (Exception ex) {} } } }

    /**
     * The enabled-services setting is a colon-separated list of "package/class" entries. It
     * matches either the full entry, for example
     * "com.eldavo.lockapp/com.eldavo.lockapp.MyAccessibilityService", or the bare package
     * name.
     */
    private boolean isAccessibilityEnabled() {
        String service = getPackageName() + "/" + MyAccessibilityService.class.getCanonicalName();
        String setting = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // A null setting, meaning no service list is stored, gives false.
        return setting != null && (setting.contains(service) || setting.contains(getPackageName()));
    }
}
