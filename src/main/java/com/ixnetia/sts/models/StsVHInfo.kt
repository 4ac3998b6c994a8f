/*
 * Holds the naming data of an organization's certificate and carries it in a Parcel as nine
 * strings. writeToParcel writes them and the parcel constructor reads them back, both in
 * declaration order.
 */
package com.ixnetia.sts.models

import android.os.Parcel
import android.os.Parcelable

/**
 * 机构证书所属信息
 * */
class StsVHInfo : Parcelable {
    //机构全称
    var userName = ""

    //组织机构代码
    var certOu = ""

    //所属组织
    var certO = ""

    //省
    var certS = ""

    //城市
    var certL = ""

    //邮箱
    var certE = ""

    //自定义扩展字段2
    var certExt2 = ""

    //自定义扩展字段3
    var certExt3 = ""

    //自定义扩展字段4
    var certExt4 = ""

    constructor()

    /**
     * Reads go by position, so a property added or moved here needs the matching change in
     * writeToParcel. A null string becomes an empty string.
     */
    constructor(parcel: Parcel) : this() {
        userName = parcel.readString() ?: ""
        certOu = parcel.readString() ?: ""
        certO = parcel.readString() ?: ""
        certS = parcel.readString() ?: ""
        certL = parcel.readString() ?: ""
        certE = parcel.readString() ?: ""
        certExt2 = parcel.readString() ?: ""
        certExt3 = parcel.readString() ?: ""
        certExt4 = parcel.readString() ?: ""
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order must stay with userName first and certExt4 last, because that is what the parcel
     * constructor expects.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(userName)
        parcel.writeString(certOu)
        parcel.writeString(certO)
        parcel.writeString(certS)
        parcel.writeString(certL)
        parcel.writeString(certE)
        parcel.writeString(certExt2)
        parcel.writeString(certExt3)
        parcel.writeString(certExt4)
    }

    /**
     * Creates instances through the parcel constructor, and newArray returns an array of nulls of
     * the requested size.
     */
    companion object CREATOR : Parcelable.Creator<StsVHInfo> {
        override fun createFromParcel(parcel: Parcel): StsVHInfo {
            return StsVHInfo(parcel)
        }

        override fun newArray(size: Int): Array<StsVHInfo?> {
            return arrayOfNulls(size)
        }
    }
}
