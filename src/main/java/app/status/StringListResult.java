/*
 * Parcelable response holding a string value and a list of items, with its status taken from
 * whether the value is present.
 */
package app.status;

import api.Response;

import common.ParcelableBase;

import creators.IndexedCreator;

import parcel.ParcelWriter;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public final class StringListResult extends ParcelableBase implements Response {
    public static final Parcelable.Creator<StringListResult> CREATOR = new IndexedCreator(17);
    public final List items;
    public final String value;

    public StringListResult(String value, ArrayList items) {
        this.items = items;
        this.value = value;
    }

    @Override
    public final Status getStatus() {
        // A null value selects the second status constant, whatever the list holds.
        return this.value != null ? Status.k : Status.m;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int startPos = ParcelWriter.beginObjectHeader(dest, 20293);
        // Both fields go through ParcelWriter helpers that take the field id directly, so no
        // separate header calls are needed.
        ParcelWriter.writeList(dest, 1, this.items);
        ParcelWriter.writeString(dest, 2, this.value);
        ParcelWriter.finishObjectHeader(dest, startPos);
    }
}
