/*
 * Holds ten company and agent string fields and makes them Parcelable so they can pass between
 * Android components. writeToParcel writes each field in declaration order and the parcel
 * constructor reads them back in that same order, so both must change together when a field is
 * added, removed or moved. Every field defaults to the empty string.
 */
package com.ixnetia.sts.models

import android.os.Parcel
import android.os.Parcelable

/**
 * 机构/企业证书信息：针对企业
 */
class StsCompanyInfo() : Parcelable {

    /**
     * 机构编号
     */
    var departmentNo = ""
    /**
     * 企业名称
     */
    var companyName = ""
    /**
     * 统一社会信用代码
     */
    var companyNo = ""
    /**
     * 印章持有者名称
     */
    var userName = ""
    /**
     * 经办人身份证号
     */
    var cardNum = ""
    /**
     * 经办人手机号码
     */
    var phoneNum = ""
    /**
     * 经办人邮箱
     */
    var userEmail = ""
    /**
     * 责任机构
     */
    var certExt2 = ""
    /**
     * 业务范围
     */
    var certExt3 = ""
    /**
     * 单位性质
     */
    var certExt4 = ""

    /**
     * Maps a null string read from the parcel to the empty string.
     */
    constructor(parcel: Parcel) : this() {
        departmentNo = parcel.readString() ?: ""
        companyName = parcel.readString() ?: ""
        companyNo = parcel.readString() ?: ""
        userName = parcel.readString() ?: ""
        cardNum = parcel.readString() ?: ""
        phoneNum = parcel.readString() ?: ""
        userEmail = parcel.readString() ?: ""
        certExt2 = parcel.readString() ?: ""
        certExt3 = parcel.readString() ?: ""
        certExt4 = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(departmentNo)
        parcel.writeString(companyName)
        parcel.writeString(companyNo)
        parcel.writeString(userName)
        parcel.writeString(cardNum)
        parcel.writeString(phoneNum)
        parcel.writeString(userEmail)
        parcel.writeString(certExt2)
        parcel.writeString(certExt3)
        parcel.writeString(certExt4)
    }

    /**
     * Returns zero because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up an object named CREATOR to rebuild instances from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<StsCompanyInfo> {
        override fun createFromParcel(parcel: Parcel): StsCompanyInfo {
            return StsCompanyInfo(parcel)
        }

        override fun newArray(size: Int): Array<StsCompanyInfo?> {
            return arrayOfNulls(size)
        }
    }
}
