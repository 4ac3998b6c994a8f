/*
 * Holds six strings taken from a scanned code and carries them in a Parcel. writeToParcel writes
 * the strings in declaration order, and the parcel constructor reads them back by position.
 */
package com.ixnetia.sts.models

import android.os.Parcel
import android.os.Parcelable

/**
 * 扫码签章所需的信息
 * */
data class StsScanInfo(
    //二维码链接
    var url: String = "",
    //二维码唯一识别ID
    var qcid: String = "",
    //签章对象类型
    var type: String = "",
    var flag: String = "",
    var pn: String = "",
    var ut: String = ""
) : Parcelable {

    /**
     * Reads go by position, so adding or reordering a property needs the same change in
     * writeToParcel. Any null string comes back as an empty string.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeString(qcid)
        parcel.writeString(type)
        parcel.writeString(flag)
        parcel.writeString(pn)
        parcel.writeString(ut)
    }

    companion object CREATOR : Parcelable.Creator<StsScanInfo> {
        override fun createFromParcel(parcel: Parcel): StsScanInfo {
            return StsScanInfo(parcel)
        }

        override fun newArray(size: Int): Array<StsScanInfo?> {
            return arrayOfNulls(size)
        }
    }
}
