/*
 * Keeps at most one non-cancelable loading dialog, dimmed and centered, tied to an owner activity.
 * showDialog first closes any earlier dialog. Both methods skip show or dismiss when the owner
 * activity is finishing.
 */
package com.ixnetia.sts.util

import android.app.Activity
import android.app.Dialog
import android.view.Gravity

import com.ixnetia.sts.R

/**
 * 类描述：加载dialog
 */
internal object StsLoadingDialogUtil {
    private var dialog: Dialog? = null

    /**
     * @method 关闭当前dialog
     */
    fun dismissDialog() {
        dialog?.let {
            if (it.ownerActivity != null && !it.ownerActivity.isFinishing && it.isShowing) {
                it.dismiss()
            }
        }
        // The reference is dropped even when dismiss was skipped, so a later call never touches
        // the old dialog.
        dialog = null
    }

    /**
     * @method 显示当前dialog
     * @param activity : 上下文
     */
    fun showDialog(activity: Activity) {
        dismissDialog()
        dialog = Dialog(activity, R.style.sts_style_loading_dialog)
        dialog?.let {
            it.setContentView(R.layout.sts_layout_loadingdialog)
            it.setOwnerActivity(activity)
            it.setCanceledOnTouchOutside(false)
            it.setCancelable(false)
            //设置窗口属性
            val attributeParams = it.window?.attributes
            attributeParams?.dimAmount = 0.2f
            attributeParams?.gravity = Gravity.CENTER
            if (it.ownerActivity != null && !it.ownerActivity.isFinishing) {
                it.show()
            }
        }
    }

}
