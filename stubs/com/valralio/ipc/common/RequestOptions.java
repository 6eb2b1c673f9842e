// Stand-in for the store IPC SDK's connect options (not here): a Parcelable bundle of extras that
// the client hands to the service unchanged.
package com.valralio.ipc.common;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class RequestOptions implements Parcelable {
    private final Bundle extras;

    public RequestOptions(Bundle extras) {
        this.extras = extras != null ? extras : new Bundle();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(extras);
    }

    public static final Creator<RequestOptions> CREATOR = new Creator<RequestOptions>() {
        @Override
        public RequestOptions createFromParcel(Parcel in) {
            return new RequestOptions(in.readBundle(RequestOptions.class.getClassLoader()));
        }

        @Override
        public RequestOptions[] newArray(int size) {
            return new RequestOptions[size];
        }
    };
}
