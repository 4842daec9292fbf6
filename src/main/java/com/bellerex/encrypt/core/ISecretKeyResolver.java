/*
 * Supplies a key for a @Decrypt annotation whose own secretKey is blank.
 */
package com.bellerex.encrypt.core;

import com.bellerex.encrypt.annotation.decrypt.Decrypt;

/**
 * 密钥获取，注解未指定密钥时使用.
 */
public interface ISecretKeyResolver {

	String getSecretKey(Decrypt decrypt);

}
