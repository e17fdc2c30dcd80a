/*
 * Logs named analytics events to Firebase, tagging each with the user's profile address and the
 * app's version name. The uid is read from the "main" preferences on each call, so the latest
 * saved id is used. The second overload adds a caller-supplied "additional" value.
 */
package ru.cylelin.vkstories;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import static android.content.Context.MODE_PRIVATE;

public class Stats {
    private FirebaseAnalytics analytics;
    private Activity activity;

    public Stats(Activity act) {
        activity = act;
        analytics = FirebaseAnalytics.getInstance(activity);
    }

    public void trackEvent(String eventName) {
        // Without a saved uid the string is empty, so the profile address is just its fixed
        // prefix.
        final SharedPreferences storage = activity.getSharedPreferences("main", MODE_PRIVATE);
        String uid = storage.getString("uid", "");
        String appV = null;
        try {
            // If the package lookup fails, appV stays null and the event carries a null version.
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            appV = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("userId", "https://vk.com/id"+uid);
        bundle.putString("version", appV);
        analytics.logEvent(eventName, bundle);
    }
    /**
     * Same as the one-argument form, plus an "additional" string.
     */
    public void trackEvent(String eventName, String param) {
        final SharedPreferences storage = activity.getSharedPreferences("main", MODE_PRIVATE);
        String uid = storage.getString("uid", "");
        String appV = null;
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            appV = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("additional", param);
        bundle.putString("userId", "https://vk.com/id"+uid);
        bundle.putString("version", appV);
        analytics.logEvent(eventName, bundle);
    }
}
