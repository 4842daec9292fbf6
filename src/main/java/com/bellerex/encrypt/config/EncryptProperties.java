/*
 * Holds the settings bound under the security.api.encrypt prefix: an on/off switch, the JSON field
 * names that carry encrypted request and response data, and global keys for each algorithm. In the
 * shown request path, enable gates the ConditionalOnProperty beans, and bodyJsonKey tells
 * DecryptRequestBodyAdvice which top-level field to decrypt.
 */
package com.bellerex.encrypt.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Spring Boot binds through the setters, e.g. security.api.encrypt.body-json-key=payload calls
 * setBodyJsonKey("payload").
 */
@ConfigurationProperties(EncryptProperties.PREFIX)
public class EncryptProperties {

	/**
	 * Shared with the ConditionalOnProperty checks, which read security.api.encrypt.enable from
	 * the environment, not from this bean.
	 */
	public static final String PREFIX = "security.api.encrypt";

	/**
	 * 是否开启解密控制.
	 */
	private boolean enable = true;

	/**
	 * 请求json的key，解密后将内容放入request的body中，供控制器读取.
	 */
	private String bodyJsonKey = "data";

	/**
	 * 接口返回json的key，加密后将内容放入response的body中.
	 */
	private String respDataKey = "data";

	/**
	 * AES加密全局密钥.
	 */
	private String aesKey;

	/**
	 * DES加密的全局配置密钥.
	 */
	private String desKey;

	/**
	 * RSA加密的全局配置私钥.
	 */
	private String rsaPrivateKey;

	/**
	 * SM4加密的全局配置密钥.
	 */
	private String sm4Key;

	/**
	 * SM2加密使用的私钥.
	 */
	private String sm2OwnPrivateKey;

	/**
	 * SM2加密使用的公钥.
	 */
	private String sm2OtherPublicKey;

	public boolean isEnable() {
		return this.enable;
	}

	public String getBodyJsonKey() {
		return this.bodyJsonKey;
	}

	public String getRespDataKey() {
		return this.respDataKey;
	}

	public String getAesKey() {
		return this.aesKey;
	}

	public String getDesKey() {
		return this.desKey;
	}

	public String getRsaPrivateKey() {
		return this.rsaPrivateKey;
	}

	public String getSm4Key() {
		return this.sm4Key;
	}

	public String getSm2OwnPrivateKey() {
		return this.sm2OwnPrivateKey;
	}

	public String getSm2OtherPublicKey() {
		return this.sm2OtherPublicKey;
	}

	public void setEnable(final boolean enable) {
		this.enable = enable;
	}

	/**
	 * An empty value makes the body advice decrypt the raw body; otherwise it reads "$." plus the
	 * key, e.g. "data" reads "$.data", and that field's plaintext becomes the whole new body.
	 */
	public void setBodyJsonKey(final String bodyJsonKey) {
		this.bodyJsonKey = bodyJsonKey;
	}

	public void setRespDataKey(final String respDataKey) {
		this.respDataKey = respDataKey;
	}

	public void setAesKey(final String aesKey) {
		this.aesKey = aesKey;
	}

	public void setDesKey(final String desKey) {
		this.desKey = desKey;
	}

	public void setRsaPrivateKey(final String rsaPrivateKey) {
		this.rsaPrivateKey = rsaPrivateKey;
	}

	public void setSm4Key(final String sm4Key) {
		this.sm4Key = sm4Key;
	}

	public void setSm2OwnPrivateKey(final String sm2OwnPrivateKey) {
		this.sm2OwnPrivateKey = sm2OwnPrivateKey;
	}

	public void setSm2OtherPublicKey(final String sm2OtherPublicKey) {
		this.sm2OtherPublicKey = sm2OtherPublicKey;
	}

}
