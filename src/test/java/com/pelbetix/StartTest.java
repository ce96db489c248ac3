/*
 * Checks that the app's launcher entry is MainActivity, and that MainActivity opens the sign-in
 * screen when nothing is stored.
 */
package com.pelbetix;

import android.content.Intent;

import com.pelbetix.sign.SignActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheSignInFormWhenNoTokenIsStored() {
        final Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.pelbetix");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());

        // Each Robolectric test gets a fresh application, so no token has been saved when
        // MainActivity is set up.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        // The first activity started during setup is the sign-in form, not another screen.
        final Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SignActivity.class.getName(), next.getComponent().getClassName());
    }
}
