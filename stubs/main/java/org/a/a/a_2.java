// Stand-in for a rating-prompt library that the app reaches only under obfuscated names
// (org.a.a.a_2 and org.a.a.g) and that cannot be identified. A plain prompt under those exact names:
// - a_2.a(g condition): keeps the condition that decides whether the prompt shows (the app sets it
//   before every launch is counted).
// - a_2.a(Activity): counts a launch in its own SharedPreferences ("org.a.a.rating_prompt"),
//   remembers the first launch's time, then asks
//   condition.a(launch count, whole days since the first launch, LAUNCH_THRESHOLD, DAYS_THRESHOLD).
//   The thresholds (1 launch, 0 days) already hold on the first launch, so the app's condition (more
//   than three completed edits) decides. When it holds, a plain android.app.AlertDialog asks the
//   user to rate the app: "Rate" opens the store page for the app's package (and the prompt is not
//   shown again), "Later" closes it (the prompt shows again on a later launch while the condition
//   holds).
package org.a.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public final class a_2 {

    private static final String PREFS_NAME = "org.a.a.rating_prompt";
    private static final String KEY_LAUNCH_COUNT = "launchCount";
    private static final String KEY_FIRST_LAUNCH = "firstLaunchMillis";
    private static final String KEY_RATED = "rated";
    private static final int LAUNCH_THRESHOLD = 1;
    private static final long DAYS_THRESHOLD = 0;
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static g condition;

    private a_2() {
    }

    /** Keeps the condition that decides whether the prompt shows. */
    public static void a(g showCondition) {
        condition = showCondition;
    }

    /** Counts this launch and shows the rate prompt when the condition holds. */
    public static void a(final Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long launchCount = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, now);
        prefs.edit().putLong(KEY_LAUNCH_COUNT, launchCount).putLong(KEY_FIRST_LAUNCH, firstLaunch).apply();

        if (!prefs.getBoolean(KEY_RATED, false)
                && condition.a(launchCount, (now - firstLaunch) / DAY_MILLIS, LAUNCH_THRESHOLD, DAYS_THRESHOLD)) {
            showPrompt(activity, prefs);
        }
    }

    private static void showPrompt(final Activity activity, final SharedPreferences prefs) {
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate", (dialog, which) -> {
                    prefs.edit().putBoolean(KEY_RATED, true).apply();
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getPackageName())));
                })
                .setNegativeButton("Later", (dialog, which) -> dialog.dismiss())
                .show();
    }
}
