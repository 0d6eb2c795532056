/*
 * Device-admin receiver named by MainActivity's uninstall switch; the system calls onEnabled or
 * onDisabled as admin is granted or removed, and each only shows a toast.
 */
package com.eldavo.lockapp;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class MyAdmin extends DeviceAdminReceiver {
    @Override
    public void onEnabled(Context context, Intent intent) {
        // Simple toast to confirm it works
        Toast.makeText(context, "Uninstall Protection Active", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        Toast.makeText(context, "Uninstall Protection Removed", Toast.LENGTH_SHORT).show();
    }
}
