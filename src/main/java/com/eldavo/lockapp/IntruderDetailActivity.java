/*
 * Decodes the file named by the "path" extra into the full-size image view and shows its
 * last-modified time in the default date and time format. Delete removes the file and closes the
 * screen, and IntruderGalleryActivity drops the file from its grid when it resumes.
 */
package com.eldavo.lockapp;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/** One intruder photo (extra "path"), its time and a delete button. */
public class IntruderDetailActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intruder_detail);
        // The same File serves both for decoding and for the delete button.
        File photo = new File(getIntent().getStringExtra("path"));
        ((ImageView) findViewById(R.id.imgFull)).setImageBitmap(BitmapFactory.decodeFile(photo.getPath()));
        ((TextView) findViewById(R.id.tvDate)).setText(
                DateFormat.getDateTimeInstance().format(new Date(photo.lastModified())));
        findViewById(R.id.btnDelete).setOnClickListener(v -> {
            // The result of delete is not checked, and the screen closes either way.
            photo.delete();
            finish();
        });
    }
}
