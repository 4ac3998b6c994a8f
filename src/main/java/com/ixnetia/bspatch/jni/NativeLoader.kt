/*
 * Loads the native library on first use and exposes bspatch.
 */
package com.ixnetia.bspatch.jni

object NativeLoader {
    init {
        System.loadLibrary("bapatch-native-lib")
    }
    external fun bspatch(old_file: String, new_file: String, patch_file: String): Int
}
