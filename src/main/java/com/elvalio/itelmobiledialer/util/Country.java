/*
 * An immutable country record that travels between activities as a Parcelable. writeToParcel
 * writes the name, ISO code, dial code and flag resource id, and CREATOR reads them back in that
 * same order. The two must change together.
 */
package com.elvalio.itelmobiledialer.util;

import android.os.Parcel;
import android.os.Parcelable;

// A country of CountryList; passed back from CountrySelectionActivity as a Parcelable
public final class Country implements Parcelable {
    public final String name;
    public final String isoCode;
    public final String dialCode;
    public final int flagResId;

    public Country(final String name, final String isoCode, final String dialCode, final int flagResId) {
        this.name = name;
        this.isoCode = isoCode;
        this.dialCode = dialCode;
        this.flagResId = flagResId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(name);
        dest.writeString(isoCode);
        dest.writeString(dialCode);
        dest.writeInt(flagResId);
    }

    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(final Parcel in) {
            // Java evaluates arguments left to right, so the three readString calls get name,
            // isoCode and dialCode in the order they were written.
            return new Country(in.readString(), in.readString(), in.readString(), in.readInt());
        }

        @Override
        public Country[] newArray(final int size) {
            return new Country[size];
        }
    };
}
