/*
 * Lets the user pick a count from 1 to 30 in a NumberPicker dialog and persists it as an int. The
 * preference is disabled when HitsBlender.readWifiOnly() returns true at construction.
 * onSetInitialValue loads the stored count, or stores DEFAULT, into mCurrentValue and sets the
 * summary. onBindDialogView shows that count, and a positive close saves the picked one. The
 * picker value is the count itself, so no index mapping is needed.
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

public class SimultaneousDownloadsCellPreference extends DialogPreference {

    public static final int DEFAULT = 5;
    public static String KEY = "sdc";
    private int mCurrentValue;
    private NumberPicker mNumberPicker;


    public SimultaneousDownloadsCellPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The enabled state is decided once, here; nothing in this class updates it later.
        if (HitsBlender.readWifiOnly()) {
            setEnabled(false);
        } else {
            setEnabled(true);
        }
        setDialogLayoutResource(R.layout.dialog_subscriptions_limit);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
        setDialogTitle(getContext().getResources().getString(R.string.simultaneous_downloads_cell));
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
        // Picker values are the counts themselves, 1 to 30, with no displayed-value labels.
        mNumberPicker.setMaxValue(30);
        mNumberPicker.setMinValue(1);
        mNumberPicker.setValue(mCurrentValue);
    }

    @Override
    protected void onDialogClosed(boolean result) {
        if (result && mNumberPicker != null) {
            // Persists on every positive close, even when the count is unchanged.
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
            // DEFAULT 5 is used when nothing has been stored yet.
            mCurrentValue = this.getPersistedInt(DEFAULT);
        } else {
            mCurrentValue = (Integer) defaultValue;
            persistInt(mCurrentValue);
        }
        updateSummary();
    }

    private void updateSummary() {
        // Counts above 1 use the formatted string, so 5 fills in 5. A count of 1 or less uses the
        // singular text, which takes no number.
        if (mCurrentValue > 1) {
            setSummary(getContext().getResources().getString(R.string.simultaneous_downloads_cell_summary, mCurrentValue));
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

        // Reached only for non-persistent preferences; the count travels in IntSavedState.
        final IntSavedState myState = new IntSavedState(superState);
        myState.intVal = mCurrentValue;
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The exact class check sends any other state type to the base class.
        if (state == null || !state.getClass().equals(IntSavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        IntSavedState currentState = (IntSavedState) state;
        super.onRestoreInstanceState(currentState.getSuperState());
        // The saved count goes straight into the picker, with no index lookup.
        mNumberPicker.setValue(currentState.intVal);
    }
}
