/*
 * Follows SplashActivity to the screen it leads to. Each screen is settled first, and while it is
 * finishing the intent it started is built into the next screen. The last screen reached then has
 * its visible texts printed and its decor view drawn into a bitmap.
 */
package pellatec.kaskoandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralatix.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import pellatec.kaskoandroid.views.initial.SplashActivity;
import standin.StandInServer;

/**
 * The app's start in its host, Robolectric (mvn -q test -Dtest=StartApp): SplashActivity is
 * launched with the server stand-in running, the activities it leads to are followed, and the
 * screen reached is printed with its texts and written to target/start.png.
 */
@RunWith(TestDevice.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestDevice device = new TestDevice();
        StandInServer.start();
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        settle(device, screen);
        Intent next;
        // The loop stops at the first screen that stays open, or at one that finished without
        // starting another.
        while (screen.isFinishing() && (next = shadowOf(screen).getNextStartedActivity()) != null) {
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            settle(device, screen);
        }

        System.out.println("Screen reached: " + screen.getClass().getName());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // Bitmap.createBitmap rejects a width or height of zero, so a root that was never laid out
        // still gets a 1x1 image.
        Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // The quality value 100 is ignored for PNG, which is lossless.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    /** Lets the screen's work run for three seconds, or until it finishes. */
    private static void settle(TestDevice device, Activity screen) throws InterruptedException {
        // Each round is a real 50 ms sleep plus 100 ms of device time. The isFinishing check ends
        // the wait early once the screen has moved on.
        for (int i = 0; i < 30 && !screen.isFinishing(); i++) {
            Thread.sleep(50);
            device.run(100);
        }
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses print their text too. An empty TextView prints
        // nothing and, not being a ViewGroup, has no children to visit.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
