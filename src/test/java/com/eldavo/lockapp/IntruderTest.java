package com.eldavo.lockapp;

import static com.eldavo.lockapp.PinFlowTest.prefs;
import static com.eldavo.lockapp.PinFlowTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

/** Jobs 15-16: intruder photos and their gallery. */
@RunWith(RobolectricTestRunner.class)
public class IntruderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File intruders = new File(app.getFilesDir(), "intruders");

    private int photoCount() {
        String[] names = intruders.list();
        return names == null ? 0 : names.length;
    }

    @Test
    public void wrongPinTakesFrontCameraPhotoOnlyWhenEnabled() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        type(LockTest.lockScreen(), "0000");
        assertEquals(0, photoCount());

        prefs("LockAppPrefs").edit().putBoolean("intruder_selfie", true).commit();
        type(LockTest.lockScreen(), "0000");
        assertEquals(1, photoCount());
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
        assertEquals(View.GONE, gallery.get().findViewById(R.id.tvEmpty).getVisibility());
        shadowOf(gridView).performItemClick(0);
        Intent open = shadowOf(gallery.get()).getNextStartedActivity();
        assertEquals(newer.getPath(), open.getStringExtra("path"));

        IntruderDetailActivity detail = Robolectric.buildActivity(IntruderDetailActivity.class, open).setup().get();
        assertEquals(DateFormat.getDateTimeInstance().format(new Date(newer.lastModified())),
                ((TextView) detail.findViewById(R.id.tvDate)).getText().toString());
        detail.findViewById(R.id.btnDelete).performClick();
        assertFalse(newer.exists());
        assertTrue(detail.isFinishing());

        gallery.pause().resume();
        assertEquals(1, ((GridView) gallery.get().findViewById(R.id.gridView)).getCount());
    }
}
