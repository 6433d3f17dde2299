/*
 * Carries one long next to a preference's base saved state through a Parcel. writeToParcel writes
 * the super state and then the long, and the Parcel constructor reads them back in that same
 * order, so the two must change together.
 */
package music.hitsblender.settings;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.support.annotation.NonNull;

public class LongSavedState extends Preference.BaseSavedState {
    public LongSavedState(Parcelable superState) {
        super(superState);
    }

    public LongSavedState(Parcel source) {
        super(source);
        longVal = source.readLong();
    }

    /**
     * Package-private; a preference in this package sets it, and it is read back after CREATOR
     * rebuilds the state.
     */
    long longVal;

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(longVal);
    }

    public static final Parcelable.Creator<LongSavedState> CREATOR = new Parcelable.Creator<LongSavedState>() {

        @Override
        public LongSavedState createFromParcel(Parcel in) {
            return new LongSavedState(in);
        }

        @Override
        public LongSavedState[] newArray(int size) {
            return new LongSavedState[size];
        }
    };
}
