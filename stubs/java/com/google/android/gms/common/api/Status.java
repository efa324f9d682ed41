// Stand-in for Play services' com.google.android.gms.common.api.Status: a Parcelable value holding a
// status code (CommonStatusCodes; <= 0 is success) and an optional message.
package com.google.android.gms.common.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public final class Status implements Result, Parcelable {
    public static final Status RESULT_SUCCESS = new Status(CommonStatusCodes.SUCCESS);

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode) { this(statusCode, null); }

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() { return statusCode; }

    public String getStatusMessage() { return statusMessage; }

    public boolean isSuccess() { return statusCode <= 0; }

    @Override public Status getStatus() { return this; }

    @Override public boolean equals(Object o) {
        if (!(o instanceof Status)) return false;
        Status s = (Status) o;
        return statusCode == s.statusCode && Objects.equals(statusMessage, s.statusMessage);
    }

    @Override public int hashCode() { return Objects.hash(statusCode, statusMessage); }

    @Override public String toString() {
        String code = statusMessage != null ? statusMessage : CommonStatusCodes.getStatusCodeString(statusCode);
        return "Status{statusCode=" + code + ", resolution=null}";
    }

    @Override public int describeContents() { return 0; }

    /**
     * Writes only code and message, unlike Play services' Status, whose parcel also carries its
     * resolution, so parcels from the two are not interchangeable.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(statusCode);
        dest.writeString(statusMessage);
    }

    public static final Creator<Status> CREATOR = new Creator<Status>() {
        @Override public Status createFromParcel(Parcel in) { return new Status(in.readInt(), in.readString()); }

        @Override public Status[] newArray(int size) { return new Status[size]; }
    };
}
