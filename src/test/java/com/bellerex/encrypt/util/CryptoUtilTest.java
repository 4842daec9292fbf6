/*
 * Checks CryptoUtil.decryptData directly, without Spring, for all five algorithms and for keys
 * that must fail. Each case encrypts the same JSON text with Hutool and expects the exact UTF-8
 * bytes back.
 */
package com.bellerex.encrypt.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.SmUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;
import cn.hutool.crypto.asymmetric.SM2;

import com.bellerex.encrypt.bean.CryptoInfoBean;
import com.bellerex.encrypt.enums.EncryptType;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CryptoUtilTest {

	private static final String PLAIN = "{\"a\":1}";

	static void assertDecrypts(final EncryptType type, final String key, final String cipher) {
		byte[] plain = CryptoUtil.decryptData(cipher.getBytes(StandardCharsets.UTF_8),
				new CryptoInfoBean(type, key, new String[0]), null);
		assertArrayEquals(PLAIN.getBytes(StandardCharsets.UTF_8), plain);
	}

	@Test
	void decryptsEachAlgorithm() {
		assertDecrypts(EncryptType.AES, "aesKey1234567890", SecureUtil.aes("aesKey1234567890".getBytes()).encryptBase64(PLAIN));
		assertDecrypts(EncryptType.DES, "desKey12", SecureUtil.des("desKey12".getBytes()).encryptHex(PLAIN));
		assertDecrypts(EncryptType.SM4, "sm4Key1234567890", SmUtil.sm4("sm4Key1234567890".getBytes()).encryptBase64(PLAIN));
		// new RSA() generates a fresh key pair, so encrypting with its public key and passing the
		// Base64 private key exercises the private-key path. SM2 below works the same way.
		RSA rsa = new RSA();
		assertDecrypts(EncryptType.RSA, rsa.getPrivateKeyBase64(), rsa.encryptBase64(PLAIN, KeyType.PublicKey));
		SM2 sm2 = SmUtil.sm2();
		assertDecrypts(EncryptType.SM2, sm2.getPrivateKeyBase64(), sm2.encryptBase64(PLAIN, KeyType.PublicKey));
	}

	@Test
	void wrongKeyThrows() {
		String cipher = SecureUtil.aes("aesKey1234567890".getBytes()).encryptBase64(PLAIN);
		assertThrows(Exception.class, () -> assertDecrypts(EncryptType.AES, "otherKey12345678", cipher));
		// "short" is 5 bytes, which is not a valid AES key length of 16, 24 or 32.
		assertThrows(Exception.class, () -> assertDecrypts(EncryptType.AES, "short", cipher));
	}

}
