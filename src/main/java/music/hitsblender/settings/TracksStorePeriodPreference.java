/*
 * Lets the user pick one of five fixed long values from a labelled NumberPicker and persists it as
 * a long. The preference is enabled only when HitsBlender.readAutoDelete() returns true at
 * construction. Entry i of the store_periods string array labels VALUES[i], both in the picker and
 * in the summary. onSetInitialValue loads or stores the value, onBindDialogView maps it to an
 * index, and a positive close maps the index back and persists only on change. Saved state uses
 * LongSavedState because the last value, 2592000000, exceeds the int range.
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

import music.hitsblender.HitsBlender;
import music.hitsblender.R;

public class TracksStorePeriodPreference extends DialogPreference {
    public static final long DEFAULT = 604800000L;
    public static String KEY = "tsp";
    private long mCurrentValue;
    private NumberPicker mNumberPicker;
    /**
     * Picker order. DEFAULT is entry 2, so the indexOfValue fallback always finds it.
     */
    private final long[] VALUES = {86400000L, 259200000L, 604800000L, 1209600000L, 2592000000L};
    /**
     * Loaded once in the constructor. Entry i labels VALUES[i], so the array needs matching order
     * and at least five entries.
     */
    private String[] mStringValues;


    public TracksStorePeriodPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (HitsBlender.readAutoDelete()) {
            setEnabled(true);
        } else {
            setEnabled(false);
        }
        setDialogLayoutResource(R.layout.dialog_store_time);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
        setDialogTitle(getContext().getResources().getString(R.string.tracks_store_period));
        mStringValues = context.getResources().getStringArray(R.array.store_periods);

    }


    /**
     * Unknown values map to DEFAULT's index: a stored value outside VALUES recurses once and
     * returns 2.
     */
    private int indexOfValue(long value) {
        for (int i = 0; i < VALUES.length; i++) {
            if (VALUES[i] == value) {
                return i;
            }
        }
        return indexOfValue(DEFAULT);
    }

    @SuppressLint("InflateParams")
    @Override
    protected View onCreateDialogView() {
        return super.onCreateDialogView();
    }

    @Override
    protected void onBindDialogView(@NonNull View view) {
        super.onBindDialogView(view);
        mNumberPicker = (NumberPicker) view.findViewById(R.id.dialog_store_time_numberPicker);
        mNumberPicker.setMaxValue(VALUES.length - 1);
        mNumberPicker.setMinValue(0);

        mNumberPicker.setDisplayedValues(mStringValues);

        mNumberPicker.setValue(indexOfValue(mCurrentValue));
        mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

    }

    @Override
    protected void onDialogClosed(boolean result) {
        if (result && mNumberPicker != null) {
            // The picked index is mapped back to its long, and an equal value causes no write or
            // summary change.
            long limit = VALUES[mNumberPicker.getValue()];
            if (limit != mCurrentValue) {
                mCurrentValue = VALUES[mNumberPicker.getValue()];
                persistLong(mCurrentValue);
                updateSummary();
            }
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
            mCurrentValue = this.getPersistedLong(DEFAULT);
        } else {
            // The cast to Long works because onGetDefaultValue returns the long DEFAULT, boxed as
            // Long.
            mCurrentValue = (Long) defaultValue;
            persistLong(mCurrentValue);
        }
        updateSummary();
    }

    private void updateSummary() {
        // Uses the same index mapping as the picker, so an unlisted stored value is summarised
        // with the default's label.
        setSummary(mStringValues[indexOfValue(mCurrentValue)]);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        // Reached only for non-persistent preferences; the long is carried in LongSavedState.
        final LongSavedState myState = new LongSavedState(superState);
        myState.longVal = mCurrentValue;
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state == null || !state.getClass().equals(LongSavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        LongSavedState currentState = (LongSavedState) state;
        super.onRestoreInstanceState(currentState.getSuperState());
        // Restores the picker through indexOfValue, as onBindDialogView does.
        mNumberPicker.setValue(indexOfValue(currentState.longVal));
    }
}
