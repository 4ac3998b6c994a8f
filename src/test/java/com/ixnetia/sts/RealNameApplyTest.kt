/*
 * Tests applying for certificates when the server requires identity checks: a person on the bank
 * card or face screen, a company on the company form. server.config() sets the check before the
 * STShield apply call starts it. The test then fills the SDK's form, requests an SMS code, reads
 * back the code the server generated with lastSmsCode, and confirms. The apply callback fills the
 * shared result, and assertIssuedTo compares it with the server record found by the cached unique
 * id.
 */
package com.ixnetia.sts

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import android.view.View
import android.widget.EditText
import cn.unitid.liveness.FaceStatusEnum
import com.ixnetia.Device
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.view.CompanyAuthActivity
import com.ixnetia.sts.view.PersonalBankActivity
import com.ixnetia.sts.view.PersonalFaceActivity
import com.ixnetia.sts.view.PersonalFaceResultActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

/** Applying with the server's identity checks: bank card or face for a person, company and bank card for a company. */
@RunWith(RobolectricTestRunner::class)
class RealNameApplyTest : ServerTestBase() {
    private val phone = "13800000000"
    private val bankCard = "6222021234567890128" // Luhn-valid
    private var result: ApplyCertResult? = null

    private fun fill(a: Activity, id: Int, value: String) = a.findViewById<EditText>(id).setText(value)
    private fun tap(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    /** A person whose name and ID the user types on the SDK's screen. */
    private fun blankUser() = user().apply { userName = ""; cardNum = "" }

    private fun <T : Activity> screen(type: Class<T>): T {
        // Waits until an activity of that type exists, then takes it with Device.top.
        Device.drive { Device.activities.any { type.isInstance(it) } }
        return Device.top(type)
    }

    /** Taps "get code" and waits for the server's answer; the code the server generated for [type]. */
    private fun requestCode(a: Activity, phone: String, type: String): String {
        tap(a, R.id.tv_valid_code)
        // Waiting for the toast ensures the server has generated the code before lastSmsCode reads
        // it.
        Device.drive { ShadowToast.getTextOfLatestToast() == "验证码已发送" }
        return server.lastSmsCode(phone, type)!!
    }

    /** A 200x200 JPEG as the liveness SDK hands it over. */
    private fun photo(): String {
        val out = ByteArrayOutputStream()
        // A gray bitmap compressed at quality 90, encoded as NO_WRAP Base64.
        Bitmap.createBitmap(200, 200, Bitmap.Config.RGB_565).apply { eraseColor(Color.GRAY) }
            .compress(Bitmap.CompressFormat.JPEG, 90, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    private fun assertIssuedTo(category: String, field: String, value: String) {
        assertEquals(result!!.resultMsg, 1, result!!.resultCode)
        assertTrue(STShield.isLocalCertExist(host))
        val holder = server.cert(StsCacheUtil.getUniqueId(host))!!
        assertEquals(category, holder.category)
        assertEquals(value, holder.fields[field])
        // Matching serial numbers tie the certificate returned to the app to the one the server
        // stored.
        assertEquals(holder.signCert.serialNumber, cert(result!!.signCert).serialNumber)
    }

    @Test
    fun bankCheckIssuesPersonalCert() {
        // With these arguments the bank card screen opens; ("4", "2") in the next test opens the
        // face screen instead.
        server.config().realName("4", "1")
        STShield.applyPersonalCert(host, blankUser()) { result = it }
        val bank = screen(PersonalBankActivity::class.java)
        fill(bank, R.id.et_id_card_name, "张三")
        fill(bank, R.id.et_id_card_num, "11010519491231002X")
        fill(bank, R.id.et_bank_card, bankCard)
        fill(bank, R.id.et_phone_num, phone)
        // The bank form's code is stored under type "1".
        fill(bank, R.id.et_valid_code, requestCode(bank, phone, "1"))
        tap(bank, R.id.tv_confirm)
        Device.drive { result != null }
        assertIssuedTo("USER", "card_num", "11010519491231002X")
        assertEquals("张三", STShield.getLocalCert(host, STShield.CERT_TYPE_SIGNCERT).stsCertInfo!!.subjectDN.CN)
    }

    @Test
    fun faceCheckIssuesPersonalCert() {
        server.config().realName("4", "2")
        STShield.initFace(host, "face-licence", "face.license")
        // onLaunch fills the ID form, then completes liveness with OK and a best image when the
        // result screen launches.
        result = Device.await(onLaunch = { a ->
            if (a is PersonalFaceActivity) {
                fill(a, R.id.et_id_card_name, "张三")
                fill(a, R.id.et_id_card_num, "11010519491231002X")
                tap(a, R.id.tv_confirm)
            }
            if (a is PersonalFaceResultActivity) a.onLivenessCompletion(FaceStatusEnum.OK, "ok", hashMapOf("bestImage0" to photo()))
        }) { STShield.applyPersonalCert(host, blankUser(), it) }
        // The face path is checked by user_name, the bank path by card_num.
        assertIssuedTo("USER", "user_name", "张三")
    }

    @Test
    fun emptyFieldsAreRefusedBeforeAnyRequest() {
        server.config().realName("4", "1")
        STShield.applyPersonalCert(host, blankUser()) { result = it }
        val bank = screen(PersonalBankActivity::class.java)
        // Each tap stops at the first missing field with a toast: the name before requesting a
        // code, then the bank card, then the six-digit code.
        tap(bank, R.id.tv_valid_code)
        assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast())
        fill(bank, R.id.et_id_card_name, "张三")
        fill(bank, R.id.et_id_card_num, "11010519491231002X")
        tap(bank, R.id.tv_confirm)
        assertEquals("请输入银行卡号", ShadowToast.getTextOfLatestToast())
        fill(bank, R.id.et_bank_card, bankCard)
        fill(bank, R.id.et_phone_num, phone)
        tap(bank, R.id.tv_confirm)
        assertEquals("请输入6位验证码", ShadowToast.getTextOfLatestToast())
        // A drive that ends at once, so the checks below would catch a request that had been
        // queued.
        Device.drive { true }
        assertNull(server.lastSmsCode(phone, "1"))
        assertNull(result)
        assertFalse(bank.isFinishing)
    }

    /** Company name, USCC, legal person and ID come filled from the app's info; the user adds the bank card and phone. */
    private fun companyForm(): Pair<CompanyAuthActivity, String> {
        // With this value the company form opens instead of issuing directly.
        server.config().aeci = "4"
        val info = company()
        STShield.applyCompanyCert(host, info) { result = it }
        val form = screen(CompanyAuthActivity::class.java)
        // The company number comes prefilled from company().
        assertEquals(info.companyNo, form.findViewById<EditText>(R.id.et_company_num).text.toString())
        fill(form, R.id.et_bank_card, bankCard)
        fill(form, R.id.et_phone_num, info.phoneNum)
        // The company form's code is stored under type "2".
        return form to requestCode(form, info.phoneNum, "2")
    }

    @Test
    fun companyCheckIssuesCompanyCert() {
        val (form, code) = companyForm()
        fill(form, R.id.et_valid_code, code)
        tap(form, R.id.tv_confirm)
        Device.drive { result != null }
        assertIssuedTo("ENT", "ent_register_no", "91350100M000100Y43")
        // legal_person is taken from the prefilled form.
        assertEquals("李四", server.cert(StsCacheUtil.getUniqueId(host))!!.fields["legal_person"])
    }

    @Test
    fun wrongCompanySmsCodeIsShownAndIssuesNothing() {
        val (form, code) = companyForm()
        // Picks a code that differs from the real one whatever that is.
        fill(form, R.id.et_valid_code, if (code == "000000") "111111" else "000000")
        tap(form, R.id.tv_confirm)
        Device.drive { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertNull(result)
        assertFalse(form.isFinishing)
        // A refused code leaves the form open and caches no certificate.
        assertFalse(STShield.isLocalCertExist(host))
    }
}
