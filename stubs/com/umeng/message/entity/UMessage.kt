// Stand-in for the Umeng push SDK (the served artifact lacks what the app calls): a push message.
package com.umeng.message.entity

class UMessage(var custom: String? = null)
