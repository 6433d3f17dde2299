package music.hitsblender.settings;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import music.hitsblender.R;

/**
 * When checked, the track feed accepts only tracks whose bitrate is at least THRESHOLD.
 */
public class HDPreference extends CheckBoxPreference {

    public static String KEY = "hd";
    /**
     * Bitrate in kbps, compared with >= against the feed's bitrate.
     */
    public static final int THRESHOLD = 256;

    public HDPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTitle(R.string.pref_hd_title);
        setSummary(context.getResources().getString(R.string.pref_hd_summary, THRESHOLD));
        setDefaultValue(false);
    }
}
