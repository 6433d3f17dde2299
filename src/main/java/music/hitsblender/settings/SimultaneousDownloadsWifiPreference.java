/*
 * Lets the user pick a count from 1 to 30 in a NumberPicker dialog and persists it as an int under
 * its own key, with a DEFAULT of 10. onSetInitialValue loads or stores the count and refreshes the
 * summary, onBindDialogView shows it, and a positive close saves the picked count. The stored
 * value and the picker value are the same number.
 */
package music.hitsblender.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

import music.hitsblender.R;

public class SimultaneousDownloadsWifiPreference extends DialogPreference {
    public static final int DEFAULT = 10;
    public static String KEY = "sdw";
    private int mCurrentValue;
    private NumberPicker mNumberPicker;

    public SimultaneousDownloadsWifiPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.dialog_subscriptions_limit);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
        setDialogTitle(getContext().getResources().getString(R.string.simultaneous_downloads_wifi));
    }

    @SuppressLint("InflateParams")
    @Override
    protected View onCreateDialogView() {
        return super.onCreateDialogView();
    }

    @Override
    protected void onBindDialogView(@NonNull View view) {
        super.onBindDialogView(view);
        mNumberPicker = (NumberPicker) view.findViewById(R.id.dialog_subscriptions_limit_numberPicker);
        // Range is 1 to 30, and the picker value is the count itself.
        mNumberPicker.setMaxValue(30);
        mNumberPicker.setMinValue(1);
        mNumberPicker.setValue(mCurrentValue);
    }

    @Override
    protected void onDialogClosed(boolean result) {
        if (result && mNumberPicker != null) {
            // Saved on each positive close, whether or not the count changed.
            mCurrentValue = mNumberPicker.getValue();
            persistInt(mCurrentValue);
            updateSummary();
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return DEFAULT;
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        super.onSetInitialValue(restorePersistedValue, defaultValue);
        if (restorePersistedValue) {
            // Falls back to DEFAULT 10 when nothing is stored.
            mCurrentValue = this.getPersistedInt(DEFAULT);
        } else {
            mCurrentValue = (Integer) defaultValue;
            // Stores the default so the preference has a persisted value from the start.
            persistInt(mCurrentValue);
        }
        updateSummary();
    }

    private void updateSummary() {
        // Above 1 the count is formatted into the message, for example 10. At 1 or less the
        // singular text is used, which takes no number.
        if (mCurrentValue > 1) {
            setSummary(getContext().getResources().getString(R.string.simultaneous_downloads_wifi_summary, mCurrentValue));
        } else {
            setSummary(getContext().getResources().getString(R.string.simultaneous_downloads_summary_one));
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        // Built only when the preference is not persistent, carrying the count in IntSavedState.
        final IntSavedState myState = new IntSavedState(superState);
        myState.intVal = mCurrentValue;
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only an exact IntSavedState is unpacked; anything else goes to the base class.
        if (state == null || !state.getClass().equals(IntSavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        IntSavedState currentState = (IntSavedState) state;
        super.onRestoreInstanceState(currentState.getSuperState());
        // The count goes to the picker directly, with no index lookup.
        mNumberPicker.setValue(currentState.intVal);
    }
}
