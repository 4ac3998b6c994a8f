// Stand-in for the SDK maker's certificate server (test double, not the real service):
// its in-memory CA, certificates, wrapped keys, signatures and encryption.
package certserver

import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPrivateCrtKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.bouncycastle.asn1.ASN1Encoding
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1String
import org.bouncycastle.asn1.DERUTF8String
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.X500NameBuilder
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.CMSAlgorithm
import org.bouncycastle.cms.CMSEnvelopedData
import org.bouncycastle.cms.CMSEnvelopedDataGenerator
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder

/** DN attribute names used in certificates and in the cert-info JSON. */
private val DN_OIDS: Map<String, ASN1ObjectIdentifier> = linkedMapOf(
    "C" to BCStyle.C, "ST" to BCStyle.ST, "L" to BCStyle.L, "O" to BCStyle.O, "OU" to BCStyle.OU,
    "CN" to BCStyle.CN, "GIVENNAME" to BCStyle.GIVENNAME, "E" to BCStyle.E)

/**
 * Keeps one in-memory certificate authority. Construction makes an RSA-2048 key pair, a
 * self-signed CA certificate valid from a minute ago for about ten years, and a random AES-256
 * master key, and none of these outlive the instance. issue signs holder certificates with that CA
 * and marks each for either signing or encryption; certInfo turns such a certificate into the JSON
 * string of its fields. wrap seals a private key under the master key with uniqueId as GCM
 * associated data, so unwrapFor returns it only in the same instance, with the same uniqueId, and
 * when it matches the certificate's public key; any failure gives null. sign, verify, encrypt and
 * decrypt take p7 to choose between raw RSA and DER CMS structures. verify answers false on any
 * error, encrypt fails with 305 for p1 data over 245 bytes, and decrypt fails with 304 on any
 * failure.
 */
internal class Pki {
    /** Used as an object, never registered globally (the host may run other providers). */
    private val bc = BouncyCastleProvider()
    private val caKeys: KeyPair = newKeyPair()
    private val masterKey: SecretKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
    val caCert: X509Certificate

