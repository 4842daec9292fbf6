/*
 * Registers the encrypt properties, imports the parameter configuration and the request-body
 * advice, and supplies a default key resolver. The resolver maps the annotation's algorithm to the
 * matching global key, taking the private key for RSA and SM2. @ConditionalOnMissingBean lets any
 * other ISecretKeyResolver bean replace this default.
 */
package com.bellerex.encrypt.config;

import com.bellerex.encrypt.core.DecryptRequestBodyAdvice;
import com.bellerex.encrypt.core.ISecretKeyResolver;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@EnableConfigurationProperties(EncryptProperties.class)
@Import({ EncryptParamConfiguration.class, DecryptRequestBodyAdvice.class })
public class EncryptAutoConfiguration {

	/**
	 * 默认密钥获取，读取全局配置的密钥.
	 */
	@Bean
	@ConditionalOnMissingBean
	public ISecretKeyResolver secretKeyResolver(final EncryptProperties properties) {
		return decrypt -> {
			switch (decrypt.value()) {
			case AES:
				return properties.getAesKey();
			case DES:
				return properties.getDesKey();
			case RSA:
				return properties.getRsaPrivateKey();
			case SM2:
				return properties.getSm2OwnPrivateKey();
			case SM4:
				return properties.getSm4Key();
			default:
				return null;
			}
		};
	}

}
