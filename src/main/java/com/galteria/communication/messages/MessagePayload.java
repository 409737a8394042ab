package com.galteria.communication.messages;

import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.util.ALog;

/**
 * The content a {@link Message} carries. A payload travels and is stored as the bytes of a
 * parcel that names its class, so {@link #decode(byte[])} gives back the same kind of payload.
 */
public abstract class MessagePayload implements Parcelable {

    public byte[] encode() {
        return marshall(this);
    }

    /** The payload written by {@link #encode()}, or null if the bytes hold none. */
    public static MessagePayload decode(byte[] data) {
        return unmarshall(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    static byte[] marshall(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(parcelable, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    static <T extends Parcelable> T unmarshall(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            return parcel.readParcelable(MessagePayload.class.getClassLoader());
        } catch (RuntimeException badData) {
            ALog.w("Could not decode a payload.", badData);
            return null;
        } finally {
            parcel.recycle();
        }
    }
}
