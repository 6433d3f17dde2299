/*
 * Starts the app as the platform would: it builds the tutorial activity, presses its skip button,
 * and then builds whichever activity that press asked to start. A screenshot is taken of the
 * tutorial, the main screen and the open drawer. Host.start must run first, and each Host.run
 * gives the screen time to settle before its capture.
 */
package music.hitsblender;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import music.hitsblender.ui.activities.StartTutorialActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, with Robolectric as the host: the launcher activity, then the
 * activity it hands on to. Run only when named: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Launch {

    @Test
    public void start() throws Exception {
        Host.start();
        // setup() takes the activity through create, start, resume and visible.
        Activity tutorial = Robolectric.buildActivity(StartTutorialActivity.class).setup().get();
        Host.run(tutorial, 1000);
        System.out.println("Tutorial: " + Host.screenshot(tutorial, "tutorial"));
        // The click does not launch anything under Robolectric; the started intent is only
        // recorded on the shadow.
        tutorial.findViewById(R.id.skip_button).performClick();
        Intent next = shadowOf(tutorial).getNextStartedActivity();
        // The intent names the next activity only by class name, so the class is loaded by
        // reflection. The intent itself is passed along so the activity sees its extras.
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        // The main screen gets 8000 ms, far longer than the tutorial, before it is captured.
        Host.run(main, 8000);
        System.out.println("Main screen: " + Host.screenshot(main, "main"));
        ((DrawerLayout) main.findViewById(R.id.activity_main_drawer_layout)).openDrawer(GravityCompat.START);
        Host.run(main, 1000);
        System.out.println("Drawer: " + Host.screenshot(main, "drawer"));
    }
}
