package com.lanrelio.newappbebvoo;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

/**
 * What the device allows, and the intents that open links outside or inside the app.
 */
public final class FeatureCheck {

    private FeatureCheck() {
    }

    /**
     * True where the device user may not set a wallpaper.
     */
    public static boolean isRestricted() {
        Context context = AndromoApplication.getAppContext();
        // Without an app context there is nothing to ask. Before Android N the wallpaper-allowed
        // check does not exist. Both cases count as unrestricted.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        // A missing WallpaperManager is treated as restricted.
        return wallpaperManager == null || !wallpaperManager.isSetWallpaperAllowed();
    }

    /**
     * Opens the URL in the app that views it.
     *
     * @throws ActivityNotFoundException when no app takes it
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK; from an
        // activity, the new screen joins that activity's task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The intent for a link of the given scheme: sms and smsto links compose a message, others are
     * viewed.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        // Every other scheme, such as tel or mailto, gets ACTION_VIEW.
        String action = "sms".equals(scheme) || "smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW;
        return new Intent(action, uri);
    }

    /**
     * Opens the screen of this app that an app link names by its class, as in
     * andromo://Gallery194256. Returns false when the link names no screen of this app.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.length() == 0) {
            return false;
        }
        ComponentName component = new ComponentName(activity, activity.getPackageName() + "." + screen);
        try {
            // The lookup throws NameNotFoundException for a host that is no declared activity, so
            // such a link returns false without starting anything.
            activity.getPackageManager().getActivityInfo(component, 0);
            activity.startActivity(new Intent().setComponent(component));
            return true;
        }
        catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }
}
