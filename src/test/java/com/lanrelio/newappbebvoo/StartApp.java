/*
 * Resolves which activity to launch and drives it to resumed under Robolectric with native
 * graphics. The target is either the first activity the package manager returns for a
 * MAIN/LAUNCHER intent of this package, or the one named by the screen system property. The Host
 * is bound before the activity is built, and runStarted is called after setup. The main looper is
 * then idled, so posted work runs before the decor view is drawn into a bitmap and saved as a PNG
 * named after the activity class.
 */
package com.lanrelio.newappbebvoo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Starts the app in its host, Robolectric, as Android would: the launcher screen, or the one named
 * by -Dscreen=ClassName, brought to resumed. Saves a screenshot to target/ and prints the toolbar
 * title. Not part of the test run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // An empty default selects the launcher branch, and a value without a dot is taken as a
        // simple class name in this package, so -Dscreen=Gallery194256 becomes
        // com.lanrelio.newappbebvoo.Gallery194256.
        String screen = System.getProperty("screen", "");
        String className;
        if (screen.isEmpty()) {
            List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
            // Takes the first match; with no launcher activity declared the list is empty and
            // get(0) throws.
            className = launchers.get(0).activityInfo.name;
        }
        else {
            className = screen.contains(".") ? screen : "com.lanrelio.newappbebvoo." + screen;
        }
        // Setting the component makes the intent explicit while keeping its MAIN action and
        // LAUNCHER category.
        intent.setClassName(RuntimeEnvironment.getApplication(), className);

        Host host = new Host(RuntimeEnvironment.getApplication()).bindAll();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(className);
        Activity activity = Robolectric.buildActivity(screenClass, intent).setup().get();
        host.runStarted();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        File file = new File("target", screenClass.getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The cast requires the chosen screen to be an AppCompatActivity with a support action
        // bar, or this line throws.
        System.out.println("Started " + className + ", toolbar title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
