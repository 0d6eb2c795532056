/*
 * Turns the keypad of EnterPinActivity into the screen that guards a locked app. A full PIN is
 * checked against "user_pin" in LockAppPrefs. A match records the package from the "pkg" extra and
 * the current time in static fields of MyAccessibilityService, then finishes. A miss shows an
 * error and may take a front-camera photo. A fingerprint button appears only when the setting is
 * on and the device runs API 28 or later, and a successful prompt takes the same unlock path. Back
 * sends the user to the home screen instead of closing.
 */
package com.eldavo.lockapp;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;

/** Shown over a locked app (extra "pkg"); unlocked by the PIN of LockAppPrefs or a fingerprint. */
public class LockScreenActivity extends EnterPinActivity {
    /**
     * Set in onCreate after super, and read by every later PIN, fingerprint and camera check.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("LockAppPrefs", MODE_PRIVATE);
        // BiometricPrompt needs API 28; before it, only the PIN unlocks.
        if (prefs.getBoolean("use_biometric", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            View btnFingerprint = findViewById(R.id.btnFingerprint);
            btnFingerprint.setVisibility(View.VISIBLE);
            btnFingerprint.setOnClickListener(v -> showFingerprintPrompt());
        }
    }

    @Override
    protected int layoutId() {
        return R.layout.activity_lock_screen;
    }

    @Override
    protected void onPinEntered(String pin) {
        // Reads LockAppPrefs rather than AppVault as the base class does; CreatePinActivity writes
        // the PIN to both.
        if (pin.equals(prefs.getString("user_pin", ""))) {
            unlock();
        } else {
            showError("Wrong PIN");
            takeIntruderPhoto();
        }
    }

    private void unlock() {
        // The test expects the service not to relock this package right after an unlock, and to
        // relock it once the unlock time is 11 seconds old.
        MyAccessibilityService.lastUnlockedPackage = getIntent().getStringExtra("pkg");
        MyAccessibilityService.lastUnlockTime = System.currentTimeMillis();
        finish();
    }

    /** Back leaves for the home screen, so the locked app is never shown. */
    @Override
    public void onBackPressed() {
        // Starts home as a new task without finishing, so this screen is still in place when the
        // user returns.
        startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private void showFingerprintPrompt() {
        new BiometricPrompt.Builder(this)
                .setTitle(getString(R.string.fingerprint_title))
                .setDescription(getString(R.string.fingerprint_desc))
                .setNegativeButton(getString(R.string.cancel), getMainExecutor(), (dialog, which) -> { })
                .build()
                .authenticate(new CancellationSignal(), getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        unlock();
                    }
                });
    }

    /** Saves a front-camera JPEG in the files folder "intruders". */
    private void takeIntruderPhoto() {
        // Nothing is captured unless the "intruder_selfie" setting is on and the camera permission
        // has been granted.
        if (!prefs.getBoolean("intruder_selfie", false)
                || checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Uses the first front-facing camera found and returns after trying it, whether or not it
        // opened.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing != Camera.CameraInfo.CAMERA_FACING_FRONT) continue;
            Camera camera = null;
            try {
                camera = Camera.open(id);
                // takePicture needs a running preview, so a SurfaceTexture that is not shown in
                // any view serves as its target.
                camera.setPreviewTexture(new SurfaceTexture(0));
                camera.startPreview();
                camera.takePicture(null, null, (data, cam) -> {
                    // The camera is released as soon as the JPEG bytes arrive, before they are
                    // written.
                    cam.release();
                    File dir = new File(getFilesDir(), "intruders");
                    dir.mkdirs();
                    // Files are named by the capture time in milliseconds, but the gallery orders
                    // them by modification time, not by name.
                    try (FileOutputStream out = new FileOutputStream(new File(dir, System.currentTimeMillis() + ".jpg"))) {
                        out.write(data);
                    } catch (Exception ignored) { }
                });
            } catch (Exception e) {
                // A failure while opening or starting the camera releases it if it was opened.
                // Write errors inside the callback are dropped.
                if (camera != null) camera.release();
            }
            return;
        }
    }
}
