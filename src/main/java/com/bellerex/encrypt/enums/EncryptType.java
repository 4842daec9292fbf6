/*
 * Lists the five algorithms a @Decrypt annotation can name.
 */
package com.bellerex.encrypt.enums;

/**
 * 加密算法.
 */
public enum EncryptType {

	AES, DES, RSA, SM2, SM4

}
