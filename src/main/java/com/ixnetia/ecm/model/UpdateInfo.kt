/*
 * Carries one app update between components inside an Intent: the update type, sizes, MD5 hashes
 * and URLs for the patch and both APKs, plus version, content and time text. writeToParcel
 * flattens the fields and the Parcel constructor reads them back in the same sequence, so the two
 * must change together.
 */
package com.ixnetia.ecm.model

import android.os.Parcel
import android.os.Parcelable

class UpdateInfo() : Parcelable {
    var updateType: Int = 0
    var patchSize: Long = 0
    var oldApkSize: Long = 0
    var newApkSize: Long = 0
    var patchMD5: String = ""
    var patchURL: String = ""
    var oldApkMD5: String = ""
    var newApkMD5: String = ""
    var newApkURL: String = ""
    var versionName: String = ""
    var content: String = ""
    var upDateTime: String = ""

    /**
     * The write order, not the declaration order, defines the layout: each size sits before its
     * hash, e.g. patchSize, then patchMD5, then patchURL.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(updateType)
        parcel.writeLong(patchSize)
        parcel.writeString(patchMD5)
        parcel.writeString(patchURL)
        parcel.writeLong(oldApkSize)
        parcel.writeString(oldApkMD5)
        parcel.writeLong(newApkSize)
        parcel.writeString(newApkMD5)
        parcel.writeString(newApkURL)
        parcel.writeString(versionName)
        parcel.writeString(content)
        parcel.writeString(upDateTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Reads in exactly the order writeToParcel wrote; a null string leaves the field at its empty
     * default.
     */
    constructor(parcel: Parcel) : this() {
        updateType = parcel.readInt()
        patchSize = parcel.readLong()
        parcel.readString()?.let { patchMD5 = it }
        parcel.readString()?.let { patchURL = it }
        oldApkSize = parcel.readLong()
        parcel.readString()?.let { oldApkMD5 = it }
        newApkSize = parcel.readLong()
        parcel.readString()?.let { newApkMD5 = it }
        parcel.readString()?.let { newApkURL = it }
        parcel.readString()?.let { versionName = it }
        parcel.readString()?.let { content = it }
        parcel.readString()?.let { upDateTime = it }
    }

    /**
     * Android looks this object up by the name CREATOR when rebuilding the object, for example for
     * getParcelableExtra in DownloadAppService.
     */
    companion object CREATOR : Parcelable.Creator<UpdateInfo> {
        override fun createFromParcel(parcel: Parcel): UpdateInfo {
            return UpdateInfo(parcel)
        }

        override fun newArray(size: Int): Array<UpdateInfo?> {
            return arrayOfNulls(size)
        }
    }
}
