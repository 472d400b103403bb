/*
 * Checks and requests the app's runtime permissions, choosing them by SDK level: hasNearby reports
 * whether Wi-Fi discovery is allowed, and request asks in one batch for whichever permissions of
 * that level are still missing.
 */
package tech.zalneno.share;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission handling for Wi-Fi discovery, notifications and
 * (on old releases) storage.
 */
final class Perms {
    public Perms() {}

    /**
     * Request code handed to requestPermissions; the activity's onRequestPermissionsResult gets it
     * back to recognise this batch.
     */
    static final int REQ = 41;

    /**
     * The permission gating Wi-Fi discovery: API 33+ NEARBY_WIFI_DEVICES,
     * older FINE location.
     */
    public static boolean hasNearby(Activity a) {
        if (Build.VERSION.SDK_INT >= 33)
            return a.checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES)
                    == PackageManager.PERMISSION_GRANTED;
        return a.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Collects only permissions not yet granted: on 33 and up nearby Wi-Fi plus notifications, on
     * 29 to 32 fine location, below 29 fine location plus external storage write.
     */
    public static void request(Activity a) {
        List<String> need = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 33) {
            if (a.checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES)
                    != PackageManager.PERMISSION_GRANTED)
                need.add(Manifest.permission.NEARBY_WIFI_DEVICES);
            if (a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED)
                need.add(Manifest.permission.POST_NOTIFICATIONS);
        } else if (Build.VERSION.SDK_INT >= 29) {
            if (a.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
                need.add(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            if (a.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
                need.add(Manifest.permission.ACCESS_FINE_LOCATION);
            if (a.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
                need.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // With everything already granted no request is made, so no dialog shows and no result
        // callback arrives.
        if (!need.isEmpty()) a.requestPermissions(need.toArray(new String[0]), REQ);
    }
}
