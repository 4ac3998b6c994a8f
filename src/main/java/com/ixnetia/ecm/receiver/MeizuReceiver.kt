package com.ixnetia.ecm.receiver

import org.android.agoo.mezu.MeizuPushReceiver

/**
 * 魅族推送接收器
 **/
class MeizuReceiver : MeizuPushReceiver()
