package com.bellerex.encrypt.annotation.decrypt;

import com.bellerex.encrypt.enums.EncryptType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注需要解密的接口方法或参数.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.PARAMETER })
public @interface Decrypt {

	/**
	 * 解密算法.
	 */
	EncryptType value();

	/**
	 * 密钥，为空时由ISecretKeyResolver提供.
	 */
	String secretKey() default "";

	/**
	 * 需要解密的请求体字段，JsonPath结构，为空时解密整个请求体.
	 */
	String[] params() default {};

}
