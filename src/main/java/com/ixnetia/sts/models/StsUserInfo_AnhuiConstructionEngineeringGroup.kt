/*
 * Gives an account and password view over StsUserInfo without storing anything of its own. The
 * account reads and writes userCity, and the password reads and writes userEmail, so both travel
 * in the inherited ten-string parcel layout.
 */
package com.ixnetia.sts.models

import android.os.Parcel
import android.os.Parcelable

/**
 * 账号密码登录信息
 * */
class StsUserInfo_AnhuiConstructionEngineeringGroup : StsUserInfo, Parcelable {
    constructor()

    /**
     * All of the reading is done by the StsUserInfo parcel constructor.
     */
    constructor(parcel: Parcel) : super(parcel)


    //账号，在 userCity 中传递
    var account: String
        get() = userCity
        set(account) {
            userCity = account
        }

    //密码，在 userEmail 中传递
    var password: String
        get() = userEmail
        set(password) {
            userEmail = password
        }

    companion object CREATOR : Parcelable.Creator<StsUserInfo_AnhuiConstructionEngineeringGroup> {
        override fun createFromParcel(parcel: Parcel): StsUserInfo_AnhuiConstructionEngineeringGroup {
            return StsUserInfo_AnhuiConstructionEngineeringGroup(parcel)
        }

        override fun newArray(size: Int): Array<StsUserInfo_AnhuiConstructionEngineeringGroup?> {
            return arrayOfNulls(size)
        }
    }
}
