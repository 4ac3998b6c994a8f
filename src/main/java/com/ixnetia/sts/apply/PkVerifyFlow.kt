/*
 * Adds a PK step to VerifyFlow. When the cached dialog-hint flag is set, startPkFlow skips the
 * cache check and reports time "-1" with attach false. Otherwise StsPKCacheUtil checks the cache
 * with the kit value and forwards its time and attach flag. Subclasses turn either result into a
 * request in onPkTime.
 */
package com.ixnetia.sts.apply

import android.app.Activity
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsPKCacheUtil

/**
 * 带PK模式的请求验证流程
 */
abstract class PkVerifyFlow : VerifyFlow() {

    abstract fun onPkTime(activity: Activity, time: String, isAttach: Boolean)

    fun startPkFlow(activity: Activity, kit: String) {
        if (StsCacheUtil.getPKCacheDialogHintFlag(activity)) {
            onPkTime(activity, "-1", false)
        } else {
            // PK缓存校验，回调token时间
            StsPKCacheUtil.init(
                context = activity,
                time = kit,
                callback = { time, isAttach ->
                    onPkTime(activity, time, isAttach)
                }
            )
        }
    }

}
