/*
 * Binds Kotlin declarations to functions in the native library sts-native-lib; the three file
 * operations each take a JniModel and a pass string and return a JniModel.
 */
package com.ixnetia.sts.jni

object NativeLoader {
    /**
     * Runs on first access to the object, so the library is loaded before any external function
     * executes.
     */
    init {
        System.loadLibrary("sts-native-lib")
    }

    external fun readFile(jniModel: JniModel, pass: String): JniModel

    external fun writeFile(jniModel: JniModel, pass: String, message: String): JniModel

    external fun queryFile(jniModel: JniModel, pass: String): JniModel

    external fun getDeviceIdentification(pass: String, publicKey: String): String

    external fun encodeKeyValue(keyValue: Int) : Int

    external fun test() : String
}
