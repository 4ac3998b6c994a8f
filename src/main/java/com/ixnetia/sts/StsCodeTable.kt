/*
 * Holds the SDK's result codes as integer constants, each paired with a Chinese message constant
 * that shares its name suffix, so rtnCode_x goes with rtnMsg_x. Codes are grouped by their
 * hundreds: 101xx general, 102xx network and service, 103xx user actions, 105xx certificates and
 * everything after. Every member is a const val, so the values are inlined into callers at compile
 * time, and changing a number means recompiling the code that uses it.
 */
package com.ixnetia.sts

// 状态码
object StsCodeTable {
    /**
     * Success is the only code outside the five-digit range, and failure starts at 10102, so
     * comparing against rtnCode_success separates success from every other result.
     */
    const val rtnCode_success = 1                              // 成功
    const val rtnMsg_success = "成功"
    const val rtnCode_failure = 10102                          // 失败
    const val rtnMsg_failure = "失败"

    // 网络或服务器异常
    const val rtnCode_service = 10201                          // 服务异常
    const val rtnMsg_service = "服务异常"
    const val rtnCode_network = 10202                          // 网络异常
    const val rtnMsg_network = "网络异常"
    const val rtnCode_error = 10203                            // 服务返回参数为空
    const val rtnMsg_error = "服务返回参数为空"
    const val rtnCode_service_data_empty = 10204               // 服务返回数据为空
    const val rtnMsg_service_data_empty = "服务返回数据为空"

    // 用户操作
    const val rtnCode_vertical_screen_only = 10301             // 键盘只支持竖屏，失败
    const val rtnMsg_vertical_screen_only = "失败，键盘只支持竖屏"
    const val rtnCode_pin_error = 10302                        // PIN错误，失败
    const val rtnMsg_pin_error = "失败，PIN错误"
    const val rtnCode_user_canceled = 10303                    // 用户点击取消
    const val rtnMsg_user_canceled = "失败，用户点击取消"
    const val rtnCode_repeated = 10304                         // 状态未更改，传入标识与之前重复
    const val rtnMsg_repeated = "状态未更改，传入标识与之前重复"
    const val rtnCode_fingerprint_init_failed = 10305          // 指纹异常
    const val rtnMsg_fingerprint_init_failed = "指纹异常"
    const val rtnCode_canceled = 10306                          // 用户取消
    const val rtnMsg_canceled = "用户取消"
    const val rtnCode_not_set_pin = 10307                       // 未设置PIN码
    const val rtnMsg_not_set_pin = "未设置PIN码"

    //证书,电子签名
    const val rtnCode_no_data = 10501                          // 参数不全或为空
    const val rtnMsg_no_data = "参数不全或为空"
    const val rtnCode_cert_not_exist = 10502                   // 证书不存在或已损坏
    const val rtnMsg_cert_not_exist = "证书不存在或已损坏"
    const val rtnCode_cert_exist = 10503                       // 证书已存在
    const val rtnMsg_cert_exist = "证书已存在"
    const val rtnCode_user_info_incomplete = 10504             // 用户信息不全
    const val rtnMsg_user_info_incomplete = "用户信息不全"
    const val rtnCode_sign_img_error = 10505                   // 签名图片生成失败
    const val rtnMsg_sign_img_error = "签名图片生成失败"
    const val rtnCode_reviewing = 10506                        // 请完成PIN码的重置
    const val rtnMsg_reviewing = "请完成PIN码的重置"
    const val rtnCode_parameter_error = 10507                   // 参数错误
    /**
     * Callers receive this string as the message, and its wording differs from the trailing
     * comment on the code above.
     */
    const val rtnMsg_parameter_error = "参数有误"

    // 其它
    const val rtnCode_url_not_init = 10508                     // 服务地址未初始化，失败
    const val rtnMsg_url_not_init = "未初始化服务地址"
    const val rtnCode_url_error = 10509                        // 服务地址格式不对，失败
    const val rtnMsg_url_error = "服务器地址格式有误"
    const val rtnCode_sdk_data_error = 10510                   // SDK内部数据传输错误
    const val rtnMsg_sdk_data_error = "SDK内部数据传输错误"
    const val rtnCode_face_not_init_error = 10511              // 未初始化人脸识别参数
    const val rtnMsg_face_not_init_error = "未初始化人脸识别参数"
    const val rtnCode_qr_code_error = 10512                    // 二维码错误
    const val rtnMsg_qr_code_error = "二维码错误"
    const val rtnCode_pn_is_empty = 10513                      // 项目编号为空
    const val rtnMsg_pn_is_empty = "项目编号为空"
    const val rtnCode_user_refused = 10514                     // 用户拒绝
    const val rtnMsg_user_refused = "用户拒绝"
    const val rtnCode_pin_num_error = 10515                    // PIN码格式错误
    const val rtnMsg_pin_num_error = "PIN码格式错误"
    const val rtnCode_pin_old_mismatch = 10516                 // 旧PIN码不匹配
    const val rtnMsg_pin_old_mismatch = "旧PIN码不匹配"
    const val rtnCode_useid_is_empty = 10517                   // 用户唯一标识为空
    const val rtnMsg_useid_is_empty = "用户唯一标识为空"
    const val rtnCode_key_is_empty = 10518                     // 授权码为空
    const val rtnMsg_key_is_empty = "授权码为空"
}
