/*
 * Runs a five-page image tutorial in a ViewPager on first launch, or forwards straight to
 * MainActivity when HitsBlender reports the tutorial is not needed. The nested adapter supplies
 * the fragments and also listens for page changes, dimming all five indicator dots and brightening
 * the one for the current page. Skip, and Next on the last page, both go through goToApp, which
 * clears the tutorial flag before leaving.
 */
package music.hitsblender.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import music.hitsblender.HitsBlender;
import music.hitsblender.R;
import music.hitsblender.ui.fragments.TutorialFragment;

public class StartTutorialActivity extends AppCompatActivity
{

    private ViewPager mViewPager;
    /**
     * Indicator dots, one per page in order; they are set only in the tutorial branch and updated
     * by the adapter's onPageSelected.
     */
    private ImageView mDot1;
    private ImageView mDot2;
    private ImageView mDot3;
    private ImageView mDot4;
    private ImageView mDot5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the tutorial is not needed, no layout is set and the activity leaves at once.
        if(HitsBlender.needToShowTutorial()) {
            setContentView(R.layout.activity_tutorial);

            mViewPager = (ViewPager)findViewById(R.id.tutorial_pager);
            // With five pages, a limit of four keeps every page other than the current one alive,
            // so no tutorial fragment is torn down while swiping.
            mViewPager.setOffscreenPageLimit(4);
            final TutorialPagerAdapter adapter = new TutorialPagerAdapter(getSupportFragmentManager());
            mViewPager.setAdapter(adapter);
            // The adapter doubles as the page listener, so the dot fields it reads must belong to
            // this activity instance.
            mViewPager.setOnPageChangeListener(adapter);

            TextView skipTextView = (TextView)findViewById(R.id.skip_button);
            skipTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToApp();
                }
            });

            ImageButton nextButton = (ImageButton) findViewById(R.id.tutorial_next);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Positions run from 0 to count - 1; on position 4 of 5, Next leaves the
                    // tutorial instead of advancing.
                    if (mViewPager.getCurrentItem() < adapter.getCount() - 1) {
                        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                    } else {
                        goToApp();
                    }
                }
            });

            mDot1 = (ImageView)findViewById(R.id.tutorial_dot1);
            mDot2 = (ImageView)findViewById(R.id.tutorial_dot2);
            mDot3 = (ImageView)findViewById(R.id.tutorial_dot3);
            mDot4 = (ImageView)findViewById(R.id.tutorial_dot4);
            mDot5 = (ImageView)findViewById(R.id.tutorial_dot5);
        }else{
            goToApp();
        }
    }

    /**
     * Clearing the flag first means later launches skip the tutorial; finish() keeps Back from
     * returning to it.
     */
    private void goToApp(){
        HitsBlender.needToShowTutorial(false);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private class TutorialPagerAdapter extends FragmentStatePagerAdapter implements
            ViewPager.OnPageChangeListener
    {

        /**
         * Built once in the constructor; getItem hands out these same instances rather than
         * creating new ones.
         */
        private ArrayList<Fragment> mPages;

        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);

            mPages = new ArrayList<>();
            TutorialFragment fragment1 = new TutorialFragment();
            // The numbers passed here run 1 to 5, while pager positions run 0 to 4.
            fragment1.setImage(R.drawable.tutorial_screen_01, 1);
            mPages.add(fragment1);
            TutorialFragment fragment2 = new TutorialFragment();
            fragment2.setImage(R.drawable.tutorial_screen_02, 2);
            mPages.add(fragment2);
            TutorialFragment fragment3 = new TutorialFragment();
            fragment3.setImage(R.drawable.tutorial_screen_03, 3);
            mPages.add(fragment3);
            TutorialFragment fragment4 = new TutorialFragment();
            fragment4.setImage(R.drawable.tutorial_screen_04, 4);
            mPages.add(fragment4);
            TutorialFragment fragment5 = new TutorialFragment();
            fragment5.setImage(R.drawable.tutorial_screen_05, 5);
            mPages.add(fragment5);
        }


        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // do nothing
        }

        @Override
        public void onPageSelected(int position) {
            // Every dot is dimmed first so only the selected one stays at full opacity; for
            // example, position 2 brightens mDot3 alone.
            mDot1.setAlpha(0.5f);
            mDot2.setAlpha(0.5f);
            mDot3.setAlpha(0.5f);
            mDot4.setAlpha(0.5f);
            mDot5.setAlpha(0.5f);
            switch (position){
                case 0:
                    mDot1.setAlpha(1.0f);
                    break;
                case 1:
                    mDot2.setAlpha(1.0f);
                    break;
                case 2:
                    mDot3.setAlpha(1.0f);
                    break;
                case 3:
                    mDot4.setAlpha(1.0f);
                    break;
                case 4:
                    mDot5.setAlpha(1.0f);
                    break;
                // A position outside 0 to 4 leaves all five dots dimmed.
                default:
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // do nothing
        }

        @Override
        public int getCount() {
            // Always five here, which is the count the Next button compares against.
            return mPages.size();
        }

        @Override
        public Fragment getItem(int position) {
            return mPages.get(position);
        }

    }
}
