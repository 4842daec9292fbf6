/*
 * Decrypts the JSON body of requests whose handler method or parameter carries Decrypt, before
 * Spring's message converter reads it. beforeBodyRead gets the type and key from
 * CryptoUtil.getDecryptInfo and then works in one of two modes. When the annotation lists params,
 * each is a path under the root and only those values are decrypted in place. Otherwise the field
 * named by bodyJsonKey, or the whole body when that key is empty, is decrypted and becomes the new
 * body. Empty or unreadable bodies and missing decrypt info leave the original message untouched,
 * and decryption failures become HttpMessageNotReadableException.
 */
package com.bellerex.encrypt.core;

import cn.hutool.core.annotation.AnnotationUtil;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.bellerex.encrypt.annotation.decrypt.Decrypt;
import com.bellerex.encrypt.bean.CryptoInfoBean;
import com.bellerex.encrypt.bean.DecryptHttpInputMessage;
import com.bellerex.encrypt.config.EncryptProperties;
import com.bellerex.encrypt.util.CryptoUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import net.minidev.json.JSONArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdvice;

/**
 * request: encrypt --> decrypt --> readValue.
 */
@Order(value = 1)
@ControllerAdvice
@ConditionalOnProperty(value = EncryptProperties.PREFIX + ".enable", havingValue = "true", matchIfMissing = true)
public class DecryptRequestBodyAdvice implements RequestBodyAdvice {

	// logger
	private static final Logger log = LoggerFactory.getLogger(DecryptRequestBodyAdvice.class);

	/**
	 * config
	 */
	private final EncryptProperties properties;
	private final ObjectMapper objectMapper;
	private final ISecretKeyResolver secretKeyResolver;

	@Override
	public boolean supports(MethodParameter methodParameter,
			Type targetType,
			Class<? extends HttpMessageConverter<?>> converterType) {
		// There are three checks: hutool's lookup on the method, Spring's check of the method and
		// Spring's check of the parameter; any one of them enables the advice.
		boolean hasAnnotation = AnnotationUtil.hasAnnotation(methodParameter.getMethod(), Decrypt.class);
		boolean hasMethodAnnotation = methodParameter.hasMethodAnnotation(Decrypt.class);
		boolean hasParameterAnnotation = methodParameter.hasParameterAnnotation(Decrypt.class);
		return hasAnnotation || hasMethodAnnotation || hasParameterAnnotation;
	}

	@Override
	public Object handleEmptyBody(Object body,
			HttpInputMessage inputMessage,
			MethodParameter parameter,
			Type targetType,
			Class<? extends HttpMessageConverter<?>> converterType) {
		return body;
	}

