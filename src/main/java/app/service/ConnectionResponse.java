/*
 * Parcelable connection reply holding extras, an ApiFeature array, a status code and
 * ConnectionDetails. writeToParcel writes them as fields 1 to 4 in that order between beginHeader
 * and finishHeader, the status int after an explicit writeHeader(3, 4); CREATOR comes from
 * IndexedCreator(21).
 */
package app.service;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class ConnectionResponse extends safeparcel.ParcelBase {
    public static final Parcelable.Creator<ConnectionResponse> CREATOR = new creators.IndexedCreator(21);
    public Bundle extras;
    public connection.ApiFeature[] features;
    public int statusCode;
    public ConnectionDetails connectionResult;

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int i) {
        int headerStart = common.CommonUtils.beginHeader(parcel, 20293);
        common.CommonUtils.writeBundle(parcel, 1, this.extras);
        common.CommonUtils.writeTypedArray(parcel, 2, this.features, i);
        common.CommonUtils.writeHeader(parcel, 3, 4);
        parcel.writeInt(this.statusCode);
        common.CommonUtils.writeParcelable(parcel, 4, this.connectionResult, i);
        common.CommonUtils.finishHeader(parcel, headerStart);
    }
}
