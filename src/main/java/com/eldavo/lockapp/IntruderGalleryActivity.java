/*
 * Rebuilds a grid of all files in the app's "intruders" folder each time the screen resumes,
 * sorted by last-modified time, and decodes each one into an image cell. Each grid item is the
 * File itself, so the click handler passes its path to IntruderDetailActivity. An empty-state
 * label shows when no files are found.
 */
package com.eldavo.lockapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import java.io.File;
import java.util.Arrays;

/** The intruder photos, newest first; a tap opens IntruderDetailActivity. */
public class IntruderGalleryActivity extends Activity {
    private GridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intruder_gallery);
        gridView = findViewById(R.id.gridView);
        gridView.setOnItemClickListener((parent, view, position, id) -> startActivity(
                new Intent(this, IntruderDetailActivity.class)
                        .putExtra("path", ((File) parent.getItemAtPosition(position)).getPath())));
    }

    /** Reloaded on every return, so a deleted photo is gone. */
    @Override
    protected void onResume() {
        super.onResume();
        // listFiles returns null when the folder does not exist yet, for example before the first
        // photo, so that case becomes an empty array.
        File[] photos = new File(getFilesDir(), "intruders").listFiles();
        if (photos == null) photos = new File[0];
        // Comparing b to a puts the larger timestamp first, so times 2000 and 1000 come out as
        // 2000, 1000.
        Arrays.sort(photos, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        gridView.setAdapter(new ArrayAdapter<File>(this, R.layout.item_intruder_photo, photos) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the cell view when the grid offers one, but still decodes the full file
                // for every cell that is shown.
                ImageView image = convertView != null ? (ImageView) convertView
                        : (ImageView) getLayoutInflater().inflate(R.layout.item_intruder_photo, parent, false);
                image.setImageBitmap(BitmapFactory.decodeFile(getItem(position).getPath()));
                return image;
            }
        });
        findViewById(R.id.tvEmpty).setVisibility(photos.length == 0 ? View.VISIBLE : View.GONE);
    }
}
