/*
 * Parcelable response carrying a status code, an optional resolution Intent and a version code,
 * written as numbered fields.
 */
package app.status;

import api.Response;

import common.ParcelableBase;

import creators.IndexedCreator;

import parcel.ParcelWriter;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

public final class ResolutionResult extends ParcelableBase implements Response {
    public static final Parcelable.Creator<ResolutionResult> CREATOR = new IndexedCreator(16);
    public final int statusCode;
    public final Intent resolution;
    public final int versionCode;

    public ResolutionResult(int versionCode, int statusCode, Intent resolution) {
        this.versionCode = versionCode;
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    @Override
    public final Status getStatus() {
        // Zero maps to the first status constant, and every other code, for example 7, maps to the
        // second.
        return this.statusCode == 0 ? Status.k : Status.m;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Fields 1 and 2 are ints with explicit 4-byte headers and field 3 is the Intent;
        // finishObjectHeader is given back the start position returned by the first call.
        int startPos = ParcelWriter.beginObjectHeader(dest, 20293);
        ParcelWriter.writeHeader(dest, 1, 4);
        dest.writeInt(versionCode);
        ParcelWriter.writeHeader(dest, 2, 4);
        dest.writeInt(statusCode);
        ParcelWriter.writeParcelable(dest, 3, resolution, flags);
        ParcelWriter.finishObjectHeader(dest, startPos);
    }
}
