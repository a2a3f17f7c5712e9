/*
 * Decides whether a window may be captured. FLAG_SECURE is cleared only when the host window is
 * not secure and the allowScreenshots preference (true by default) allows it; otherwise the flag
 * is set.
 */
package com.branovan.onestop.mobile;

import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

final class ScreenCapturePolicy {
    // Preferences are named after MainActivity, relative to the package when it lies inside it.
    static String preferencesName(String packageName) {
        // Example: with package com.branovan.onestop.mobile this returns "MainActivity". A
        // different package name gets the full class name.
        String activityName = MainActivity.class.getName();
        return activityName.startsWith(packageName + ".")
                ? activityName.substring(packageName.length() + 1)
                : activityName;
    }

    static boolean allowed(Context context) {
        return context.getSharedPreferences(preferencesName(context.getPackageName()), Context.MODE_PRIVATE)
                .getBoolean("allowScreenshots", true);
    }

    static void apply(Window window, Context context, boolean hostSecure) {
        if (window == null) return;
        if (!hostSecure && allowed(context)) window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
}
