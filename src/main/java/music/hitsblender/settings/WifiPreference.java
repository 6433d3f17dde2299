/*
 * Declares the Wi-Fi-only download setting as a checkbox preference saved under KEY, starting
 * unchecked, with its title and summary set from string resources in the constructor.
 */
package music.hitsblender.settings;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import music.hitsblender.R;

/**
 * When checked, tracks are downloaded only while connected over Wi-Fi.
 */
public class WifiPreference extends CheckBoxPreference {

    public static String KEY = "wfo";

    public WifiPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTitle(R.string.pref_wifi_title);
        setSummary(R.string.pref_wifi_summary);
        setDefaultValue(false);
    }
}
