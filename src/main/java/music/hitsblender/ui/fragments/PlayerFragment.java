/*
 * Drives the sliding player panel: it shows the current track's title, artist and artwork, and
 * routes play/pause, next/previous, repeat, shuffle, favorite, delete, block and subscribe actions
 * to the hosting MainActivity and its service binder. mActivity is set in onAttach, the views are
 * bound in onCreateView, and onActivityCreated, onResume and the public
 * onTrackChanged/onPlayerStateChanged callbacks then refresh the icons from binder state. Slide
 * callbacks from SlidingUpPanelLayout swap the collapsed controls for the expanded ones, with
 * mPanelSlidingNow making that swap run once per expand-collapse cycle.
 */
package music.hitsblender.ui.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

import music.hitsblender.HitsBlender;
import music.hitsblender.R;
import music.hitsblender.audio.AudioPlayer;
import music.hitsblender.data.ArtistSubscription;
import music.hitsblender.data.Playlist;
import music.hitsblender.data.Subscription;
import music.hitsblender.data.Track;
import music.hitsblender.network.imageloader.ImageWorker;
import music.hitsblender.ui.activities.MainActivity;

/**
 * Registered as a PanelSlideListener so the sliding layout can tell it when to switch between the
 * collapsed bar (small play/pause) and the expanded player (favorite and menu buttons).
 */
