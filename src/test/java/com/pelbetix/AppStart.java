/*
 * Runs the app under Robolectric from its launch intent and follows each activity the current one
 * starts until one starts nothing. It then prints the visible texts of that last screen and
 * renders its decor view into a PNG file. The loop carries the state: each pass builds the
 * activity named by the intent with setup, drains the main looper, and takes the next started
 * intent. The loop needs a launch intent on its first pass so that activity is set before its
 * window is read.
 */
package com.pelbetix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as its host: launches the launcher activity the way a phone
 * does, follows the screens it opens, prints the texts on the last one and writes a PNG of it
 * (target/start.png, or the file named by -Dstart.png). Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        while (intent != null) {
            // The class comes from the intent's component name; asSubclass throws
            // ClassCastException for a class that is not an Activity, which stops the run.
            final Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("Opening " + screen.getName());
            // setup takes the activity through create, start and resume and makes it visible, so
            // whatever it does on showing itself has happened.
            activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Idling runs work the activity posted to the main looper; a screen that starts the
            // next one from posted work is only seen after this.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity hands over the intent and clears it; null means this screen
            // opened nothing, which ends the loop with activity on the last screen.
            intent = shadowOf(activity).getNextStartedActivity();
        }

        final View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + activity.getClass().getName() + ", title: " + activity.getTitle());
        printTexts(root);

        // createBitmap rejects a zero width or height, so a decor view that was never laid out (0
        // x 0) gives a 1 x 1 image.
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        // The class runs in NATIVE graphics mode, so draw puts real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        // The start.png system property overrides the path; a relative path is resolved against
        // the working directory.
        final File png = new File(System.getProperty("start.png", "target/start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + png.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first in child order. A view that is not VISIBLE ends the walk for
     * its whole subtree, so the children of an INVISIBLE or GONE group are never printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            final TextView text = (TextView) view;
            // An empty field prints its hint, so a blank input still shows what it asks for; a
            // view with neither text nor hint prints nothing.
            final CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  [" + view.getClass().getSimpleName() + "] " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
