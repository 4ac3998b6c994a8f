/*
 * Appends error messages to a per-day text file in the app's external cache directory when the
 * cached log flag allows it. logD, logI and logW only read the flag and write nothing. Timestamps
 * and file names come from a GMT+8 calendar.
 */
package com.ixnetia.sts.util

import android.content.Context

import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.Calendar
import java.util.TimeZone

/**
 * 类描述：系统的日志管理器
 */
internal object StsLogUtil {
    private const val TAG = "AHCASTS"

    /**
     * 调试信息的等级，当前不输出
     */
    fun logD(context: Context, msg: String?) {
        StsCacheUtil.getStsLogFlag(context)
    }

    /**
     * 错误信息的等级，写入日志文件
     */
    fun logE(context: Context, msg: String?) {
        // Only bit 0 of the flag matters: a flag of 3 writes, and a flag of 2 does not.
        if (1 == (1 and (StsCacheUtil.getStsLogFlag(context)))) {
            if (msg == null) {
                return
            }
            try {
                // 产生日志文件
                val cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"))
                var year = cal.get(Calendar.YEAR).toString()
                var month = (cal.get(Calendar.MONTH) + 1).toString()
                var date = cal.get(Calendar.DATE).toString()
                var hour = cal.get(Calendar.HOUR_OF_DAY).toString()
                var minute = cal.get(Calendar.MINUTE).toString()
                var second = cal.get(Calendar.SECOND).toString()
                // Zero-padding keeps fixed widths, so month 3 becomes "03" and file names stay in
                // yyyyMMdd form.
                if (month.length == 1)
                    month = "0$month"
                if (date.length == 1)
                    date = "0$date"
                if (hour.length == 1)
                    hour = "0$hour"
                if (minute.length == 1)
                    minute = "0$minute"
                if (second.length == 1)
                    second = "0$second"
                // When there is no external cache directory, nothing is written and no error is
                // raised.
                val cacheDir = context.externalCacheDir
                if (cacheDir != null) {
                    val cacheFile = File(cacheDir, "$year${month}${date}.txt")
                    // Append mode keeps earlier entries from the same day. A blank message writes
                    // only a newline, while other messages get a yyyyMMddHHmmss prefix and a tab.
                    FileWriter(cacheFile, true).use { writer ->
                        if (msg.isNullOrEmpty() || msg.isNullOrBlank()) {
                            writer.write("\n")
                        } else {
                            writer.write(year + month + date + hour + minute + second + ":\t" + msg + "\n")
                        }
                        writer.flush()
                    }
                }
            } catch (e: IOException) {
                // IO failures are printed here and not passed on to the caller.
                e.printStackTrace()
            }
        }
    }

    /**
     * 普通信息的等级，当前不输出
     */
    fun logI(context: Context, msg: String?) {
        StsCacheUtil.getStsLogFlag(context)
    }

    /**
     * 警告信息的等级，当前不输出
     */
    fun logW(context: Context, msg: String?) {
        StsCacheUtil.getStsLogFlag(context)
    }
}
