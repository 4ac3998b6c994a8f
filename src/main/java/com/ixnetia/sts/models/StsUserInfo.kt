/*
 * Holds a personal user's identity and contact strings and carries them in a Parcel. The class is
 * open. The subclasses shown here reuse these properties and the inherited writeToParcel, and they
 * pass their parcel to this class's parcel constructor. All of them therefore share one layout of
 * ten strings in declaration order.
 */
package com.ixnetia.sts.models

import android.os.Parcel
import android.os.Parcelable

/**
 * 个人用户信息
 * 开发者可继承此对象，实现更多自定义信息
 * */
open class StsUserInfo : Parcelable {
    //部门编号
    var departmentNo = ""

    //姓名
    var userName = ""

    //证件类型
    var cardType = ""

    //证件号
    var cardNum = ""

    //手机号
    var phoneNum = ""

    //用户所在地市
    var userCity = ""

    //邮箱
    var userEmail = ""

    //自定义扩展字段2
    var certExt2 = ""

    //自定义扩展字段3
    var certExt3 = ""

    //自定义扩展字段4
    var certExt4 = ""

    constructor()

    /**
     * Reads happen in the same order as in writeToParcel, and a null string becomes an empty
     * string.
     */
    constructor(parcel: Parcel) : this() {
        departmentNo = parcel.readString() ?: ""
        userName = parcel.readString() ?: ""
        cardType = parcel.readString() ?: ""
        cardNum = parcel.readString() ?: ""
        phoneNum = parcel.readString() ?: ""
        userCity = parcel.readString() ?: ""
        userEmail = parcel.readString() ?: ""
        certExt2 = parcel.readString() ?: ""
        certExt3 = parcel.readString() ?: ""
        certExt4 = parcel.readString() ?: ""
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(departmentNo)
        parcel.writeString(userName)
        parcel.writeString(cardType)
        parcel.writeString(cardNum)
        parcel.writeString(phoneNum)
        parcel.writeString(userCity)
        parcel.writeString(userEmail)
        parcel.writeString(certExt2)
        parcel.writeString(certExt3)
        parcel.writeString(certExt4)
    }

    /**
     * This always builds a base StsUserInfo. The subclasses shown declare their own CREATOR so
     * that they get their own type back.
     */
    companion object CREATOR : Parcelable.Creator<StsUserInfo> {
        override fun createFromParcel(parcel: Parcel): StsUserInfo {
            return StsUserInfo(parcel)
        }

        override fun newArray(size: Int): Array<StsUserInfo?> {
            return arrayOfNulls(size)
        }
    }
}