	@Override
	public HttpInputMessage beforeBodyRead(HttpInputMessage inputMessage,
			MethodParameter parameter,
			Type targetType,
			Class<? extends HttpMessageConverter<?>> converterType) {
		try {
			InputStream messageBody;
			try {
				// If available() reports no bytes, the body is taken as empty and the original
				// message is returned.
				messageBody = inputMessage.getBody();
				// 请求体为空，不处理
				if (messageBody.available() <= 0) {
					log.debug("请求体为空，跳过不做处理");
					return inputMessage;
				}
			} catch (IOException e) {
				log.debug("请求体读取异常，请检查传参是否标准");
				return inputMessage;
			}
			// A null result means no decrypt info could be built, and the body is left as it was.
			CryptoInfoBean cryptoInfoBean = CryptoUtil.getDecryptInfo(parameter,
					this.properties, this.secretKeyResolver);
			// 没有密钥信息
			if (cryptoInfoBean == null) {
				log.debug("无法加载到解密信息，请检查插件相关配置是否完善。具体配置信息可以查看知识库：http://kb.example/document/index?document_id=1180");
				return inputMessage;
			}
			byte[] bodyByteArray;
			try {
				// This reads the stream to its end, so from here on the body can come only from
				// the copied bytes or from a new message.
				bodyByteArray = StreamUtils.copyToByteArray(messageBody);
			} catch (IOException e) {
				log.debug("请求体转换字节数组异常，请检查请求体结构");
				return inputMessage;
			}
			/**
			 * 如果params有值，则优先处理params
			 */
			if (cryptoInfoBean.getParams().length > 0) {
				String jsonstr = new String(bodyByteArray, StandardCharsets.UTF_8);
				DocumentContext result = JsonPath.parse(jsonstr);
				// Each param becomes a path relative to the root, e.g. "user.phone" becomes
				// "$.user.phone".
				for (String param : cryptoInfoBean.getParams()) {
					/**
					 * 检查参数给的是否正确
					 */
					String path = "$." + param;
					Object text;
					try {
						// For a [*] path this yields a JSONArray of the values found; a path that
						// does not resolve is skipped.
						text = JsonPath.read(jsonstr, path);
					} catch (Exception e) {
						log.debug("无法从请求体中解析到注解标注的值，请检查注解参数，按照JsonPath结构定制注解！可以在线测试JsonPath：https://jsonpath.com/");
						continue;
					}
					if (StringUtils.isEmpty(text)) {
						log.debug("从请求体中没有获取到注解标注的值，请检查注解参数");
					} else {
						if (path.contains("[*]")) {
							// E.g. "$.items[*].card" gives "$.items", whose size sets how many
							// elements are visited.
							String arrayPath = path.split("\\[\\*\\]")[0];
							JSONArray array;
							int total;
							try {
								array = result.read(arrayPath);
								total = array.size();
							} catch (Exception e) {
								log.debug("{} 中 {} 并不是一个数组，请检查注解是否正确！", path, arrayPath);
								continue;
							}
							// The matches in text leave out elements that lack the field, so idx
							// walks this shorter list while i walks the real array.
							array = (JSONArray) text;
							int idx = 0;
							// Example: items [{card:A},{},{card:B}] give matches [A,B]; i=0
							// decrypts A into items[0], i=1 is skipped, and i=2 decrypts B (idx 1)
							// into items[2].
							for (int i = 0; i < total; i++) {
								try {
									result.read(path.replace("*", String.valueOf(i)));
								} catch (Exception e) {
									log.debug("请求体中不存在 ==> {}", path.replace("*", String.valueOf(i)));
									continue;
								}
								try {
									String readValue = new String(CryptoUtil.decryptData(
											array.get(idx).toString().getBytes(StandardCharsets.UTF_8),
											cryptoInfoBean, this.secretKeyResolver), StandardCharsets.UTF_8);
									// Every '*' in the path is replaced by i, and the plaintext
									// overwrites the ciphertext as a string.
									result.set(path.replace("*", String.valueOf(i)), readValue);
									idx++;
								} catch (Exception e) {
									log.debug("参数 {} 解密异常", param);
									throw new HttpMessageNotReadableException("参数 " + param + " 解密异常", inputMessage);
								}
							}
						} else {
							String readValue;
							try {
								// Checks that the path exists in the parsed document before
								// writing to it.
								result.read(path);
							} catch (Exception e) {
								log.debug("请求体中不存在 ==> {}", path);
								continue;
							}
							try {
								readValue = new String(CryptoUtil.decryptData(
										text.toString().getBytes(StandardCharsets.UTF_8),
										cryptoInfoBean, this.secretKeyResolver), StandardCharsets.UTF_8);
							} catch (Exception e) {
								log.debug("参数 {} 解密异常", param);
								throw new HttpMessageNotReadableException("参数 " + param + " 解密异常", inputMessage);
							}
							result.set(path, readValue);
						}
					}
				}
				// Only the listed paths change; the rest of the body is serialized back as it was.
				InputStream inputStream = new ByteArrayInputStream(
						result.jsonString().getBytes(StandardCharsets.UTF_8));
				return new DecryptHttpInputMessage(inputStream, inputMessage.getHeaders());
			}
			/**
			 * 解密处理
			 */
			String bodyJsonKey = this.properties.getBodyJsonKey();
			byte[] decryptedBody = null;
			if (!StringUtils.isEmpty(bodyJsonKey)) {
				Object content;
				try {
					// A missing field aborts the request instead of passing the ciphertext on.
					content = JsonPath.read(new String(bodyByteArray, StandardCharsets.UTF_8), "$." + bodyJsonKey);
				} catch (Exception e) {
					log.debug("请求体中不存在 ==> {}", bodyJsonKey);
					throw new HttpMessageNotReadableException("请求体中不存在 " + bodyJsonKey, inputMessage);
				}
				if (content != null) {
					// A JSON null skips this step and leaves decryptedBody null.
					try {
						// The field's value is taken as text, so for {"data":"ciphertext"} only
						// that string is decrypted, and its plaintext replaces the entire body,
						// dropping the wrapper.
						decryptedBody = CryptoUtil.decryptData(
								content.toString().getBytes(StandardCharsets.UTF_8),
								cryptoInfoBean, this.secretKeyResolver);
					} catch (Exception e) {
						log.debug("请求体 {} 解密异常", bodyJsonKey);
						throw new HttpMessageNotReadableException("请求体 " + bodyJsonKey + " 解密异常", inputMessage);
					}
				}
			} else {
				/**
				 * 没配置properties就按整个请求体处理
				 */
				try {
					// With no key configured, the raw body bytes are treated as ciphertext.
					decryptedBody = CryptoUtil.decryptData(bodyByteArray, cryptoInfoBean, this.secretKeyResolver);
				} catch (Exception e) {
					log.debug("请求体解密异常");
					throw new HttpMessageNotReadableException("请求体解密异常", inputMessage);
				}
			}
			// 未识别到body，无法解密
			if (decryptedBody == null) {
				log.debug("请求体解密结果为空");
			}
			// A null result gives a message with a null body stream, not the original body.
			InputStream inputStream = decryptedBody == null ? null : new ByteArrayInputStream(decryptedBody);
			return new DecryptHttpInputMessage(inputStream, inputMessage.getHeaders());
		} catch (HttpMessageNotReadableException e) {
			// Failures built above are rethrown as they are, while any other exception is wrapped
			// with its cause attached.
			throw e;
		} catch (Exception e) {
			log.debug("请求数据解密方法异常，请联系开发人员排查");
			throw new HttpMessageNotReadableException("请求数据解密异常", e, inputMessage);
		}
	}

	@Override
	public Object afterBodyRead(Object body,
			HttpInputMessage inputMessage,
			MethodParameter parameter,
			Type targetType,
			Class<? extends HttpMessageConverter<?>> converterType) {
		return body;
	}

	public DecryptRequestBodyAdvice(final EncryptProperties properties, final ObjectMapper objectMapper,
			final ISecretKeyResolver secretKeyResolver) {
		this.properties = properties;
		this.objectMapper = objectMapper;
		this.secretKeyResolver = secretKeyResolver;
	}

}
