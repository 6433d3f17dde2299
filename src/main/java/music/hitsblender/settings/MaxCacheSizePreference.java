/*
 * Lets the user pick a limit from a fixed list in a NumberPicker dialog and persists it as an int.
 * onSetInitialValue loads the stored value, or stores DEFAULT, into mCurrentValue and writes the
 * summary. onBindDialogView maps that value to a list index for the picker, and onDialogClosed
 * maps the picked index back to a value and persists it. Only indices pass through the widget,
 * with the values shown as labels.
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

public class MaxCacheSizePreference extends DialogPreference {

    public static final int DEFAULT = 1000;
    public static String KEY = "mcs";
    private int mCurrentValue;
    private NumberPicker mNumberPicker;
    /**
     * Selectable values in picker order. DEFAULT must stay in this list, because indexOfValue
     * falls back to it.
     */
    private final int[] VALUES = {100, 500, 1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000};


    public MaxCacheSizePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.dialog_subscriptions_limit);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
        setDialogTitle(getContext().getResources().getString(R.string.tracks_limit_title));
    }


    /**
     * Linear search in which an unknown value maps to DEFAULT's index. For example, 2500 matches
     * nothing, so the call recurses once with 1000 and returns 2.
     */
    private int indexOfValue(int value) {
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
        mNumberPicker = (NumberPicker) view.findViewById(R.id.dialog_subscriptions_limit_numberPicker);
        mNumberPicker.setMaxValue(VALUES.length - 1);
        mNumberPicker.setMinValue(0);
        mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        String[] stringValues = new String[VALUES.length];
        for (int i = 0; i < VALUES.length; i++) {
            stringValues[i] = String.valueOf(VALUES[i]);
        }
        mNumberPicker.setDisplayedValues(stringValues);
        // A stored value outside VALUES, such as 2500, selects index 2 (the default), while the
        // summary still shows 2500.
        mNumberPicker.setValue(indexOfValue(mCurrentValue));
    }

    @Override
    protected void onDialogClosed(boolean result) {
        if (result && mNumberPicker != null) {
            // Nothing is persisted or re-summarised when the picked value equals the current one.
            int limit = VALUES[mNumberPicker.getValue()];
            if (limit != mCurrentValue) {
                mCurrentValue = VALUES[mNumberPicker.getValue()];
                persistInt(mCurrentValue);
                updateSummary();
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Boxed as Integer, which is the type the cast in onSetInitialValue expects.
        return DEFAULT;
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        super.onSetInitialValue(restorePersistedValue, defaultValue);
        if (restorePersistedValue) {
            // Falls back to DEFAULT when nothing has been stored under this preference's key yet.
            mCurrentValue = this.getPersistedInt(DEFAULT);
        } else {
            mCurrentValue = (Integer) defaultValue;
            // Writes the default out so that later reads find a stored value.
            persistInt(mCurrentValue);
        }
        updateSummary();
    }

    private void updateSummary() {
        setSummary(String.format(getContext().getResources().getString(R.string.tracks_limit_summary), mCurrentValue));
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        // Reached only when the preference is not persistent; otherwise the value would survive
        // only here.
        final IntSavedState myState = new IntSavedState(superState);
        myState.intVal = mCurrentValue;
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Exact class match, so any other state type, including a subclass, goes to the base class
        // untouched.
        if (state == null || !state.getClass().equals(IntSavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        IntSavedState currentState = (IntSavedState) state;
        super.onRestoreInstanceState(currentState.getSuperState());
        // Restores the picker position through the same index mapping that onBindDialogView uses.
        mNumberPicker.setValue(indexOfValue(currentState.intVal));
    }
}
