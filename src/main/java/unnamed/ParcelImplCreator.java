/*
 * Parcelable creator that rebuilds a ParcelImpl from a Parcel and allocates ParcelImpl arrays of
 * the requested size.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.versionedparcelable.ParcelImpl;

public final class ParcelImplCreator implements Parcelable.Creator<ParcelImpl> {
    @Override
    public ParcelImpl createFromParcel(Parcel parcel) {
        return ParcelImpl.CREATOR.createFromParcel(parcel);
    }

    @Override
    public ParcelImpl[] newArray(int size) {
        return new ParcelImpl[size];
    }
}