    init {
        val name = X500Name("CN=Stand-in Test Root CA,O=Certificate Server Stand-in,C=CN")
        val now = System.currentTimeMillis()
        val b = JcaX509v3CertificateBuilder(name, serial(), Date(now - 60_000), Date(now + 10L * 365 * 86_400_000),
            name, caKeys.public)
        val ext = JcaX509ExtensionUtils()
        b.addExtension(Extension.basicConstraints, true, BasicConstraints(true))
        b.addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.keyCertSign or KeyUsage.cRLSign))
        b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(caKeys.public))
        caCert = toCert(b.build(signer(caKeys.private)))
    }

    fun newKeyPair(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    /** Issues a holder certificate; [dn] pairs of (C, ST, L, O, OU, CN, GIVENNAME, E) → value, empty ones left out. */
    fun issue(dn: List<Pair<String, String>>, key: PublicKey, forSigning: Boolean, notBefore: Date, notAfter: Date): X509Certificate {
        val nb = X500NameBuilder(BCStyle.INSTANCE)
        for ((k, v) in dn) if (v.isNotEmpty()) nb.addRDN(DN_OIDS.getValue(k), DERUTF8String(v))
        val b = JcaX509v3CertificateBuilder(caCert, serial(), notBefore, notAfter, nb.build(), key)
        val ext = JcaX509ExtensionUtils()
        b.addExtension(Extension.basicConstraints, true, BasicConstraints(false))
        b.addExtension(Extension.keyUsage, true, KeyUsage(
            if (forSigning) KeyUsage.digitalSignature or KeyUsage.nonRepudiation
            else KeyUsage.keyEncipherment or KeyUsage.dataEncipherment))
        b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(key))
        b.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(caCert))
        return toCert(b.build(signer(caKeys.private)))
    }

    private fun serial() = BigInteger(63, rnd).add(BigInteger.ONE)
    private fun signer(k: PrivateKey) = JcaContentSignerBuilder("SHA256withRSA").setProvider(bc).build(k)
    private fun toCert(h: X509CertificateHolder) = JcaX509CertificateConverter().setProvider(bc).getCertificate(h)

    // ------------------------------------------------------------ wrapped private keys (§7)

    /** base64(iv(12) ‖ AES-256-GCM(master, PKCS#8 DER, aad = uniqueId)). */
    fun wrap(key: PrivateKey, uniqueId: String): String {
        val iv = ByteArray(12).also { rnd.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding", bc)
        c.init(Cipher.ENCRYPT_MODE, masterKey, GCMParameterSpec(128, iv))
        c.updateAAD(uniqueId.toByteArray(Charsets.UTF_8))
        val ct = c.doFinal(key.encoded)
        return b64(ByteBuffer.allocate(12 + ct.size).put(iv).put(ct).array())
    }

    /** The key inside [wrapped] if it unwraps and belongs to [cert]'s public key, else null. */
    fun unwrapFor(wrapped: String, uniqueId: String, cert: X509Certificate): PrivateKey? = try {
        val b = unb64(wrapped)!!
        val c = Cipher.getInstance("AES/GCM/NoPadding", bc)
        c.init(Cipher.DECRYPT_MODE, masterKey, GCMParameterSpec(128, b, 0, 12))
        c.updateAAD(uniqueId.toByteArray(Charsets.UTF_8))
        val der = c.doFinal(b, 12, b.size - 12)
        val k = KeyFactory.getInstance("RSA", bc).generatePrivate(PKCS8EncodedKeySpec(der)) as RSAPrivateCrtKey
        val pub = cert.publicKey as RSAPublicKey
        if (k.modulus == pub.modulus && k.publicExponent == pub.publicExponent) k else null
    } catch (e: Exception) { null }

    // ------------------------------------------------------------ signatures

    /** "p1": raw SHA256withRSA; "p7": DER CMS SignedData, detached, signer cert and signed attributes. */
    fun sign(data: ByteArray, key: PrivateKey, cert: X509Certificate, p7: Boolean): ByteArray {
        if (!p7) return Signature.getInstance("SHA256withRSA", bc).run { initSign(key); update(data); sign() }
        val gen = CMSSignedDataGenerator()
        val digests = JcaDigestCalculatorProviderBuilder().setProvider(bc).build()
        gen.addSignerInfoGenerator(JcaSignerInfoGeneratorBuilder(digests).build(signer(key), cert))
        gen.addCertificate(JcaX509CertificateHolder(cert))
        return gen.generate(CMSProcessableByteArray(data), false).toASN1Structure().getEncoded(ASN1Encoding.DER)
    }

    fun verify(data: ByteArray, sig: ByteArray, key: PublicKey, p7: Boolean): Boolean = try {
        if (!p7) Signature.getInstance("SHA256withRSA", bc).run { initVerify(key); update(data); verify(sig) }
        else {
            val signers = CMSSignedData(CMSProcessableByteArray(data), sig).signerInfos.signers
            val v = JcaSimpleSignerInfoVerifierBuilder().setProvider(bc).build(key)
            signers.isNotEmpty() && signers.all { it.verify(v) }
        }
    } catch (e: Exception) { false }

    // ------------------------------------------------------------ encryption

    /** "p1": RSA/ECB/PKCS1Padding (≤ 245 bytes, else 305); "p7": DER CMS EnvelopedData, AES-256-CBC. */
    fun encrypt(data: ByteArray, cert: X509Certificate, p7: Boolean): ByteArray {
        if (!p7) {
            if (data.size > 245) fail(305, "数据过长")
            return Cipher.getInstance("RSA/ECB/PKCS1Padding", bc).run { init(Cipher.ENCRYPT_MODE, cert.publicKey); doFinal(data) }
        }
        val gen = CMSEnvelopedDataGenerator()
        gen.addRecipientInfoGenerator(JceKeyTransRecipientInfoGenerator(cert).setProvider(bc))
        val enc = JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).setProvider(bc).build()
        return gen.generate(CMSProcessableByteArray(data), enc).toASN1Structure().getEncoded(ASN1Encoding.DER)
    }

    /** Decrypts with [key]; 304 when it does not. For p7 every recipient is tried (serials change on re-issue). */
    fun decrypt(data: ByteArray, key: PrivateKey, p7: Boolean): ByteArray = try {
        if (!p7) Cipher.getInstance("RSA/ECB/PKCS1Padding", bc).run { init(Cipher.DECRYPT_MODE, key); doFinal(data) }
        else {
            val recipient = JceKeyTransEnvelopedRecipient(key).setProvider(bc)
            CMSEnvelopedData(data).recipientInfos.recipients.firstNotNullOf {
                try { it.getContent(recipient) } catch (e: Exception) { null }
            }
        }
    } catch (e: Exception) { fail(304, "解密失败") }

    // ------------------------------------------------------------ cert info JSON (parseCert)

    /** The signCertInfo / encCertInfo string: everything read from the certificate, plus the ext values. */
    fun certInfo(cert: X509Certificate, ext: Map<String, String>): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val ku = cert.keyUsage
        val usage = listOf("digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment",
            "keyAgreement", "keyCertSign", "cRLSign").filterIndexed { i, _ -> ku != null && ku[i] }
        val holder = JcaX509CertificateHolder(cert)
        return json(linkedMapOf(
            "publicKey" to b64(cert.publicKey.encoded),
            "notBefore" to fmt.format(cert.notBefore),
            "notAfter" to fmt.format(cert.notAfter),
            "certAlgorithm" to cert.sigAlgName.uppercase().replace("WITHRSA", "withRSA"),
            "certSN" to cert.serialNumber.toString(16).uppercase(),
            "keyUsage" to usage.joinToString(","),
            "version" to "V${cert.version}",
            "subjectEXT" to linkedMapOf("certExt2" to (ext["cert_ext2"] ?: ""), "certExt3" to (ext["cert_ext3"] ?: ""),
                "certExt4" to (ext["cert_ext4"] ?: ""), "certExt9" to ""),
            "subjectDN" to dnMap(holder.subject, listOf("E", "ST", "GIVENNAME", "C", "L", "OU", "O", "CN")),
            "issuerDN" to dnMap(holder.issuer, listOf("ST", "C", "L", "OU", "O", "CN"))))
    }

    private fun dnMap(name: X500Name, keys: List<String>): Map<String, String> =
        keys.associateWith { k ->
            name.getRDNs(DN_OIDS.getValue(k)).joinToString(",") { r ->
                val v = r.first.value
                if (v is ASN1String) v.string else v.toString()
            }
        }
}