public class PlayerFragment extends Fragment
        implements SlidingUpPanelLayout.PanelSlideListener {

    /**
     * Host activity, cast in onAttach; every player action goes through its getServiceBinder(),
     * which several paths check for null before use.
     */
    private MainActivity mActivity;

    private TextView mTrackTitleText;
    private TextView mArtistTitleText;
    private ImageView mSmallImage;
    private ImageButton mNextButton;
    private ImageButton mPrevButton;
    private ImageButton mRepeatButton;
    private ImageButton mShuffleButton;
    private ImageButton mPlayPauseButtonSmall;
    private ImageButton mPlayPauseButtonBig;
    private ImageView mBigImage;
    private ImageButton mFavoritesButton;
    private ImageButton mMenuButton;

    /**
     * Shared by both play/pause buttons so the small and big controls always show the same icon:
     * pause while playing, play while stopped.
     */
    private Drawable mPauseDrawable;
    private Drawable mPlayDrawable;

    /**
     * Shared by the small and big play/pause buttons so either one toggles playback and updates
     * both icons together.
     */
    private View.OnClickListener mPlayPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mActivity != null) {
                // playPause() returns the new playing state; a null result leaves both icons as
                // they are.
                Boolean isPlaying = mActivity.getServiceBinder().playPause();
                if (isPlaying != null) {
                    if (isPlaying) {
                        mPlayPauseButtonSmall.setImageDrawable(mPauseDrawable);
                        mPlayPauseButtonBig.setImageDrawable(mPauseDrawable);
                    } else {
                        mPlayPauseButtonSmall.setImageDrawable(mPlayDrawable);
                        mPlayPauseButtonBig.setImageDrawable(mPlayDrawable);
                    }
                }
            }
        }
    };

    /**
     * One listener for both rewind buttons: it compares the clicked view's id with the next
     * button's id.
     */
    private View.OnClickListener mOnNextPrevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any view other than the next button counts as previous; the boolean results of
            // playNext and playPrevious are not used here.
            if (v.getId() == R.id.player_fragment_next_button)
                mActivity.getServiceBinder().playNext();
            else
                mActivity.getServiceBinder().playPrevious();
        }
    };

    /**
     * Restores the artwork kept by ImageWorker's static transition drawables, then re-reads track
     * and play state from the binder, since playback may have changed while the fragment was
     * paused.
     */
    @Override
    public void onResume() {
        // The check is on the small drawable only; the big drawable is set from the same source
        // without its own null check.
        if (ImageWorker.getTransitionDrawableSmall() != null && mActivity != null) {
            mSmallImage.setImageDrawable(ImageWorker.getTransitionDrawableSmall());
            mBigImage.setImageDrawable(ImageWorker.getTransitionDrawableBig());

            if (mActivity.getServiceBinder() != null) {
                onTrackChanged(mActivity.getServiceBinder().getCurrentTrack());
                onPlayerStateChanged(mActivity.getServiceBinder().isPlaying());
            }
        }
        super.onResume();
    }

    /**
     * Stores the activity as MainActivity; attaching to any other activity type fails this cast
     * with a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MainActivity) activity;
    }

    /**
     * Inflates the player layout, caches every control in a field and wires up all click
     * listeners; the later lifecycle methods depend on these fields being set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player, container, false);

        mTrackTitleText = (TextView) view.findViewById(R.id.player_fragment_track_title);
        // A TextView only scrolls text with marquee ellipsizing while it is selected, so the long
        // track title is selected up front.
        mTrackTitleText.setSelected(true);
        mArtistTitleText = (TextView) view.findViewById(R.id.player_fragment_artist_title);
        mSmallImage = (ImageView) view.findViewById(R.id.player_fragment_track_image);

        mPauseDrawable = getActivity().getResources().getDrawable(R.drawable.btn_pause_act);
        mPlayDrawable = getActivity().getResources().getDrawable(R.drawable.btn_play_act);
        mPlayPauseButtonSmall = (ImageButton) view.findViewById(R.id.player_fragment_play_pause_button_small);
        mPlayPauseButtonBig = (ImageButton) view.findViewById(R.id.player_fragment_play_pause_button_big);

        mBigImage = (ImageView) view.findViewById(R.id.player_fragment_big_image);

        mPlayPauseButtonSmall.setOnClickListener(mPlayPauseClickListener);
        mPlayPauseButtonBig.setOnClickListener(mPlayPauseClickListener);

        mNextButton = (ImageButton) view.findViewById(R.id.player_fragment_next_button);
        mPrevButton = (ImageButton) view.findViewById(R.id.player_fragment_prev_button);
        mRepeatButton = (ImageButton) view.findViewById(R.id.player_fragment_play_repeat_button);
        mShuffleButton = (ImageButton) view.findViewById(R.id.player_fragment_blend_button);
        mFavoritesButton = (ImageButton) view.findViewById(R.id.player_fragment_add_to_favorites);
        mMenuButton = (ImageButton) view.findViewById(R.id.player_fragment_menu);

        // Cycles the repeat mode OFF -> ON -> ONE -> OFF; each new mode gets its own icon: white
        // for ON, the repeat-one icon for ONE, orange for OFF.
        mRepeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity != null && mActivity.getServiceBinder() != null) {
                    switch (mActivity.getServiceBinder().repeatState()) {
                        case ON:
                            mActivity.getServiceBinder().repeatState(AudioPlayer.RepeatState.ONE);
                            mRepeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_24dp));
                            break;
                        case OFF:
                            mActivity.getServiceBinder().repeatState(AudioPlayer.RepeatState.ON);
                            mRepeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_white_24dp));
                            break;
                        case ONE:
                            mActivity.getServiceBinder().repeatState(AudioPlayer.RepeatState.OFF);
                            mRepeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_orange_24dp));
                            break;
                    }
                    // The repeat mode changes which rewind buttons are dimmed, so their opacity is
                    // recomputed after each change.
                    verifyRewindButtons();
                }
            }
        });

        // Toggles shuffle and shows white when it is on and orange when it is off, matching the
        // icons chosen in onPanelSlide.
        mShuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity.getServiceBinder().shuffleOn()) {
                    mActivity.getServiceBinder().shuffleOn(false);
                    mShuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_orange_24dp));
                } else {
                    mActivity.getServiceBinder().shuffleOn(true);
                    mShuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_white_24dp));
                }
                // Shuffle can change what counts as the first or last track, so the rewind buttons
                // are rechecked.
                verifyRewindButtons();
            }
        });

        // Toggles the current track's favorite flag and star icon; inside the favorites playlist
        // it also keeps playback off a track that is no longer a favorite.
        mFavoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mActivity.getServiceBinder().getCurrentTrack().isFavorite()) {
                    mActivity.getServiceBinder().getCurrentTrack().setIsFavorite(true);
                    mFavoritesButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_white_24dp));
                    // The favorites playlist is rebuilt so the newly starred track becomes part of
                    // it.
                    if (Playlist.getPlaylistType() == Playlist.PlaylistType.FAVORITES)
                        Playlist.resetPlaylist();
                } else {
                    mActivity.getServiceBinder().getCurrentTrack().setIsFavorite(false);
                    mFavoritesButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_white_24dp));

                    // In the favorites playlist, unstarring the current track moves playback to
                    // the next track, or failing that the previous one, before the playlist is
                    // rebuilt without it.
                    if (Playlist.getPlaylistType() == Playlist.PlaylistType.FAVORITES) {
                        if (mActivity.getServiceBinder().isPlaying()) {
                            // playNext is tried first and playPrevious only if it fails; if
                            // neither has a track to go to, the player is reset.
                            if (!mActivity.getServiceBinder().playNext() && !mActivity.getServiceBinder().playPrevious())
                                mActivity.resetPlaying();
                        } else {
                            // When paused, the next or previous track is selected without starting
                            // playback, so the paused state is kept.
                            if (!mActivity.getServiceBinder().selectNext() && !mActivity.getServiceBinder().selectPrevious())
                                mActivity.resetPlaying();
                        }
                        Playlist.resetPlaylist();
                    }
                }
            }
        });

        // Builds the overflow menu each time it is opened, so items can depend on the track
        // playing at that moment.
        mMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(mActivity, v);
                popupMenu.inflate(R.menu.menu_player);

                // Remove "Subscribe to Artist" menu item if track artist is already a subscription
                if (Subscription.subscribedToArtist(mActivity.getServiceBinder().getCurrentTrack()))
                    popupMenu.getMenu().removeItem(R.id.menu_player_subscribe);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_player_delete:
                                deleteCurrentTrack(false);
                                break;
                            case R.id.menu_player_delete_and_block:
                                deleteCurrentTrack(true);
                                break;
                            case R.id.menu_player_delete_and_block_artist:
                                deleteAndBlockCurrentArtist();
                                break;
                            case R.id.menu_player_subscribe:
                                subscribeArtist();
                                break;
                        }
                        return false;
                    }
                });
                popupMenu.show();
            }
        });

        mNextButton.setOnClickListener(mOnNextPrevClickListener);
        mPrevButton.setOnClickListener(mOnNextPrevClickListener);

        return view;
    }

    /**
     * Blocks the current track's artist. If the artist is a selected artist subscription, that
     * subscription is unselected and blocked; otherwise the artist's non-favorite tracks are
     * deleted and a new subscription built from the track is blocked. After that, playback moves
     * off the current track.
     */
    private void deleteAndBlockCurrentArtist() {
        Track currentTrack = mActivity.getServiceBinder().getCurrentTrack();
        String artistId = currentTrack.getArtistId();
        boolean subscriptionBlocked = false;

        // If artist is one of the selected subscriptions, remove and block that subscription
        for (Subscription subscription : Subscription.getSelectedSubscriptions()) {
            // Both checks are needed: only an ArtistSubscription whose id equals the track's
            // artist id matches, and the loop stops at the first match.
            if (subscription instanceof ArtistSubscription
                    && subscription.getId().equals(artistId)) {

                // Executed asynchronously
                new RemoveAndBlockSubscriptionTask().execute(subscription);
                // Set right after the task starts, before it finishes, so the branch below that
                // deletes tracks is skipped.
                subscriptionBlocked = true;
                break;
            }
        }

        // Favorite tracks by this artist survive; only non-favorite ones are deleted.
        if (!subscriptionBlocked) { // subscription is not blocked, delete his tracks and block him

            // Delete all non-favorite artist tracks
            ArrayList<Track> tracksToDelete = new ArrayList<>();

            // Matches are collected into a separate list first, so no delete() runs while
            // Playlist.getAllTracks() is being iterated.
            for (Track track: Playlist.getAllTracks())
                if (!track.isFavorite() && track.getArtistId().equals(artistId))
                    tracksToDelete.add(track);

            for (Track track: tracksToDelete)
                track.delete();

            // Block the artist
            ArtistSubscription subscription = new ArtistSubscription(
                    artistId,
                    currentTrack.getArtistTitle(),
                    currentTrack.getImageUrl()
            );
            // The new subscription is built only to carry the artist's id, title and image URL
            // into block(); it is never selected.
            subscription.block();
        }

        // Update playlist and select another track to play
        mActivity.updatePlaylist();

        // Here the playlist is updated before moving on, so next/previous are looked up in the
        // list without the blocked artist; with RepeatState.ONE the player is reset instead.
        if (mActivity.getServiceBinder().repeatState() != AudioPlayer.RepeatState.ONE) {
            if (mActivity.getServiceBinder().isPlaying()) {
                if (!mActivity.getServiceBinder().playNext() && !mActivity.getServiceBinder().playPrevious())
                 mActivity.resetPlaying();
            } else {
                if (!mActivity.getServiceBinder().selectNext() && !mActivity.getServiceBinder().selectPrevious())
                 mActivity.resetPlaying();
            }
        }
        else
            mActivity.resetPlaying();
    }

    /**
     * Unselects and blocks subscriptions off the UI thread; each argument is cast to
     * ArtistSubscription, so only artist subscriptions may be passed, as the sole caller ensures
     * with instanceof.
     */
    public class RemoveAndBlockSubscriptionTask extends AsyncTask<Subscription, Void, Void> {
        @Override
        protected Void doInBackground(Subscription... params) {
            for (Subscription subscription : params) {
                // Unselecting happens before blocking for each subscription passed in.
                subscription.selected(false, true);
                ((ArtistSubscription) subscription).block();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {}
    }

    /**
     * Subscribes to the current track's artist and reports the outcome in a long toast.
     */
    private void subscribeArtist() {
        Track track = mActivity.getServiceBinder().getCurrentTrack();
        ArtistSubscription subscription = new ArtistSubscription(
                track.getArtistId(),
                track.getArtistTitle(),
                track.getImageUrl()
        );

        // selected(true) returning false is shown as the subscription-limit toast; otherwise the
        // toast reads the subscribed-to string, a space and the artist, for example
        // "<subscribed_to> Artist".
        if (!subscription.selected(true)) {
            Toast.makeText(getActivity(),
                    getActivity().getResources().getString(R.string.subscriptions_limit_exceed_toast),
                    Toast.LENGTH_LONG)
                    .show();
        } else {
            Toast.makeText(getActivity(),
                    getActivity().getResources().getString(R.string.subscribed_to) + " " + track.getArtistTitle(),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Deletes the current track, and blocks it as well when block is true. Playback is moved away
     * before the deletion so the deleted track is no longer current.
     */
    private void deleteCurrentTrack(boolean block) {
        Track trackToDelete = mActivity.getServiceBinder().getCurrentTrack();

        // With RepeatState.ONE, moving to a neighbour would not fit single-track repeat, so the
        // player is reset; otherwise the same next-then-previous fallback as elsewhere is used.
        if (mActivity.getServiceBinder().repeatState() != AudioPlayer.RepeatState.ONE) {
            if (mActivity.getServiceBinder().isPlaying()) {
                if (!mActivity.getServiceBinder().playNext() && !mActivity.getServiceBinder().playPrevious())
                    mActivity.resetPlaying();
            } else {
                if (!mActivity.getServiceBinder().selectNext() && !mActivity.getServiceBinder().selectPrevious())
                    mActivity.resetPlaying();
            }
        }
        else
            mActivity.resetPlaying();

        // trackToDelete was captured before the move, so the block and delete hit the track that
        // was current when the menu item was chosen.
        if (block) trackToDelete.block();
        trackToDelete.delete();

        // The playlist is refreshed only after the deletion, so it no longer lists the deleted
        // track.
        mActivity.updatePlaylist();
    }

    /**
     * Sets the first track info and play/pause icons once the activity exists; with no binder yet,
     * both buttons show the pause icon.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mActivity.getServiceBinder() != null) {
            Boolean isPlaying = mActivity.getServiceBinder().isPlaying();
            onTrackChanged(mActivity.getServiceBinder().getCurrentTrack());
            if (isPlaying) {
                mPlayPauseButtonSmall.setImageDrawable(mPauseDrawable);
                mPlayPauseButtonBig.setImageDrawable(mPauseDrawable);
            }
            else {
                mPlayPauseButtonSmall.setImageDrawable(mPlayDrawable);
                mPlayPauseButtonBig.setImageDrawable(mPlayDrawable);
            }
        }
        else {
            mPlayPauseButtonSmall.setImageDrawable(mPauseDrawable);
            mPlayPauseButtonBig.setImageDrawable(mPauseDrawable);
        }
    }

    /**
     * Dims the next and/or previous button to 0.6 alpha when there is nothing in that direction;
     * this only applies when repeat is OFF.
     */
    public void verifyRewindButtons() {
        if (mActivity != null && mActivity.getServiceBinder() != null) {
            if (mActivity.getServiceBinder().repeatState() == AudioPlayer.RepeatState.OFF) {
                Playlist.TrackPosition position =
                        Playlist.checkTrackPosition(mActivity.getServiceBinder().getCurrentTrack(),
                                mActivity.getServiceBinder().shuffleOn());

                // For example, with the current track first in the order (LEFT), previous is
                // dimmed and next is fully opaque; a single-track playlist (ONE) dims both.
                switch (position) {
                    case ONE:
                        mNextButton.setAlpha(0.6f);
                        mPrevButton.setAlpha(0.6f);
                        break;
                    case LEFT:
                        mNextButton.setAlpha(1.0f);
                        mPrevButton.setAlpha(0.6f);
                        break;
                    case RIGHT:
                        mNextButton.setAlpha(0.6f);
                        mPrevButton.setAlpha(1.0f);
                        break;
                    case MIDDLE:
                        mNextButton.setAlpha(1.0f);
                        mPrevButton.setAlpha(1.0f);
                        break;
                }
            } else {
                // With repeat ON or ONE, both buttons stay fully opaque.
                mNextButton.setAlpha(1.0f);
                mPrevButton.setAlpha(1.0f);
            }
        }
    }

    /**
     * Refreshes the panel for a new track: a null track hides the player, while a non-null track
     * updates the rewind buttons, play/pause and star icons, and the texts and artwork when they
     * differ.
     */
    public void onTrackChanged(Track track) {
        if (mActivity != null) {
            // The panel is shown only while there is a track; with null, nothing else below is
            // touched.
            mActivity.playerVisible(track != null);

            if (track != null) {
                verifyRewindButtons();
                String title = track.getTitle();
                String artistTitle = track.getArtistTitle();

                // Reads the binder without a null check, so this method relies on the binder being
                // present whenever a non-null track is passed.
                if (mActivity.getServiceBinder().isPlaying()) {
                    mPlayPauseButtonSmall.setImageDrawable(mPauseDrawable);
                    mPlayPauseButtonBig.setImageDrawable(mPauseDrawable);
                } else {
                    mPlayPauseButtonSmall.setImageDrawable(mPlayDrawable);
                    mPlayPauseButtonBig.setImageDrawable(mPlayDrawable);
                }

                if (!track.isFavorite())
                    mFavoritesButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_white_24dp));
                else
                    mFavoritesButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_white_24dp));

                // Artwork is reloaded only when the title or artist text differs from what is
                // shown, so repeated calls for the same track leave the images alone.
                if (!mTrackTitleText.getText().equals(title)
                        || !mArtistTitleText.getText().equals(artistTitle)) {

                    // Both labels are hidden while the text and images change and shown again
                    // afterwards.
                    mTrackTitleText.setVisibility(View.INVISIBLE);
                    mArtistTitleText.setVisibility(View.INVISIBLE);
                    mTrackTitleText.setText(title);
                    mArtistTitleText.setText(artistTitle);

                    String imageUrl = track.getImageUrl();

                    // A track without an image URL gets the loader's no-image drawable in both the
                    // small and big views.
                    if (imageUrl != null)
                        HitsBlender.getImageLoader().updatePlayer(imageUrl, mSmallImage, mBigImage);
                    else
                        HitsBlender.getImageLoader().setPlayerDrawableNoImage(mSmallImage, mBigImage);

                    mTrackTitleText.setVisibility(View.VISIBLE);
                    mArtistTitleText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Sets both play/pause icons from the given playing state; the Boolean is unboxed, so callers
     * pass a non-null value.
     */
    public void onPlayerStateChanged(Boolean playing) {
        if (mActivity != null) {
            if (playing) {
                mPlayPauseButtonSmall.setImageDrawable(mPauseDrawable);
                mPlayPauseButtonBig.setImageDrawable(mPauseDrawable);
            } else {
                mPlayPauseButtonSmall.setImageDrawable(mPlayDrawable);
                mPlayPauseButtonBig.setImageDrawable(mPlayDrawable);
            }
        }
    }

    /**
     * Set by the first onPanelSlide call and cleared in onPanelCollapsed, so the expanded-control
     * setup runs once per expand-collapse cycle rather than on every slide offset.
     */
    private boolean mPanelSlidingNow = false;

    /**
     * Called repeatedly while the panel moves; the guard limits the work to the first call of a
     * cycle.
     */
    @Override
    public void onPanelSlide(View view, float slideOffset) {
        if (!mPanelSlidingNow) {
            mPanelSlidingNow = true;

            if (mActivity != null && mActivity.getServiceBinder() != null) {
                // Any open action mode is closed as soon as the player panel starts to open.
                mActivity.cancelActionMode();
                mPlayPauseButtonSmall.setVisibility(View.GONE);
                mFavoritesButton.setVisibility(View.VISIBLE);
                mMenuButton.setVisibility(View.VISIBLE);

                // Repeat and shuffle icons are re-read from the binder here, since their state may
                // have changed while the panel was collapsed.
                switch (mActivity.getServiceBinder().repeatState()) {
                    case ON:
                        mRepeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_white_24dp));
                        break;
                    case OFF:
                        mRepeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_orange_24dp));
                        break;
                    case ONE:
                        mRepeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_24dp));
                        break;
                }

                if (mActivity.getServiceBinder().shuffleOn())
                    mShuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_white_24dp));
                else
                    mShuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_orange_24dp));

                verifyRewindButtons();
            }
        }
    }

    @Override
    public void onPanelAnchored(View view) {

    }

    @Override
    public void onPanelExpanded(View view) {
        if (mActivity != null && mActivity.getServiceBinder() == null) {
        }
    }

    /**
     * Restores the collapsed layout: the favorite and menu buttons hide and the small play/pause
     * button returns.
     */
    @Override
    public void onPanelCollapsed(View view) {
        mFavoritesButton.setVisibility(View.GONE);
        mMenuButton.setVisibility(View.GONE);
        mPlayPauseButtonSmall.setVisibility(View.VISIBLE);
        // Clearing the flag lets the next slide redo the expanded-control setup.
        mPanelSlidingNow = false;
        // The playlist is refreshed on every collapse, picking up deletions, blocks and favorite
        // changes made in the expanded panel.
        mActivity.updatePlaylist();
    }

    @Override
    public void onPanelHidden(View view) {

    }
}
