/*
 * Exposes jobNum and openId over fields that StsUserInfo already has: jobNum is kept in userEmail
 * and openId in userCity. Both are therefore parceled by the inherited writeToParcel. This mapping
 * is the reverse of the account and password subclass, where userCity holds the account.
 */
package com.ixnetia.sts.models

import android.os.Parcel
import android.os.Parcelable

// 医院登录信息
class StsUserInfo_Hospital : StsUserInfo, Parcelable {
    constructor()

    constructor(parcel: Parcel) : super(parcel)

    //工号，在 userEmail 中传递
    var jobNum: String
        get() = userEmail
        set(jobNum) {
            userEmail = jobNum
        }

    //openId，在 userCity 中传递
    var openId: String
        get() = userCity
        set(openId) {
            userCity = openId
        }

    companion object CREATOR : Parcelable.Creator<StsUserInfo_Hospital> {
        override fun createFromParcel(parcel: Parcel): StsUserInfo_Hospital {
            return StsUserInfo_Hospital(parcel)
        }

        override fun newArray(size: Int): Array<StsUserInfo_Hospital?> {
            return arrayOfNulls(size)
        }
    }
}
