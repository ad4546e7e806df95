/*
 * Launches the app under Robolectric from its splash screen, follows the first screen the splash
 * opens, and prints that screen's class, title and visible texts. The QueuedWork shadows carry
 * queued request work and result delivery, as the app would see on a phone.
 */
package net.evvotec.twofactor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import net.evvotec.twofactor.requests.QueuedWork;
import net.evvotec.twofactor.ui.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: runs the app in its host, Robolectric, as a phone's launcher would, with the backend
 * stand-in, and prints which screen the splash opened and the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {QueuedWork.class, QueuedWork.Delivery.class})
public class StartApp {

    @Test
    public void launch() throws Exception {
        // The backend starts first, because the splash's requests need a server to answer them.
        BackendServer.start();
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Runs queued work and the main looper until the splash starts another activity. After ten
        // seconds without one it returns null.
        Intent next = QueuedWork.awaitNextScreen(splash);
        // Builds the screen named by the intent's component and passes the intent itself, so its
        // extras reach the new activity.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Runs the requests the new screen queued during setup, so the printed texts show their
        // results.
        QueuedWork.runAll();
        System.out.println("Screen opened: " + screen.getClass().getSimpleName() + " [" + screen.getTitle() + "]");
        printTexts(screen.getWindow().getDecorView());
    }

    // Walks the view tree depth first. It prints only TextViews that have text and a visible
    // on-screen area, and buttons and edit fields count as TextViews.
    private static void printTexts(View view) {
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect()) && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
