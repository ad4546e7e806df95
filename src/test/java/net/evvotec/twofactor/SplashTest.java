/*
 * Robolectric test that starts the splash activity, takes the intent for the screen it opens next
 * and checks that this screen is the tour activity.
 */
package net.evvotec.twofactor;

import android.content.Intent;

import net.evvotec.twofactor.requests.QueuedWork;
import net.evvotec.twofactor.ui.SplashScreenActivity;
import net.evvotec.twofactor.ui.TourActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class SplashTest extends AppTestBase {

    @Test
    public void firstLaunchOpensTheTour() {
        // setup() takes the activity through create, start and resume, so the splash screen's
        // start-up code has run by this point.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = QueuedWork.awaitNextScreen(splash);
        assertEquals(TourActivity.class.getName(), next.getComponent().getClassName());
    }
}
