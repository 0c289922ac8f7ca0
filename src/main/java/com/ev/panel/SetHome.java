/*
 * Makes this launcher the device's default home screen. ensure asks the PackageManager which
 * activity answers the HOME intent and, when it is not ours, sets ours through the root shell on
 * a worker thread, so callers on the UI thread never wait for su.
 */
package com.ev.panel;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public class SetHome {
    static boolean isHome(Context c) {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo r = c.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
        return r != null && r.activityInfo != null && c.getPackageName().equals(r.activityInfo.packageName);
    }

    public static void ensure(Context c) {
        if (isHome(c)) return;
        final String cmd = "pm set-home-activity " + c.getPackageName() + "/" + HomeActivity.class.getName();
        new Thread(new Runnable() { public void run() { CloudflaredService.su(cmd); } }, "set-home").start();
    }
}
