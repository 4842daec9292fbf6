/*
 * Rewires Spring MVC's argument resolver chain once at startup so that parameters marked with
 * Decrypt are decrypted from request parameters. afterPropertiesSet copies the handler adapter's
 * resolver list and installs the copy. Ahead of each request-param resolver it inserts the
 * request-body processor and then a DecryptParamResolver. Spring uses the first resolver whose
 * supportsParameter accepts a parameter, so this order decides which resolver wins. The class is
 * active only when security.api.encrypt.enable is true or unset.
 */
package com.bellerex.encrypt.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bellerex.encrypt.core.DecryptParamResolver;
import com.bellerex.encrypt.core.ISecretKeyResolver;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.method.annotation.RequestParamMethodArgumentResolver;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.RequestResponseBodyMethodProcessor;

@Configuration
@ConditionalOnProperty(value = EncryptProperties.PREFIX + ".enable", havingValue = "true", matchIfMissing = true)
public class EncryptParamConfiguration implements InitializingBean {

	/**
	 * Field-injected, so it is already set when afterPropertiesSet runs.
	 */
	@Autowired
	private RequestMappingHandlerAdapter requestMappingHandlerAdapter;

	private final EncryptProperties apiEncryptProperties;

	private final ObjectMapper objectMapper;

	private final ISecretKeyResolver secretKeyResolver;

	@Override
	public void afterPropertiesSet() throws Exception {
		List<HandlerMethodArgumentResolver> argumentResolvers = requestMappingHandlerAdapter.getArgumentResolvers();
		List<HandlerMethodArgumentResolver> customArgumentResolvers = new ArrayList<>();
		// Ends up holding the last RequestResponseBodyMethodProcessor in the list, or null if the
		// list has none.
		HandlerMethodArgumentResolver requestResponseBodyMethodProcessor = null;
		for (HandlerMethodArgumentResolver argumentResolver : argumentResolvers) {
			if (argumentResolver instanceof RequestResponseBodyMethodProcessor) {
				requestResponseBodyMethodProcessor = argumentResolver;
			}
		}
		for (HandlerMethodArgumentResolver argumentResolver : argumentResolvers) {
			if (argumentResolver instanceof RequestParamMethodArgumentResolver) {
				// With the body processor placed first, a Decrypt parameter that is also a request
				// body is still read by it, and so by the body advice, instead of being claimed by
				// DecryptParamResolver.
				customArgumentResolvers.add(requestResponseBodyMethodProcessor);
				// The decrypting resolver must sit before the stock request-param resolver, which
				// would otherwise bind the raw ciphertext.
				customArgumentResolvers.add(new DecryptParamResolver(argumentResolver, secretKeyResolver, objectMapper,
						apiEncryptProperties));
			}
			customArgumentResolvers.add(argumentResolver);
		}
		// Replaces the adapter's resolvers wholesale; the body processor now appears both at its
		// original slot and in front of each request-param resolver.
		requestMappingHandlerAdapter.setArgumentResolvers(customArgumentResolvers);
	}

	public EncryptParamConfiguration(final EncryptProperties apiEncryptProperties, final ObjectMapper objectMapper,
			final ISecretKeyResolver secretKeyResolver) {
		this.apiEncryptProperties = apiEncryptProperties;
		this.objectMapper = objectMapper;
		this.secretKeyResolver = secretKeyResolver;
	}
}
