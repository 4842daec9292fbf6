/*
 * Resolves controller parameters carrying Decrypt: it takes the request parameter of the same
 * name, decrypts it and converts the plaintext to the parameter's type. EncryptParamConfiguration
 * places it ahead of Spring's request-param resolver, so supportsParameter decides when it takes
 * over. resolveArgument takes the key from the annotation or from the ISecretKeyResolver, hands
 * the bytes to CryptoUtil.decryptData and lets the data binder convert the result.
 */
package com.bellerex.encrypt.core;

import cn.hutool.core.util.StrUtil;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bellerex.encrypt.annotation.decrypt.Decrypt;
import com.bellerex.encrypt.bean.CryptoInfoBean;
import com.bellerex.encrypt.config.EncryptProperties;
import com.bellerex.encrypt.util.CryptoUtil;

import java.lang.reflect.Parameter;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * 参数解密，满足基本参数接收
 */
public class DecryptParamResolver implements HandlerMethodArgumentResolver {

	// logger
	private static final Logger log = LoggerFactory.getLogger(DecryptParamResolver.class);

	/**
	 * 默认参数处理
	 */
	private HandlerMethodArgumentResolver handlerMethodArgumentResolver;
	private final EncryptProperties properties;
	private final ObjectMapper objectMapper;
	private final ISecretKeyResolver secretKeyResolver;

	public DecryptParamResolver(HandlerMethodArgumentResolver handlerMethodArgumentResolver,
			ISecretKeyResolver secretKeyResolver, ObjectMapper objectMapper, EncryptProperties properties) {
		this.handlerMethodArgumentResolver = handlerMethodArgumentResolver;
		this.secretKeyResolver = secretKeyResolver;
		this.properties = properties;
		this.objectMapper = objectMapper;
	}

	@Override
	public boolean supportsParameter(MethodParameter parameter) {
		// 检查注解
		boolean hasParamAndDecrypt = parameter.hasParameterAnnotation(Decrypt.class);
		// Unlike hasParameterAnnotation, this also matches annotations that are themselves
		// meta-annotated with Decrypt.
		boolean hasDecrypt = AnnotatedElementUtils.hasAnnotation(parameter.getParameter(), Decrypt.class);
		return hasParamAndDecrypt || hasDecrypt;
	}

	@Override
	public Object resolveArgument(MethodParameter methodParameter,
			ModelAndViewContainer mavContainer,
			NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
		Parameter parameter = methodParameter.getParameter();
		// Uses the reflected parameter name, which is the source name only when the code is
		// compiled with -parameters; otherwise it is a synthetic name such as arg0.
		String text = webRequest.getParameter(parameter.getName());
		// A missing or empty parameter yields null rather than an error, so the controller
		// receives null.
		if (StringUtils.isEmpty(text)) {
			log.debug("请求参数 {} 为空，跳过不做处理", parameter.getName());
			return null;
		}
		try {
			Decrypt apiDecrypt = AnnotatedElementUtils.getMergedAnnotation(parameter, Decrypt.class);
			if (apiDecrypt == null) {
				log.debug("加密注解读取异常，请检查注解配置");
				return null;
			}
			/**
			 * 密钥获取
			 */
			String secretKey = apiDecrypt.secretKey();
			// An explicit key in the annotation wins; a blank one falls back to the resolver,
			// which is given the whole annotation.
			if (StrUtil.isBlank(secretKey)) {
				secretKey = secretKeyResolver.getSecretKey(apiDecrypt);
			}
			/**
			 * 视图对象构建
			 */
			CryptoInfoBean infoBean = new CryptoInfoBean(apiDecrypt.value(), secretKey, apiDecrypt.params());
			byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
			byte[] decryptData;
			try {
				decryptData = CryptoUtil.decryptData(textBytes, infoBean, this.secretKeyResolver);
			} catch (Exception e) {
				log.debug("参数 {} 解密异常", parameter.getName());
				// Any decryption failure becomes a ServletRequestBindingException that names only
				// the parameter; the original exception is not attached.
				throw new ServletRequestBindingException("参数 " + parameter.getName() + " 解密异常");
			}
			// The plaintext goes through the binder's type conversion, e.g. a decrypted "42"
			// becomes Integer 42 for an Integer parameter; the binder has no target object, only
			// the parameter name.
			return binderFactory.createBinder(webRequest, null, parameter.getName()).convertIfNecessary(
					new String(decryptData, StandardCharsets.UTF_8), methodParameter.getParameterType(), methodParameter);
		} catch (ServletRequestBindingException e) {
			// Binding exceptions pass through as they are; any other exception is logged and
			// rethrown unchanged.
			throw e;
		} catch (Exception e) {
			log.debug("请求数据解密方法异常，请联系开发人员排查");
			throw e;
		}
	}

	/**
	 * Sets the same collaborators as the other constructor, except the delegate resolver.
	 */
	public DecryptParamResolver(final EncryptProperties properties, final ObjectMapper objectMapper,
			final ISecretKeyResolver secretKeyResolver) {
		this.properties = properties;
		this.objectMapper = objectMapper;
		this.secretKeyResolver = secretKeyResolver;
	}

}
