// Stand-in for the Umeng push SDK (the served artifact lacks what the app calls).
package com.umeng.message

interface IUmengRegisterCallback {
    fun onSuccess(deviceToken: String)
    fun onFailure(s: String, s1: String)
}
