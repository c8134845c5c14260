/*
 * Parcelable that pairs connection info with service details under a version code, with no status
 * mapping of its own.
 */
package app.status;

import app.service.ServiceDetails;

import common.ParcelableBase;

import connection.ConnectionInfo;

import creators.IndexedCreator;

import parcel.ParcelWriter;

import android.os.Parcel;
import android.os.Parcelable;

public final class ServiceResponse extends ParcelableBase {

    public static final Parcelable.Creator<ServiceResponse> CREATOR = new IndexedCreator(18);
    public final int versionCode;
    public final ServiceDetails extra;
    public final ConnectionInfo result;

    public ServiceResponse(int versionCode, ConnectionInfo result, ServiceDetails extra) {
        this.versionCode = versionCode;
        this.result = result;
        this.extra = extra;
    }

    @Override
    public final void writeToParcel(final Parcel parcel, int i) {
        // Field 1 is the version int with an explicit 4-byte header. Fields 2 and 3 are nested
        // parcelables written with the caller's flags, and the saved start position closes the
        // object.
        int position = ParcelWriter.beginObjectHeader(parcel, 20293);
        ParcelWriter.writeHeader(parcel, 1, 4);
        parcel.writeInt(this.versionCode);
        ParcelWriter.writeParcelable(parcel, 2, this.result, i);
        ParcelWriter.writeParcelable(parcel, 3, this.extra, i);
        ParcelWriter.finishObjectHeader(parcel, position);
    }
}
