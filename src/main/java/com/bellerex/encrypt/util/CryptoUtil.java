/*
 * Resolves the decryption settings for a handler parameter and decrypts text with them.
 * getDecryptInfo builds the CryptoInfoBean that decryptData consumes, or returns null when there
 * is nothing to decrypt.
 */
package com.bellerex.encrypt.util;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.SmUtil;
import cn.hutool.crypto.asymmetric.KeyType;

import com.bellerex.encrypt.annotation.decrypt.Decrypt;
import com.bellerex.encrypt.bean.CryptoInfoBean;
import com.bellerex.encrypt.config.EncryptProperties;
import com.bellerex.encrypt.core.ISecretKeyResolver;

import java.nio.charset.StandardCharsets;

import org.springframework.core.MethodParameter;

/**
 * 解密工具.
 */
public class CryptoUtil {

	/**
	 * 读取参数或方法上的解密注解及密钥，没有注解或密钥时返回null.
	 */
	public static CryptoInfoBean getDecryptInfo(final MethodParameter parameter, final EncryptProperties properties,
			final ISecretKeyResolver secretKeyResolver) {
		// A parameter annotation takes precedence, and the method annotation applies only when the
		// parameter has none.
		Decrypt decrypt = parameter.getParameterAnnotation(Decrypt.class);
		if (decrypt == null) {
			decrypt = parameter.getMethodAnnotation(Decrypt.class);
		}
		if (decrypt == null) {
			return null;
		}
		String secretKey = decrypt.secretKey();
		// The annotation's own key wins, and the resolver is asked only when that key is blank,
		// whitespace included.
		if (StrUtil.isBlank(secretKey)) {
			secretKey = secretKeyResolver.getSecretKey(decrypt);
		}
		// A null or blank key from the resolver also means no decryption, which is reported as
		// null rather than as an error.
		if (StrUtil.isBlank(secretKey)) {
			return null;
		}
		return new CryptoInfoBean(decrypt.value(), secretKey, decrypt.params());
	}

	/**
	 * 解密Base64或Hex密文，密文或密钥不符时抛出异常.
	 */
	public static byte[] decryptData(final byte[] data, final CryptoInfoBean infoBean,
			final ISecretKeyResolver secretKeyResolver) {
		String text = new String(data, StandardCharsets.UTF_8);
		String secretKey = infoBean.getSecretKey();
		// Symmetric ciphers use the key's UTF-8 bytes as raw key material, so its length must suit
		// the algorithm, for example 16 bytes for AES and SM4 or 8 bytes for DES.
		byte[] keyBytes = secretKey.getBytes(StandardCharsets.UTF_8);
		switch (infoBean.getType()) {
		case AES:
			return SecureUtil.aes(keyBytes).decrypt(text);
		case DES:
			return SecureUtil.des(keyBytes).decrypt(text);
		case SM4:
			return SmUtil.sm4(keyBytes).decrypt(text);
		case RSA:
			// RSA and SM2 parse the key string as a private key, and no public key is given.
			return SecureUtil.rsa(secretKey, null).decrypt(text, KeyType.PrivateKey);
		case SM2:
			return SmUtil.sm2(secretKey, null).decrypt(text, KeyType.PrivateKey);
		default:
			throw new IllegalArgumentException("不支持的解密类型 " + infoBean.getType());
		}
	}

}
