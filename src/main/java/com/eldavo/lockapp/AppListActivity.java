/*
 * Shows every launchable app except this one as a checkable list and stores each app's lock state
 * as a boolean keyed "locked_" plus the package name in LockAppPrefs. A task posted to the list
 * view fills the packages list, and its indexes line up with the adapter's labels, so a tap's
 * position maps straight to a package. The click listener reads and flips the stored flag, then
 * mirrors it in the row's check mark.
 */
package com.eldavo.lockapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;

/** Lists the launchable apps; a tap toggles the app's "locked_" flag in LockAppPrefs. */
public class AppListActivity extends Activity {
    /**
     * Package names in row order: index i matches row i of the adapter, which the click handler
     * relies on.
     */
    private final List<String> packages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);
        SharedPreferences prefs = getSharedPreferences("LockAppPrefs", MODE_PRIVATE);
        ListView listView = findViewById(R.id.listView);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String key = "locked_" + packages.get(position);
            // Flips the stored value, and a missing key counts as unlocked, so the first tap on an
            // app locks it.
            boolean locked = !prefs.getBoolean(key, false);
            prefs.edit().putBoolean(key, locked).apply();
            // Sets the check from the stored value, so the row shows what was saved rather than
            // whatever the multiple-choice mode toggled.
            listView.setItemChecked(position, locked);
        });
        // Posted, so that tvLoading shows while the apps load.
        listView.post(() -> {
            PackageManager pm = getPackageManager();
            List<String> labels = new ArrayList<>();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            for (ResolveInfo app : pm.queryIntentActivities(launcher, 0)) {
                String pkg = app.activityInfo.packageName;
                // A package with several launcher activities would otherwise appear once per
                // activity, so later copies are skipped along with this app.
                if (pkg.equals(getPackageName()) || packages.contains(pkg)) continue;
                packages.add(pkg);
                labels.add(app.loadLabel(pm).toString());
            }
            listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
            // Check marks are restored only after the adapter exists, reading each stored flag.
            for (int i = 0; i < packages.size(); i++) {
                listView.setItemChecked(i, prefs.getBoolean("locked_" + packages.get(i), false));
            }
            findViewById(R.id.tvLoading).setVisibility(View.GONE);
        });
    }
}
