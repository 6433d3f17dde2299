package music.hitsblender.settings;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import music.hitsblender.R;

/**
 * When checked, tracks older than the TracksStorePeriodPreference period are deleted each time the
 * player service starts.
 */
public class AutoRemovePreference extends CheckBoxPreference {

    public static String KEY = "ar";

    public AutoRemovePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTitle(R.string.pref_auto_remove_title);
        setSummary(R.string.pref_auto_remove_summary);
        setDefaultValue(false);
    }
}
