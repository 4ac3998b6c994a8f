/*
 * Holds the settings for drawing a signature image and carries them in a Parcel. The setters that
 * check a range keep the previous value when given a number outside it, so every constructor and
 * the parcel path end up with accepted values or the defaults. The two colors are stored as given.
 * The parcel layout is five ints and one float, in the order writeToParcel writes them.
 */
package com.ixnetia.sts.models

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable

/**
 * 用户签名图相关设置
 * */
class StsSignImgSetting : Parcelable {
    /**
     * 签名屏幕方向，默认为 1，只接受 1~3 之间的值，超出范围的值被忽略
     * */
    var userOrientation = 1
        set(value) {
            // Only 1, 2 or 3 are kept. Setting 0 or 4, for example, leaves the current value,
            // which is 1 on a new object.
            if (1 <= value && value <= 3) {
                field = value
            }
        }

    //签名画笔粗细，默认为 10，只有大于 0 时才有效
    var paintStrokeWidth: Float = 10.0f
        set(value) {
            // A zero, negative or NaN width fails this check, so the old width stays (10.0f by
            // default).
            if (value > 0) {
                field = value
            }
        }

    //签名图背景色，默认为 0（透明），接受任意 ARGB 颜色值
    var imgBackgroundColor: Int = 0

    //画笔颜色，默认0xff000000，接受任意 ARGB 颜色值（不透明颜色为负的 Int）
    var paintColor: Int = Color.BLACK

    //标准宽，默认为 0，只有大于 0 时才有效
    var standardWidth = 0
        set(value) {
            // Zero or negative input is ignored, so once a positive width is set it can't be set
            // back to 0.
            if (value > 0) {
                field = value
            }
        }

    //标准高，默认为 0，只有大于 0 时才有效
    var standardHeight = 0
        set(value) {
            if (value > 0) {
                field = value
            }
        }

    constructor()

    /**
     * This goes through the setter, so an out-of-range orientation leaves the default of 1.
     */
    constructor(userOrientation: Int) {
        this.userOrientation = userOrientation
    }

    constructor(userOrientation: Int,
                paintStrokeWidth: Float,
                imgBackgroundColor: Int,
                paintColor: Int) {
        this.userOrientation = userOrientation
        this.paintStrokeWidth = paintStrokeWidth
        this.imgBackgroundColor = imgBackgroundColor
        this.paintColor = paintColor
    }

    constructor(userOrientation: Int,
                paintStrokeWidth: Float,
                imgBackgroundColor: Int,
                paintColor: Int,
                standardWidth: Int,
                standardHeight: Int) {
        this.userOrientation = userOrientation
        this.paintStrokeWidth = paintStrokeWidth
        this.imgBackgroundColor = imgBackgroundColor
        this.paintColor = paintColor
        this.standardWidth = standardWidth
        this.standardHeight = standardHeight
    }

    /**
     * Values read here also pass through the setters. An out-of-range value in the parcel becomes
     * the default; the colors are taken as read.
     */
    constructor(parcel: Parcel) : this() {
        userOrientation = parcel.readInt()
        paintStrokeWidth = parcel.readFloat()
        imgBackgroundColor = parcel.readInt()
        paintColor = parcel.readInt()
        standardWidth = parcel.readInt()
        standardHeight = parcel.readInt()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The write order must match the order of reads in the parcel constructor.
        parcel.writeInt(userOrientation)
        parcel.writeFloat(paintStrokeWidth)
        parcel.writeInt(imgBackgroundColor)
        parcel.writeInt(paintColor)
        parcel.writeInt(standardWidth)
        parcel.writeInt(standardHeight)
    }

    companion object CREATOR : Parcelable.Creator<StsSignImgSetting> {
        override fun createFromParcel(parcel: Parcel): StsSignImgSetting {
            return StsSignImgSetting(parcel)
        }

        override fun newArray(size: Int): Array<StsSignImgSetting?> {
            return arrayOfNulls(size)
        }
    }
}
