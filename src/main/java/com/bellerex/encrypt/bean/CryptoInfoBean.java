/*
 * Carries one decryption's settings from a Decrypt annotation into CryptoUtil.decryptData: the
 * algorithm type, the chosen secret key and the annotation's params, all set only in the
 * constructor.
 */
package com.bellerex.encrypt.bean;

import com.bellerex.encrypt.enums.EncryptType;

public class CryptoInfoBean {

	private final EncryptType type;

	private final String secretKey;

	/**
	 * The request-body advice reads each entry as a path under the JSON root; an empty array means
	 * the body is decrypted as a whole.
	 */
	private final String[] params;

	public EncryptType getType() {
		return this.type;
	}

	public String getSecretKey() {
		return this.secretKey;
	}

	public String[] getParams() {
		return this.params;
	}

	public CryptoInfoBean(final EncryptType type, final String secretKey, final String[] params) {
		this.type = type;
		this.secretKey = secretKey;
		this.params = params;
	}
}
