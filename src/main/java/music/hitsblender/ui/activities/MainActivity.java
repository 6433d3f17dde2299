/*
 * Runs the app's main screen: a navigation drawer that swaps list fragments in one content frame,
 * a sliding-up player panel, and toolbar controls that turn buffering on and off. Playback and
 * buffering are handed to a bound player service. Its binder arrives in the service connection
 * callback, which also creates the subscriptions list and the player fragments, so most actions
 * expect the service to be bound already. Local broadcasts registered in onStart and removed in
 * onStop carry playlist, current-track, player-state and network changes, and the receivers pass
 * them on to the fragments. Drawer items are recolored by hand on each navigation, so the chosen
 * item is orange and the rest are grey.
 */
package music.hitsblender.ui.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import music.hitsblender.HitsBlender;
import music.hitsblender.R;
import music.hitsblender.data.ArtistSubscription;
import music.hitsblender.data.GenreSubscription;
import music.hitsblender.data.Playlist;
import music.hitsblender.data.Subscription;
import music.hitsblender.data.Track;
import music.hitsblender.network.Connectivity;
import music.hitsblender.network.imageloader.ImageCache;
import music.hitsblender.network.imageloader.ImageWorker;
import music.hitsblender.services.PlayerService;
import music.hitsblender.ui.fragments.AddSubscriptionsFragment;
import music.hitsblender.ui.fragments.ArtistFromGenresFragment;
import music.hitsblender.ui.fragments.BlockedTracksFragment;
import music.hitsblender.ui.fragments.FavoritesFragment;
import music.hitsblender.ui.fragments.PlayerFragment;
import music.hitsblender.ui.fragments.SettingsFragment;
import music.hitsblender.ui.fragments.SubscriptionTracksFragment;
import music.hitsblender.ui.fragments.SubscriptionsFragment;

/**
 * Registers itself as the fragment back stack listener in onCreate, so the toolbar can switch
 * between the drawer icon and the back arrow as entries are pushed and popped.
 */
public class MainActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener{

    /**
     * Created in onCreate and registered with the local broadcast manager only between onStart and
     * onStop. The network receiver is a field initializer further down.
     */
    private PlaylistChangedReceiver mPlaylistChangedReceiver;
    private PlayerStateReceiver mPlayerStateReceiver;
    private CurrentTrackListener mCurrentTrackInfoReceiver;

    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;

    /**
     * Fragment instances are kept and reused, so returning to a screen puts the same object back
     * into the content frame. The subscriptions and player fragments are created when the service
     * connects. The others are created on first navigation, except the artists-from-genre
     * fragment, which is rebuilt on every call.
     */
    private SubscriptionsFragment mSubscriptionsFragment;
    private SubscriptionTracksFragment mSubscriptionTracksFragment;
    private FavoritesFragment mFavoritesFragment;
    private AddSubscriptionsFragment mAddSubscriptionsFragment;
    private ArtistFromGenresFragment mArtistsFromGenreFragment;
    private BlockedTracksFragment mBlockListFragment;
    private PlayerFragment mPlayerFragment;
    private SettingsFragment mSettingsFragment;

    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected. Only the
     * callers that check it can run while the service is unbound.
     */
    private PlayerService.AudioServiceBinder mServiceBinder;

    private FrameLayout mDrawerHeader;
    private LinearLayout mDrawerContainer;

    private TextView mPlayListDrawerItem;
    private TextView mFavoritesDrawerItem;
    private TextView mLibraryDrawerItem;
    private TextView mBlockListDrawerItem;
    private TextView mSettingsDrawerItem;
    private View mLogoButton;
    private ImageView mLogo;
    private Animation mRotateAnimation;
    /**
     * Set by stopIconAnimation and read at the next animation repeat, so the logo finishes its
     * current turn before it stops. It is cleared on every repeat and by startIconAnimation.
     */
    private boolean mAnimationCanceled;

    /**
     * Height taken from the toolbar's layout params in onCreate, before any measuring, so it is
     * the value declared in the layout.
     */
    private int mActionBarSizePixels;
    private LocalBroadcastManager mBroadcastManager;

    /**
     * Both stay null until onCreateOptionsMenu runs. onPrepareOptionsPanel then shows exactly one
     * of them, depending on the buffering state.
     */
    private MenuItem mStartBufferingItem;
    private MenuItem mStopBufferingItem;

    /**
     * The most recently shown network warning dialog. Cancel clears it, and it is dismissed once
     * Wi-Fi is detected.
     */
    private AlertDialog mWiFiDialog;

