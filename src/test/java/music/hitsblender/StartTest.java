/*
 * The tests drive StartTutorialActivity with Robolectric, with Host.start run before each one and
 * Host.stop after. One test presses Next through every page and checks the pager position and the
 * page dots after each press. It then expects the last press to open MainActivity. The other taps
 * skip, checks the stored flag, and then builds a second tutorial activity that must go to the
 * main screen without showing the pager. Both tests end with assertWentToMain.
 */
package music.hitsblender;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import music.hitsblender.ui.activities.MainActivity;
import music.hitsblender.ui.activities.StartTutorialActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tutorial on the first launch, and the hand-off to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // Host.start clears the app's static caches, so every test begins as a first launch in a
        // new process.
        Host.start();
    }

    @After
    public void tearDown() {
        // Removes the audio listener that start added and destroys the service created there.
        Host.stop();
    }

    private static void assertWentToMain(Activity activity) {
        // Robolectric's getNextStartedActivity removes the intent it returns, so each started
        // activity is checked once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nextWalksFivePagesThenOpensMainScreen() {
        Activity activity = Robolectric.buildActivity(StartTutorialActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.tutorial_pager);
        View next = activity.findViewById(R.id.tutorial_next);
        int[] dots = {R.id.tutorial_dot1, R.id.tutorial_dot2, R.id.tutorial_dot3, R.id.tutorial_dot4, R.id.tutorial_dot5};
        assertEquals(5, pager.getAdapter().getCount());
        // The pager starts at item 0, so four presses reach pages 1 to 4 and the fifth press is
        // left for the exit.
        for (int page = 1; page < 5; page++) {
            next.performClick();
            // Runs the main looper and drawing for 100 ms so the work posted by the click finishes
            // before the checks.
            Host.run(activity, 100);
            assertEquals(page, pager.getCurrentItem());
            for (int i = 0; i < 5; i++) {
                // The delta is zero, so the alphas must match exactly: on page 2, dot3 is at 1 and
                // the other four are at 0.5.
                assertEquals(i == page ? 1f : 0.5f, activity.findViewById(dots[i]).getAlpha(), 0f);
            }
            // No activity may start while pages remain.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        next.performClick();
        assertWentToMain(activity);
    }

    @Test
    public void skipStoresTheFlagAndLaterLaunchesGoStraightToMain() {
        Activity activity = Robolectric.buildActivity(StartTutorialActivity.class).setup().get();
        activity.findViewById(R.id.skip_button).performClick();
        assertWentToMain(activity);
        // The default is true, so a missing key fails: the flag must be stored as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("td", true));

        // A later launch reads the stored flag, and the null pager shows that the tutorial layout
        // was never set.
        Activity later = Robolectric.buildActivity(StartTutorialActivity.class).setup().get();
        assertNull(later.findViewById(R.id.tutorial_pager));
        assertWentToMain(later);
    }
}
