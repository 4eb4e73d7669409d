package io.nekohasekai.sagernet.aidl

import android.os.Parcel
import android.os.Parcelable

/** Bytes per second through the proxy over the last second, and the bytes of the session so far. */
data class SpeedDisplayData(
    var txRateProxy: Long = 0L,
    var rxRateProxy: Long = 0L,
    var txTotal: Long = 0L,
    var rxTotal: Long = 0L,
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(txRateProxy)
        dest.writeLong(rxRateProxy)
        dest.writeLong(txTotal)
        dest.writeLong(rxTotal)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SpeedDisplayData> {
            override fun createFromParcel(source: Parcel) =
                SpeedDisplayData(source.readLong(), source.readLong(), source.readLong(), source.readLong())

            override fun newArray(size: Int) = arrayOfNulls<SpeedDisplayData>(size)
        }
    }
}
