/*
 * Base class for tests that need a live certificate server. Each instance starts a new CertServer
 * and points STShield's URL, keys and user id at it before any test body runs, then stops the
 * server after each test. Helpers build sample user, company and StsVHInfo records, apply for a
 * personal certificate and parse Base64 certificates.
 */
package com.ixnetia.sts

import android.util.Base64
import certserver.CertServer
import com.ixnetia.Device
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.StsCompanyInfo
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.models.StsVHInfo
import org.junit.After
import org.junit.Assert.assertEquals
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/** The app's launcher as the SDK's host, pointed at a fresh certificate server stand-in. */
abstract class ServerTestBase {
    /**
     * JUnit 4 creates a new instance for each test, so every test gets its own server and URL.
     */
    protected val server = CertServer().start()
    protected val host = Device.host()

    init {
        // Runs in the constructor after server and host are initialised, because it reads
        // server.url.
        STShield.init(host, server.url, "demo-app", "s3cr3t").initUseId(host, "user-1")
    }

    @After
    fun stopServer() = server.stop()

    protected fun user() = StsUserInfo().apply {
        userName = "张三"; cardType = "00"; cardNum = "11010519491231002X"; phoneNum = "13800000000"
    }

    protected fun company() = StsCompanyInfo().apply {
        companyName = "测试科技有限公司"; companyNo = "91350100M000100Y43"; userName = "李四"
        cardNum = "11010519491231002X"; phoneNum = "13900000000"
    }

    protected fun vh() = StsVHInfo().apply { userName = "王五"; certO = "测试单位" }

    /** Applies for a personal certificate the direct way and checks it was issued. */
    protected fun applyPersonal(): ApplyCertResult {
        // The result code must be 1, with resultMsg shown if it is not, before the certificate is
        // handed back to the caller.
        val result: ApplyCertResult = Device.await { STShield.applyPersonalCert(host, user(), it) }
        assertEquals(result.resultMsg, 1, result.resultCode)
        return result
    }

    /**
     * Base64.DEFAULT also accepts input with line breaks; the cast holds because the X.509 factory
     * produces X509Certificate.
     */
    protected fun cert(base64: String) = CertificateFactory.getInstance("X.509")
        .generateCertificate(ByteArrayInputStream(Base64.decode(base64, Base64.DEFAULT))) as X509Certificate
}
