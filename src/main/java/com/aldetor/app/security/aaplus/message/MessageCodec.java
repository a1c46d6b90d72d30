/*
 * Gathers the DER, key and signature steps the message classes share; write and read are inverses,
 * so write(a, b) read back with count 2 yields a and b.
 */
package com.aldetor.app.security.aaplus.message;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * AAPlus 메시지 공통 처리: OCTET STRING 들의 DER SEQUENCE, 서버 공개키, SHA1withRSA 서명 검증.
 */
class MessageCodec {

	/** count 개의 OCTET STRING 으로 된 SEQUENCE 를 읽는다. */
	static byte[][] read(byte[] der, int count) throws Exception {
		ASN1Sequence seq = ASN1Sequence.getInstance(der);
		// The count must match exactly; a three-item sequence read with count 2 throws.
		if (seq.size() != count)
			throw new Exception("item count " + seq.size() + ", expected " + count);
		byte[][] items = new byte[count][];
		for (int i = 0; i < count; i++)
			items[i] = ASN1OctetString.getInstance(seq.getObjectAt(i)).getOctets();
		return items;
	}

	static byte[] write(byte[]... items) throws Exception {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (byte[] item : items)
			v.add(new DEROctetString(item));
		return new DERSequence(v).getEncoded();
	}

	static String text(byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}

	static byte[] bytes(String text) {
		// Null becomes an empty array, so a missing request field still encodes as an empty OCTET
		// STRING.
		return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
	}

	static PublicKey publicKey(byte[] der) throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
	}

	static byte[] rsaEncrypt(PublicKey key, byte[] data) throws Exception {
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, key);
		return rsa.doFinal(data);
	}

	/**
	 * Any exception, such as one from an unreadable key, yields false, so callers see a bad key
	 * and a bad signature alike.
	 */
	static boolean verify(byte[] data, byte[] signature, byte[] publicKey) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey(publicKey));
			sig.update(data);
			return sig.verify(signature);
		} catch (Exception e) {
			return false;
		}
	}
}