    /**
     * Track broadcasts sent while the activity is stopped are missed, because the receivers are
     * unregistered in onStop. Re-reading the current track here catches up. Before the first bind
     * the binder is null, and onServiceConnected does the same sync instead.
     */
    @Override
    protected void onResume() {
        HitsBlender.log("MainActivity: onResume");
        if(mServiceBinder!=null) setCurrentTrack(mServiceBinder.getCurrentTrack());
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * The player panel. Every state except HIDDEN counts as the player being visible, and back
     * handling treats EXPANDED and ANCHORED as open.
     */
    private SlidingUpPanelLayout mPlayerSlidingLayout;

    /**
     * Showing only moves a HIDDEN panel to COLLAPSED, so a panel that is already expanded or
     * anchored stays where it is. Hiding also asks the service to remove its notification, which
     * needs the binder; resetPlaying checks for it before calling here.
     */
    public void playerVisible(boolean visible){
        HitsBlender.log("playerVisible");
        if (visible) {
            if(mPlayerSlidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
                mPlayerSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        } else {
            mServiceBinder.hideNotification();
            mPlayerSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }
    }

    /**
     * Forwards to at most one fragment: the first visible one in this order: subscriptions,
     * subscription tracks, favorites, block list. It is called when the drawer starts settling, so
     * an open action mode is closed as the drawer moves.
     */
    public void cancelActionMode(){
        if(mSubscriptionsFragment!=null && mSubscriptionsFragment.isVisible()){
            mSubscriptionsFragment.cancelActionMode();
        } else if(mSubscriptionTracksFragment!=null && mSubscriptionTracksFragment.isVisible()){
            mSubscriptionTracksFragment.cancelActionMode();
        } else if(mFavoritesFragment!=null && mFavoritesFragment.isVisible()){
            mFavoritesFragment.cancelActionMode();
        } else if(mBlockListFragment!=null && mBlockListFragment.isVisible()){
            mBlockListFragment.cancelActionMode();
        }
    }

    /**
     * Any entry on the back stack disables the drawer indicator, which makes the toolbar show the
     * back arrow set in onCreate; that arrow's click goes to onBackPressed. Popping back to the
     * subscriptions list does not go through navigateFromDrawer, so the playlist item is
     * highlighted again here.
     */
    @Override
    public void onBackStackChanged() {
        boolean canGoBack = (getSupportFragmentManager().getBackStackEntryCount()>0);
        mDrawerToggle.setDrawerIndicatorEnabled(!canGoBack);
        if(mSubscriptionsFragment.isVisible()) {
            mPlayListDrawerItem.setTextColor(getResources().getColor(R.color.orange));
            mFavoritesDrawerItem.setTextColor(getResources().getColor(R.color.app_text_color_primary));
            mBlockListDrawerItem.setTextColor(getResources().getColor(R.color.app_text_color_primary));
            mSettingsDrawerItem.setTextColor(getResources().getColor(R.color.app_text_color_primary));
            mPlayListDrawerItem.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_queue_music_orange_24dp), null, null, null);
            mFavoritesDrawerItem.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_star_grey_24dp), null, null, null);
            mSettingsDrawerItem.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_settings_grey_24dp), null, null, null);
            mBlockListDrawerItem.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_block_grey_24dp), null, null, null);
            mLibraryDrawerItem.setTextColor(getResources().getColor(R.color.app_text_color_primary));
            mLibraryDrawerItem.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_my_library_music_grey_24dp), null, null, null);
        }

    }

    /**
     * Lets a fragment switch the toolbar between the back arrow (true) and the drawer icon (false)
     * without touching the back stack. The next back stack change recomputes the indicator.
     */
    public void showBackButton(boolean show) {
        HitsBlender.log("showBackButton: " + show);
        mDrawerToggle.setDrawerIndicatorEnabled(!show);
    }

    /**
     * Each of the four list fragments is checked on its own, so every visible one refreshes.
     * Fragments that were never created are skipped.
     */
    public void updatePlaylist() {
        if(mFavoritesFragment!=null && mFavoritesFragment.isVisible()) mFavoritesFragment.updateFavorites();
        if(mSubscriptionTracksFragment!=null && mSubscriptionTracksFragment.isVisible()) mSubscriptionTracksFragment.notifyDataSetChanged();
        if(mSubscriptionsFragment !=null && mSubscriptionsFragment.isVisible()) mSubscriptionsFragment.notifyDataSetChanged();
        if(mBlockListFragment !=null && mBlockListFragment.isVisible()) mBlockListFragment.notifyDataSetChanged();
    }

    /**
     * Does nothing while unbound. The panel is hidden and the notification removed before the
     * service resets, and the visible lists refresh afterwards so they show the reset state.
     */
    public void resetPlaying(){
        if(mServiceBinder!=null) {
            playerVisible(false);
            mServiceBinder.resetPlaying();
            updatePlaylist();
        }
    }

    /**
     * Builds a new fragment on every call and pushes it onto the back stack, so Back returns to
     * the screen it replaced.
     */
    public void showArtistsFromGenre(GenreSubscription genre){
        mArtistsFromGenreFragment = new ArtistFromGenresFragment();
        mArtistsFromGenreFragment.setGenre(genre);
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.activity_main_content_frame, mArtistsFromGenreFragment)
            .addToBackStack(null)
            .commit();
    }

    public int getActionBarSizePixels(){
        return mActionBarSizePixels;
    }

    /**
     * getIdentifier returns 0 when the platform has no such dimension, so the height then falls
     * back to 0 pixels.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * True for COLLAPSED, ANCHORED and EXPANDED.
     */
    public boolean playerVisible(){
        return mPlayerSlidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN;
    }

    /**
     * Highlights the playlist item and greys the others. Then it pops the whole back stack at
     * once: a null name with POP_BACK_STACK_INCLUSIVE removes every entry. Only after that does it
     * put the subscriptions list in the frame, so Back cannot return to the screens that were
     * above it.
     */
    public void showSubscriptions(){
        mBlockListDrawerItem.setTextColor(getResources().getColor(R.color.app_text_color_primary));
        mPlayListDrawerItem.setTextColor(getResources().getColor(R.color.orange));
        mFavoritesDrawerItem.setTextColor(getResources().getColor(R.color.app_text_color_primary));
        mSettingsDrawerItem.setTextColor(getResources().getColor(R.color.app_text_color_primary));
        mLibraryDrawerItem.setTextColor(getResources().getColor(R.color.app_text_color_primary));
        mPlayListDrawerItem.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_queue_music_orange_24dp), null, null, null);
        mFavoritesDrawerItem.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_star_grey_24dp), null, null, null);
        mSettingsDrawerItem.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_settings_grey_24dp), null, null, null);
        mBlockListDrawerItem.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_block_grey_24dp), null, null, null);
        mLibraryDrawerItem.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_my_library_music_grey_24dp), null, null, null);
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.activity_main_content_frame, mSubscriptionsFragment).commit();
    }

    /**
     * Compares the deleted subscription with the service's current track. CONTAIN_EXCLUSIVELY
     * resets playback and hides the player, CONTAIN calls Playlist.setPlayingAll, and any other
     * result leaves playback alone.
     */
    public void onSubscriptionDelete(Subscription subscription){
        Subscription.ContainResult result = subscription.contains(mServiceBinder.getCurrentTrack());
        if(result == Subscription.ContainResult.CONTAIN_EXCLUSIVELY){
            resetPlaying();
        } else if(result == Subscription.ContainResult.CONTAIN){
            Playlist.setPlayingAll();
        }
    }

    /**
     * Returns at once. The service call runs on a background task, and nothing reports back to the
     * caller when it finishes.
     */
    public void blendSubscription(Subscription subscription){
        new BlendTask().execute(subscription);
    }

    public void playSubscription(Subscription subscription){
        new PlayTask().execute(subscription);
    }

    /**
     * AsyncTask.execute runs tasks one at a time on a shared background thread, so play and blend
     * requests reach the service in the order they were made. onPostExecute adds nothing.
     */
    private class PlayTask extends AsyncTask<Subscription, Void, Void>{
        @Override
        protected Void doInBackground(Subscription... params) {
            mServiceBinder.playSubscription(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Same pattern as PlayTask but calls blendSubscription. It shares the same serial queue, so a
     * blend issued after a play runs after it.
     */
    private class BlendTask extends AsyncTask<Subscription, Void, Void>{
        @Override
        protected Void doInBackground(Subscription... params) {
            mServiceBinder.blendSubscription(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Pushes the track and the service's playing flag into the player fragment. Before that
     * fragment exists, this does nothing.
     */
    private void setCurrentTrack(Track track){
        if(mPlayerFragment!=null) {
            mPlayerFragment.onTrackChanged(track);
            mPlayerFragment.onPlayerStateChanged(mServiceBinder.isPlaying());
        }
    }

    public PlayerService.AudioServiceBinder getServiceBinder(){
        return mServiceBinder;
    }

    /**
     * Returns true only when it shows a dialog. On Wi-Fi, any open dialog is dismissed and false
     * is returned. Otherwise a dialog appears only if there is a connection, the saved buffering
     * state is on and at least one subscription is selected. Being offline, having buffering off,
     * or having an empty selection all return false without a dialog.
     */
    public boolean showWiFiDialogIfNeeded() {
        boolean shown = false;
        if(Connectivity.isConnectedWifi(this)) {
            if(mWiFiDialog != null && mWiFiDialog.isShowing()){
                mWiFiDialog.dismiss();
            }
        } else if(Connectivity.isConnected(this) && HitsBlender.readBufferingState()
            && (Subscription.getSelectedSubscriptions().size()>0)){
            if(HitsBlender.readWifiOnly()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The positive button clears the Wi-Fi-only setting before starting buffering. The
                // negative button only forgets the dialog and leaves the settings as they are.
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                HitsBlender.saveWifiOnlyState(false);
                                mServiceBinder.startBuffering();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                mWiFiDialog = null;
                                break;
                        }
                    }
                };
                mWiFiDialog = builder.setTitle(getResources().getString(R.string.wifi_required_title))
                    .setMessage(getResources().getString(R.string.wifi_required))
                    .setPositiveButton(getResources().getString(R.string.wifi_turn_off), dialogListener)
                    .setNegativeButton(getResources().getString(R.string.cancel), dialogListener)
                    .show();
            } else {
                // Used when Wi-Fi-only is off: the positive button starts buffering on mobile data
                // without changing any setting.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                mServiceBinder.startBuffering();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                mWiFiDialog = null;
                                break;
                        }
                    }
                };
                mWiFiDialog = builder.setTitle(getResources().getString(R.string.cellurar_data_warning))
                    .setMessage(getResources().getString(R.string.cellurar_data_warning_message))
                    .setPositiveButton(getResources().getString(R.string.use_it), dialogListener)
                    .setNegativeButton(getResources().getString(R.string.cancel), dialogListener)
                    .show();
            }
            shown = true;
        }
        return shown;
    }

    /**
     * Receivers and the service binding are released in onStop, not on pause or destroy.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Views are looked up only after setContentView. No content fragment is created here; the
     * first one is added when the service connects.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HitsBlender.log("MainActivity: onCreate");
        mPlaylistChangedReceiver = new PlaylistChangedReceiver();
        mPlayerStateReceiver = new PlayerStateReceiver();
        mCurrentTrackInfoReceiver = new CurrentTrackListener();

        setContentView(R.layout.activity_main);
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Loaded once and reused every time the logo starts spinning.
        mRotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);

        mLogoButton = findViewById(R.id.activity_main_drawer_icon_internal);
        mDrawerHeader = (FrameLayout) findViewById(R.id.activity_main_drawer_header);

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        // This icon is what the toolbar shows while the drawer indicator is disabled, that is,
        // while the back stack has entries.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);

        mActionBarSizePixels = toolbar.getLayoutParams().height;
        setSupportActionBar(toolbar);
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle(getResources().getString(R.string.playlist));

        mDrawerContainer = (LinearLayout) findViewById(R.id.activity_main_drawer_container);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;

        // The drawer takes 85 percent of the screen width. For example, a 1080 px wide display
        // gives (int)(1080 * 0.85) = 918 px.
        mDrawerContainer.getLayoutParams().width = (int) (screenWidth * 0.85);

        mPlayListDrawerItem = (TextView) findViewById(R.id.activity_main_navigation_drawer_playlist);
        mLibraryDrawerItem = (TextView) findViewById(R.id.activity_main_navigation_drawer_catalogue);
        mFavoritesDrawerItem = (TextView) findViewById(R.id.activity_main_navigation_drawer_favourites);
        mSettingsDrawerItem = (TextView) findViewById(R.id.activity_main_navigation_drawer_settings);
        mBlockListDrawerItem = (TextView) findViewById(R.id.activity_main_navigation_drawer_blocked);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.activity_main_drawer_layout);

        // The same string is passed as both the open and the close accessibility description.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.app_name, R.string.app_name);

        // This only takes effect while the drawer indicator is disabled. It sends the back arrow
        // through onBackPressed, so collapsing the player and popping the stack behave as they do
        // with the hardware Back key.
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The toggle gets drawer events to animate its icon. The listener added next gets the same
        // events.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mLogo = (ImageView) findViewById(R.id.activity_main_drawer_icon);

        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Only asks for a stop; the logo keeps turning until its current rotation repeats.
                stopIconAnimation();
            }

            // Ignored until the service is bound. STATE_SETTLING is entered whenever the drawer
            // animates toward open or closed, so the steps inside run in both directions. The
            // header background is rebuilt on every state change.
            @Override
            public void onDrawerStateChanged(int newState) {
                if(mServiceBinder!=null) {
                    if (newState == DrawerLayout.STATE_SETTLING) {
                        cancelActionMode();
                        if(mServiceBinder.getBufferingState()) startIconAnimation();

                        // The blocked-items entry appears only when at least one track or artist
                        // is blocked. Otherwise it is set to GONE, which removes it from the
                        // drawer layout.
                        if ((Track.getBlockedTracks().size() > 0) || (ArtistSubscription.getBlockedArtists().size() > 0)) {
                            mBlockListDrawerItem.setVisibility(View.VISIBLE);
                        } else {
                            mBlockListDrawerItem.setVisibility(View.GONE);
                        }
                    }
                    // Uses the shared small transition drawable cropped to the header's current
                    // size. If there is none, it uses a generated empty background of that size.
                    // Both get the same translucent color filter; SRC_ATOP draws the filter color
                    // over the drawable's own pixels.
                    if(ImageWorker.getTransitionDrawableSmall()!=null) {
                        Drawable bg = ImageWorker.cropDrawable(MainActivity.this, ImageWorker.getTransitionDrawableSmall(), mDrawerHeader.getWidth(), mDrawerHeader.getHeight());
                        bg.setColorFilter(Color.parseColor("#80000000"), PorterDuff.Mode.SRC_ATOP);
                        mDrawerHeader.setBackground(bg);
                    } else {
                        Drawable bg = ImageWorker.getEmptyMenuBg(mDrawerHeader.getWidth(),mDrawerHeader.getHeight());
                        bg.setColorFilter(Color.parseColor("#80000000"), PorterDuff.Mode.SRC_ATOP);
                        mDrawerHeader.setBackground(bg);
                    }
                }
            }
        });

        mRotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // a requested stop takes effect only once the current turn is finished
                if(mAnimationCanceled) {
                    mRotateAnimation.cancel();
                    // Dims the logo once spinning stops; startIconAnimation restores full alpha.
                    mLogoButton.setAlpha(0.5f);
                }
                // Clearing the flag on every repeat means a stop request is used up once, and a
                // later start begins a fresh cycle.
                mAnimationCanceled = false;
            }
        });

        mPlayerSlidingLayout = (SlidingUpPanelLayout) findViewById(R.id.activity_main_sliding_player_layout);

        // While this activity is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

    }

    /**
     * Does not cancel anything itself. onAnimationRepeat sees the flag at the end of the turn and
     * cancels there.
     */
    private void stopIconAnimation(){
        mAnimationCanceled = true;
    }

    /**
     * Clearing the flag first means a stop followed by a start within one turn keeps the logo
     * spinning.
     */
    private void startIconAnimation(){
        mAnimationCanceled = false;
        mLogoButton.setAlpha(1f);
        mLogo.startAnimation(mRotateAnimation);
    }

    /**
     * Called after state restoration, so the toggle icon matches whether the drawer is open or
     * closed.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    /**
     * Forwarded so the toggle can update itself for the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * While the drawer indicator is enabled and the toggle takes the item (the home tap that opens
     * or closes the drawer), this returns true and skips the switch. Starting buffering needs a
     * connection. The service is started first and the visible track list is told. The start toast
     * appears only if no network dialog was shown. Unknown items return false, so other handlers
     * still get them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        HitsBlender.log("onOptionsItemSelected");
        if(!mDrawerToggle.isDrawerIndicatorEnabled() || !mDrawerToggle.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case R.id.start_buffering:
                    if(Connectivity.isConnected(this)) {
                        mServiceBinder.startBuffering();
                        if(mSubscriptionTracksFragment!=null && mSubscriptionTracksFragment.isVisible()) mSubscriptionTracksFragment.bufferingStateChanged(true);
                        if (!showWiFiDialogIfNeeded()) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.buffer_start_toast), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Stopping needs no connectivity check and always shows its toast.
                case R.id.stop_buffering:
                    mServiceBinder.stopBuffering();
                    if(mSubscriptionTracksFragment!=null && mSubscriptionTracksFragment.isVisible()) mSubscriptionTracksFragment.bufferingStateChanged(false);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.buffer_stop_toast), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        return handled;
    }

    /**
     * Keeps the two buffering items so onPrepareOptionsPanel can switch their visibility later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        mStartBufferingItem = menu.findItem(R.id.start_buffering);
        mStopBufferingItem = menu.findItem(R.id.stop_buffering);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs before the menu panel shows. While unbound, buffering counts as off, so Start is shown
     * and Stop is hidden.
     */
    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        if (mServiceBinder!=null && mServiceBinder.getBufferingState()) {
            mStartBufferingItem.setVisible(false);
            mStopBufferingItem.setVisible(true);
        } else {
            mStartBufferingItem.setVisible(true);
            mStopBufferingItem.setVisible(false);
        }
        return super.onPrepareOptionsPanel(view, menu);
    }

    /**
     * Receivers are registered before the service is started. Binding happens only when
     * startService returns a component, meaning the service was found. onStop undoes each of these
     * steps.
     */
    @Override
    public void onStart() {
        super.onStart();
        HitsBlender.log("MainActivity: onStart");
        mBroadcastManager.registerReceiver(mPlaylistChangedReceiver, new IntentFilter("ru.whitecode.hitsblender.ACTION.PLAYLIST_CHANGED"));
        mBroadcastManager.registerReceiver(mCurrentTrackInfoReceiver, new IntentFilter("ru.whitecode.hitsblender.ACTION.CURRENT_TRACK_INFO"));
        mBroadcastManager.registerReceiver(mPlayerStateReceiver, new IntentFilter("ru.whitecode.hitsblender.ACTION.PLAYER_STATE"));
        mBroadcastManager.registerReceiver(mConnectionChangedReceiver, new IntentFilter("ru.whitecode.hitsblender.ACTION.NETWORK_STATE_CHANGED"));

        if (startService(new Intent(this, HitsBlender.getServiceClass())) != null) {
            Intent bindIntent = new Intent(this, HitsBlender.getServiceClass());
            bindService(bindIntent, mServiceConnection, BIND_IMPORTANT);
        }

    }

    /**
     * The mirror of onStart: the same four receivers are removed and the service connection is
     * unbound.
     */
    @Override
    public void onStop() {
        super.onStop();
        mBroadcastManager.unregisterReceiver(mPlaylistChangedReceiver);
        mBroadcastManager.unregisterReceiver(mCurrentTrackInfoReceiver);
        mBroadcastManager.unregisterReceiver(mPlayerStateReceiver);
        mBroadcastManager.unregisterReceiver(mConnectionChangedReceiver);
        unbindService(mServiceConnection);
    }

    /**
     * Back first collapses an expanded or anchored player. Only when the panel is already
     * collapsed or hidden does the default handling pop the stack or leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (mPlayerSlidingLayout != null &&
                (mPlayerSlidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                        || mPlayerSlidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            mPlayerSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Takes the tapped drawer view, whose id picks the destination. Every item is first set grey
     * and the back stack is cleared, then only the chosen item is highlighted; the catalogue case
     * leaves highlighting to showAddSubscriptionsFragment. An unknown id leaves all items grey and
     * still closes the drawer.
     */
    public void navigateFromDrawer(View view) {
        mBlockListDrawerItem.setTextColor(getResources().getColor(R.color.app_text_color_primary));
        mPlayListDrawerItem.setTextColor(getResources().getColor(R.color.app_text_color_primary));
        mLibraryDrawerItem.setTextColor(getResources().getColor(R.color.app_text_color_primary));
        mFavoritesDrawerItem.setTextColor(getResources().getColor(R.color.app_text_color_primary));
        mSettingsDrawerItem.setTextColor(getResources().getColor(R.color.app_text_color_primary));
        mPlayListDrawerItem.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_queue_music_grey_24dp), null, null, null);
        mLibraryDrawerItem.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_my_library_music_grey_24dp), null, null, null);
        mFavoritesDrawerItem.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_star_grey_24dp), null, null, null);
        mSettingsDrawerItem.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_settings_grey_24dp), null, null, null);
        mBlockListDrawerItem.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_block_grey_24dp), null, null, null);
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        switch (view.getId()) {
            case R.id.activity_main_navigation_drawer_catalogue:
                showAddSubscriptionsFragment(false);
                break;
            case R.id.activity_main_navigation_drawer_playlist:
                mPlayListDrawerItem.setTextColor(getResources().getColor(R.color.orange));
                mPlayListDrawerItem.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_queue_music_orange_24dp), null, null, null);
                if(mSubscriptionsFragment ==null) mSubscriptionsFragment = new SubscriptionsFragment();
                // The replace is skipped when this screen is already showing, so tapping the
                // current item does not reload it.
                if(!mSubscriptionsFragment.isVisible()) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.activity_main_content_frame, mSubscriptionsFragment)
                            .commit();
                }
                break;
            case R.id.activity_main_navigation_drawer_favourites:
                mFavoritesDrawerItem.setTextColor(getResources().getColor(R.color.orange));
                mFavoritesDrawerItem.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_star_orange_24dp), null, null, null);
                if(mFavoritesFragment ==null) mFavoritesFragment = new FavoritesFragment();
                if(!mFavoritesFragment.isVisible()) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.activity_main_content_frame, mFavoritesFragment)
                            .commit();
                }
                break;
            case R.id.activity_main_navigation_drawer_blocked:
                mBlockListDrawerItem.setTextColor(getResources().getColor(R.color.orange));
                mBlockListDrawerItem.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_block_orange_24dp), null, null, null);
                if(mBlockListFragment ==null) mBlockListFragment = new BlockedTracksFragment();
                if(!mBlockListFragment.isVisible()) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.activity_main_content_frame, mBlockListFragment)
                            .commit();
                }
                break;
            case R.id.activity_main_navigation_drawer_settings:
                mSettingsDrawerItem.setTextColor(getResources().getColor(R.color.orange));
                mSettingsDrawerItem.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_settings_orange_24dp), null, null, null);
                if(mSettingsFragment ==null) mSettingsFragment = new SettingsFragment();
                if(!mSettingsFragment.isVisible()) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.activity_main_content_frame, mSettingsFragment)
                            .commit();
                }
                break;
        }
        // An open player is collapsed so the new screen can be seen; then the drawer closes.
        if (mPlayerSlidingLayout != null &&
                (mPlayerSlidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                        || mPlayerSlidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            mPlayerSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        mDrawerLayout.closeDrawers();
    }

    /**
     * The flag is passed to the fragment and also decides whether the transaction is pushed onto
     * the back stack. The drawer path passes false because it has just cleared the stack. The
     * library item is highlighted, and the replace is skipped when the fragment is already
     * visible.
     */
    public void showAddSubscriptionsFragment(boolean addToBackStack) {
        if(mAddSubscriptionsFragment ==null) mAddSubscriptionsFragment = new AddSubscriptionsFragment();
        mAddSubscriptionsFragment.showingInBackMode(addToBackStack);
        mBlockListDrawerItem.setTextColor(getResources().getColor(R.color.app_text_color_primary));
        mPlayListDrawerItem.setTextColor(getResources().getColor(R.color.app_text_color_primary));
        mFavoritesDrawerItem.setTextColor(getResources().getColor(R.color.app_text_color_primary));
        mSettingsDrawerItem.setTextColor(getResources().getColor(R.color.app_text_color_primary));
        mPlayListDrawerItem.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_queue_music_grey_24dp), null, null, null);
        mFavoritesDrawerItem.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_star_grey_24dp), null, null, null);
        mSettingsDrawerItem.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_settings_grey_24dp), null, null, null);
        mBlockListDrawerItem.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_block_grey_24dp), null, null, null);
        mLibraryDrawerItem.setTextColor(getResources().getColor(R.color.orange));
        mLibraryDrawerItem.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_my_library_music_orange_24dp), null, null, null);
        if(!mAddSubscriptionsFragment.isVisible()){
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_main_content_frame, mAddSubscriptionsFragment);
            if(addToBackStack){
                transaction.addToBackStack(null);
            }
            transaction.commit();
        }
    }

    /**
     * Reuses one instance and sets the id before the transaction. The screen is always pushed onto
     * the back stack, so Back returns to the list it came from.
     */
    public void showPlaylistTracks(String id) {
        if(mSubscriptionTracksFragment ==null) mSubscriptionTracksFragment = new SubscriptionTracksFragment();
        mSubscriptionTracksFragment.setSubscriptionId(id);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_main_content_frame, mSubscriptionTracksFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Favourites and single tracks go through the same serial background queue as subscriptions.
     * Neither task has a completion step.
     */
    public void playFavourite(Track track){
        new PlayFavoriteTask().execute(track);
    }

    public void playTrack(Track track){
        new PlayTrackTask().execute(track);
    }

    private class PlayFavoriteTask extends AsyncTask<Track, Void, Void>{
        @Override
        protected Void doInBackground(Track... params) {
            mServiceBinder.playFavourite(params[0]);
            return null;
        }
    }

    private class PlayTrackTask extends AsyncTask<Track, Void, Void>{
        @Override
        protected Void doInBackground(Track... params) {
            mServiceBinder.playTrack(params[0]);
            return null;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Runs on the main thread each time the service connects.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Adds an image cache named "thumbs" to the shared image loader, tied to this fragment
            // manager, with the given share of memory for its in-memory part.
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(MainActivity.this, "thumbs");
            cacheParams.setMemCacheSizePercent(0.1f);
            HitsBlender.getImageLoader().addImageCache(getSupportFragmentManager(), cacheParams);

            mServiceBinder = (PlayerService.AudioServiceBinder) service;
            // The null checks stop a reconnect from adding second copies. The subscriptions list
            // replaces the content frame, while the player fragment is added to its own frame.
            if(mSubscriptionsFragment==null) {
                mSubscriptionsFragment = new SubscriptionsFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.activity_main_content_frame,mSubscriptionsFragment).commit();
            }
            if(mPlayerFragment==null) {
                mPlayerFragment = new PlayerFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.activity_main_player_frame,mPlayerFragment).commit();
            }
            // The player fragment receives the panel's slide events.
            mPlayerSlidingLayout.setPanelSlideListener(mPlayerFragment);

            // Set here because the handler needs the binder. It asks the service whether buffering
            // is on and switches it the other way, updating the spinning logo, the visible track
            // list and the toast. Unlike the menu path, it skips the connectivity check and the
            // network dialog.
            mLogoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mServiceBinder.getBufferingState()) {
                        stopIconAnimation();
                        mServiceBinder.stopBuffering();
                        if(mSubscriptionTracksFragment!=null && mSubscriptionTracksFragment.isVisible()) mSubscriptionTracksFragment.bufferingStateChanged(false);
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.buffer_stop_toast), Toast.LENGTH_SHORT).show();
                    } else {
                        startIconAnimation();
                        mServiceBinder.startBuffering();
                        if(mSubscriptionTracksFragment!=null && mSubscriptionTracksFragment.isVisible()) mSubscriptionTracksFragment.bufferingStateChanged(true);
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.buffer_start_toast), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Brings the player up to date and runs the network check once the binder is
            // available.
            setCurrentTrack(mServiceBinder.getCurrentTrack());
            showWiFiDialogIfNeeded();
        }

        // With the binder cleared, the null checks skip service calls until the next connect.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBinder = null;
        }
    };

    /**
     * Acts only while the saved buffering state is on, and the missing-extra default of false
     * treats a broadcast without IS_ONLINE as offline. Going offline asks the logo to stop; coming
     * online starts it again. The open warning dialog is dismissed only once Wi-Fi is detected.
     * The logo is touched only while the drawer layout is shown.
     */
    private BroadcastReceiver mConnectionChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(HitsBlender.readBufferingState()){
                boolean isOnline = intent.getBooleanExtra("IS_ONLINE", false);
                if (!isOnline) {
                    if(mDrawerLayout.isShown()) stopIconAnimation();
                } else {
                    if(mDrawerLayout.isShown()) startIconAnimation();
                    if(mWiFiDialog!=null && mWiFiDialog.isShowing() && Connectivity.isConnectedWifi(MainActivity.this)){
                        mWiFiDialog.dismiss();
                    }
                }
            }
        }
    };

    /**
     * Refreshes the visible track and subscription lists and asks a visible player to re-check its
     * rewind buttons. This happens before any reset for a deleted track.
     */
    private class PlaylistChangedReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if(mSubscriptionTracksFragment!=null && mSubscriptionTracksFragment.isVisible()) mSubscriptionTracksFragment.notifyDataSetChanged();
            if(mSubscriptionsFragment !=null && mSubscriptionsFragment.isVisible()) mSubscriptionsFragment.notifyDataSetChanged();
            if(mPlayerFragment !=null && mPlayerFragment.isVisible()) mPlayerFragment.verifyRewindButtons();
            // Null when the broadcast names no deleted track; then no reset is considered.
            String deletedTrackId = intent.getStringExtra("DELETED_TRACK");
            // If the removed track is the one now playing, playback is reset and the player is
            // hidden. Until the service is bound nothing is compared or reset.
            if(deletedTrackId!=null && mServiceBinder!=null && mServiceBinder.getCurrentTrack()!=null && mServiceBinder.getCurrentTrack().getId().equals(deletedTrackId)){
                resetPlaying();
            }
        }
    }

    /**
     * Forwards the playing flag to the player fragment whether or not it is visible. A missing
     * extra counts as not playing.
     */
    private class PlayerStateReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if(mPlayerFragment !=null) {
                boolean isPlaying = intent.getBooleanExtra("player_state", false);
                mPlayerFragment.onPlayerStateChanged(isPlaying);
            }

        }
    }

    /**
     * Looks the track up from the track_id extra, hands it to the player, then refreshes every
     * visible list.
     */
    private class CurrentTrackListener extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            Track track = Track.getTrack(intent.getExtras().getString("track_id"));
            setCurrentTrack(track);
            updatePlaylist();
        }
    }
}
