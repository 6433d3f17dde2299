/*
 * Carries one int next to a preference's base saved state through a Parcel. writeToParcel writes
 * the super state and then the int, and the Parcel constructor reads them back in that same order,
 * so the two must change together.
 */
package music.hitsblender.settings;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.support.annotation.NonNull;

public class IntSavedState extends Preference.BaseSavedState {
    public IntSavedState(Parcelable superState) {
        super(superState);
    }

    public IntSavedState(Parcel source) {
        super(source);
        intVal = source.readInt();
    }

    /**
     * Package-private so the preferences in this package can set it directly before returning the
     * state.
     */
    int intVal;

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(intVal);
    }

    public static final Parcelable.Creator<IntSavedState> CREATOR = new Parcelable.Creator<IntSavedState>() {

        @Override
        public IntSavedState createFromParcel(Parcel in) {
            return new IntSavedState(in);
        }

        @Override
        public IntSavedState[] newArray(int size) {
            return new IntSavedState[size];
        }
    };
}
