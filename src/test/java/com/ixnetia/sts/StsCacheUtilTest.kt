/*
 * Round-trips certificate fields through StsCacheUtil on the Robolectric host. The certificate
 * counts as present only once its info JSON is also set, and that info parses into nested
 * subjectDN fields. Info that does not parse reads back as null, and clearCache empties the stored
 * certificate.
 */
package com.ixnetia.sts

import android.content.Context
import com.ixnetia.Device
import com.ixnetia.sts.util.StsCacheUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StsCacheUtilTest {
    private val context: Context = Device.host()

    @Test
    fun certificateFilesRoundTripThroughTheNativeLibrary() {
        StsCacheUtil.setUseId(context, "user-1")
        StsCacheUtil.setUniqueId(context, "u-1")
        StsCacheUtil.setSignCert(context, "证书-MIIB")
        StsCacheUtil.setSignPrivateKey(context, "key")
        // The cert, key and ids alone are not enough for isCertExist to return true.
        assertFalse(StsCacheUtil.isCertExist(context))
        StsCacheUtil.setSignCertInfo(context, """{"notAfter":"2030-01-01 00:00:00","subjectDN":{"CN":"张三","ST":"13800000000"}}""")
        assertTrue(StsCacheUtil.isCertExist(context))
        assertEquals("证书-MIIB", StsCacheUtil.getSignCert(context))
        val info = StsCacheUtil.getSignCertInfo(context)!!
        assertEquals("张三", info.subjectDN.CN)
        assertEquals("13800000000", info.subjectDN.ST)
        assertEquals("2030-01-01 00:00:00", info.notAfter)

        // A subjectDN that is not a JSON object makes getSignCertInfo return null instead of
        // throwing.
        StsCacheUtil.setSignCertInfo(context, """{"subjectDN":"not an object"}""")
        assertNull(StsCacheUtil.getSignCertInfo(context))

        StsCacheUtil.clearCache(context)
        assertFalse(StsCacheUtil.isCertExist(context))
        assertEquals("", StsCacheUtil.getSignCert(context))
    }
}
