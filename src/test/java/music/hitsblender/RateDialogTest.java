/*
 * Drives the app's rate dialog inside a Robolectric-built MainActivity and checks what each star
 * rating leads to and when the play counter asks for a rating. Each test starts Host, builds the
 * activity and waits for its service binder, and tearDown stops Host again. showAndTap opens a
 * dialog and taps a star, and rate submits it and confirms the follow-up dialog. The tests then
 * read the started intents, toasts and default shared preferences. Plays are counted through
 * HitsBlender.registerPlay and the ask decision comes from HitsBlender.needToShowRateDialog, whose
 * answer changes after it has once returned true.
 */
package music.hitsblender;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import music.hitsblender.ui.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rate dialog, its thanks / sorry outcomes, and the play-count rule that triggers it. */
@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {

    /**
     * Star button ids in order, so STARS[n - 1] is the n-th star: showAndTap(3) clicks STARS[2],
     * which is R.id.star3.
     */
    private static final int[] STARS = {R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5};
    private Application mApp;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        Host.start();
        mApp = RuntimeEnvironment.getApplication();
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity is used only once its service binder is non-null, and setUp fails if that
        // does not happen within 20000 ms.
        assertTrue(Host.runUntil(mActivity, () -> mActivity.getServiceBinder() != null, 20000));
    }

    @After
    public void tearDown() {
        // Paired with Host.start in setUp, so each test runs against its own started Host.
        Host.stop();
    }

    /**
     * The dialog is found as the latest AlertDialog Robolectric recorded. A stars value of 0 taps
     * nothing and leaves the dialog at no rating, and any value above 5 would index past STARS.
     */
    private AlertDialog showAndTap(int stars) {
        HitsBlender.showRateDialog(mActivity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (stars > 0) dialog.findViewById(STARS[stars - 1]).performClick();
        return dialog;
    }

    /** Taps the stars, submits, and presses the positive button of the dialog that follows. */
    private AlertDialog rate(int stars, int title, int button) {
        // The positive button submits the chosen rating, and the 100 ms Host.run lets the
        // follow-up dialog appear before it is fetched as the latest one.
        showAndTap(stars).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(mActivity, 100);
        AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
        // The follow-up dialog's title and positive label tell the outcomes apart. In these tests
        // 4 and 5 stars give thanks with make_review, and 1 and 3 stars give sorry with
        // send_feedback.
        assertEquals(mApp.getString(title), shadowOf(next).getTitle().toString());
        assertEquals(mApp.getString(button), next.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Pressing this button is what starts the store or mail intent that the callers then read.
        next.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(mActivity, 100);
        return next;
    }

    /**
     * Each registerPlay call counts one play, so playTimes(99) leaves the count one short of 100.
     */
    private static void playTimes(int n) {
        for (int i = 0; i < n; i++) HitsBlender.registerPlay();
    }

    @Test
    public void starsLightUpToTheTapAndSubmitWithoutStarsDoesNothing() {
        AlertDialog dialog = showAndTap(0);
        assertEquals(mApp.getString(R.string.rate_hitsblender), shadowOf(dialog).getTitle().toString());
        // The taps go up and then down (3, 5, 1), so lowering the rating must also switch stars
        // back off.
        for (int tap : new int[]{3, 5, 1}) {
            dialog.findViewById(STARS[tap - 1]).performClick();
            for (int i = 0; i < 5; i++) {
                ImageButton star = dialog.findViewById(STARS[i]);
                // Stars up to the tapped one show star_on and the rest show star_off. After
                // tapping 3, indexes 0 to 2 are on and indexes 3 and 4 are off.
                assertEquals(i < tap ? R.drawable.star_on_32dp : R.drawable.star_off_32dp,
                        shadowOf(star.getDrawable()).getCreatedFromResId());
            }
        }
        // A fresh dialog starts at no rating: submitting it opens nothing and starts nothing.
        AlertDialog fresh = showAndTap(0);
        fresh.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(mActivity, 100);
        assertSame(fresh, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void highRatingsLeadToTheStoreAndFiveStarsStopsAsking() {
        rate(4, R.string.thanks, R.string.make_review);
        Intent store = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Four stars opens the store through its market scheme with the app's package id.
        assertEquals("market://details?id=music.hitsblender", store.getDataString());
        playTimes(100);
        // After four stars, another 100 plays still make the app ask again, unlike after five
        // stars below.
        assertTrue(HitsBlender.needToShowRateDialog());

        // Without a market app the store opens on the web.
        shadowOf(mApp).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        String web = "https://play.google.com/store/apps/details?id=music.hitsblender";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        rate(5, R.string.thanks, R.string.make_review);
        assertEquals(web, shadowOf(mActivity).getNextStartedActivity().getDataString());
        // Five stars writes -1 to rwsav, and with that value another 100 plays do not bring the
        // dialog back.
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(mApp).getInt("rwsav", 0));
        playTimes(100);
        assertFalse(HitsBlender.needToShowRateDialog());
    }

    @Test
    public void lowRatingsLeadToFeedbackMail() {
        // Three stars counts as a low rating and leads to the sorry dialog.
        rate(3, R.string.sorry, R.string.send_feedback);
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent is wrapped in a chooser and carried as the chooser's EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@support.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(mApp.getString(R.string.feedback_mail_subject)));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(":20)"));

        // No app to send it with: a toast instead of a crash.
        shadowOf(mApp).checkActivities(true);
        // One star takes the same sorry path as three stars.
        rate(1, R.string.sorry, R.string.send_feedback);
        assertEquals(mApp.getString(R.string.no_email_apps), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void askedOnceWhenThePlayCountReachesExactlyOneHundred() {
        // 99 plays is one short of the threshold, so the app does not ask yet.
        playTimes(99);
        assertFalse(HitsBlender.needToShowRateDialog());
        // Counting stops at 100, so plays past it still meet the exact-count rule.
        playTimes(50);
        assertEquals(100, PreferenceManager.getDefaultSharedPreferences(mApp).getInt("upc", 0));
        assertTrue(HitsBlender.needToShowRateDialog());
        // A second call right after a true answer returns false, so reaching the count asks only
        // once.
        assertFalse(HitsBlender.needToShowRateDialog());
        // Asking stores 20 in rwsav, which differs from the -1 that five stars leaves.
        assertEquals(20, PreferenceManager.getDefaultSharedPreferences(mApp).getInt("rwsav", 0));
        // Asked already for this version: another hundred plays do not ask again.
        playTimes(100);
        assertFalse(HitsBlender.needToShowRateDialog());
    }
}
