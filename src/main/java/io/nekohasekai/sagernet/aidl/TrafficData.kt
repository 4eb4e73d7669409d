/*
 * Carries one profile's stored traffic totals across the service binder, from the stats loop to
 * the foreground client's cbTrafficUpdate.
 */
package io.nekohasekai.sagernet.aidl

import android.os.Parcel
import android.os.Parcelable

/** The bytes a profile has sent and received, in total, as stored on it. */
data class TrafficData(
    var id: Long = 0L,
    var tx: Long = 0L,
    var rx: Long = 0L,
) : Parcelable {

    override fun describeContents() = 0

    /**
     * Writes id, tx and rx in that order, and createFromParcel reads them back by position, so the
     * two must change together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeLong(tx)
        dest.writeLong(rx)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TrafficData> {
            override fun createFromParcel(source: Parcel) =
                TrafficData(source.readLong(), source.readLong(), source.readLong())

            override fun newArray(size: Int) = arrayOfNulls<TrafficData>(size)
        }
    }
}
