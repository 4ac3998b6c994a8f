/*
 * Holds a department's number and name and carries them in an Android Parcel: writeToParcel writes
 * the number and then the name, and the parcel constructor reads them back in that order.
 */
package com.ixnetia.sts.models

import android.os.Parcel
import android.os.Parcelable

/**
 * 科室（部门）信息
 * */
data class StsDepartment(
    //部门编号
    var departmentNo: String = "",
    //部门名称
    var departmentName: String = ""
) : Parcelable {

    /**
     * A null read becomes an empty string, which matches the property defaults.
     */
    constructor(parcel: Parcel) : this(parcel.readString() ?: "", parcel.readString() ?: "")

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(departmentNo)
        parcel.writeString(departmentName)
    }

    companion object CREATOR : Parcelable.Creator<StsDepartment> {
        override fun createFromParcel(parcel: Parcel): StsDepartment {
            return StsDepartment(parcel)
        }

        override fun newArray(size: Int): Array<StsDepartment?> {
            return arrayOfNulls(size)
        }
    }
}
