/*
 * Drives the TestApplication endpoints through MockMvc with ciphertext made by Hutool and checks
 * that each handler receives plaintext. The global AES, DES and SM4 keys come from the test
 * properties. Nested classes rerun the app with changed properties or an extra resolver bean to
 * cover whole-body ciphertext, a custom key resolver and the disabled switch. Input that cannot be
 * decrypted is expected to answer 400.
 */
package com.bellerex.encrypt;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.SmUtil;
import cn.hutool.crypto.symmetric.SymmetricCrypto;

import com.bellerex.encrypt.core.ISecretKeyResolver;
import com.bellerex.encrypt.enums.EncryptType;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Key lengths suit the ciphers: 16 characters for AES and SM4, and 8 for DES.
 */
@SpringBootTest(properties = { "security.api.encrypt.aes-key=globalAesKey1234", "security.api.encrypt.des-key=desKey12",
		"security.api.encrypt.sm4-key=globalSm4Key1234" })
@AutoConfigureMockMvc
class DecryptRequestTest {

	@Autowired
	private MockMvc mvc;

	static String aes(final String key, final String text) {
		// The key bytes use the platform default charset, unlike the UTF-8 in CryptoUtil, but
		// these ASCII keys encode the same either way.
		return SecureUtil.aes(key.getBytes()).encryptBase64(text);
	}

	static ResultActions postJson(final MockMvc mvc, final String url, final String body) throws Exception {
		return mvc.perform(post(url).contentType(MediaType.APPLICATION_JSON).content(body));
	}

	// Wraps the ciphertext in the data envelope that the default settings expect. Quotes are not
	// escaped, which Base64 and Hex output never need.
	static String data(final String cipher) {
		return "{\"data\":\"" + cipher + "\"}";
	}

	@Test
	void wholeBody() throws Exception {
		postJson(mvc, "/body", data(aes("globalAesKey1234", "{\"a\":1}"))).andExpect(content().json("{\"a\":1}"));
	}

	@Test
	void onMethod() throws Exception {
		// Hex rather than Base64, to show that either encoding is accepted.
		String cipher = SecureUtil.des("desKey12".getBytes()).encryptHex("{\"a\":2}");
		postJson(mvc, "/method", data(cipher)).andExpect(content().json("{\"a\":2}"));
	}

	@Test
	void namedFields() throws Exception {
		String body = "{\"name\":\"%s\",\"items\":[{\"code\":\"%s\"},{\"x\":1},{\"code\":\"%s\"}]}";
		SymmetricCrypto sm4 = SmUtil.sm4("globalSm4Key1234".getBytes());
		// The middle item has no code and must pass through unchanged, and the strict JSON
		// comparison proves that no other field was altered.
		postJson(mvc, "/fields", String.format(body, sm4.encryptBase64("tom"), sm4.encryptBase64("a1"), sm4.encryptBase64("b2")))
				.andExpect(content().json(String.format(body, "tom", "a1", "b2"), true));
	}

	@Test
	void requestParam() throws Exception {
		mvc.perform(get("/param").param("name", aes("globalAesKey1234", "tom"))).andExpect(content().string("tom"));
		// An empty value is expected to bind as empty with status 200, not to be rejected as
		// undecryptable.
		mvc.perform(get("/param").param("name", "")).andExpect(status().isOk()).andExpect(content().string(""));
		// "18" decrypts to text and is then converted to Integer, so the handler returns 18 + 1 =
		// 19.
		mvc.perform(get("/number").param("age", aes("globalAesKey1234", "18"))).andExpect(content().string("19"));
	}

	@Test
	void annotationKeyWins() throws Exception {
		postJson(mvc, "/key", data(aes("annotationKey123", "{\"a\":3}"))).andExpect(content().json("{\"a\":3}"));
	}

	@Test
	void undecryptableAnswers400() throws Exception {
		postJson(mvc, "/body", data(aes("wrongAesKey12345", "{\"a\":1}"))).andExpect(status().isBadRequest());
		// A body without the data field and a named field that holds no ciphertext are both
		// expected to fail with 400.
		postJson(mvc, "/body", "{\"other\":1}").andExpect(status().isBadRequest());
		postJson(mvc, "/fields", "{\"name\":\"bad\"}").andExpect(status().isBadRequest());
		mvc.perform(get("/param").param("name", "bad")).andExpect(status().isBadRequest());
	}

	@Nested
	@TestPropertySource(properties = "security.api.encrypt.body-json-key=")
	class WholeBodyCipher {

		@Autowired
		private MockMvc mvc;

		@Test
		void wholeBodyIsCiphertext() throws Exception {
			// With body-json-key empty, the whole body is the Base64 ciphertext and is not wrapped
			// in an envelope.
			postJson(mvc, "/body", aes("globalAesKey1234", "{\"a\":4}")).andExpect(content().json("{\"a\":4}"));
		}

	}

	@Nested
	@Import(OwnResolver.class)
	@AutoConfigureMockMvc
	class OwnKeyResolver {

		@Autowired
		private MockMvc mvc;

		@Test
		void ownResolverIsUsed() throws Exception {
			postJson(mvc, "/body", data(aes("ownAesKey1234567", "{\"a\":5}"))).andExpect(content().json("{\"a\":5}"));
			// 没有密钥时请求体原样传递
			postJson(mvc, "/method", data("x")).andExpect(content().json(data("x")));
		}

	}

	static class OwnResolver {

		@Bean
		ISecretKeyResolver ownSecretKeyResolver() {
			// Returns null for every algorithm except AES, which leaves the DES /method body in
			// ownResolverIsUsed undecrypted.
			return decrypt -> decrypt.value() == EncryptType.AES ? "ownAesKey1234567" : null;
		}

	}

	@Nested
	@TestPropertySource(properties = "security.api.encrypt.enable=false")
	class Disabled {

		@Autowired
		private MockMvc mvc;

		@Test
		void requestsPassAsSent() throws Exception {
			// With enable=false, even the non-ciphertext "x" reaches the handlers as sent.
			postJson(mvc, "/body", data("x")).andExpect(content().json(data("x")));
			mvc.perform(get("/param").param("name", "x")).andExpect(content().string("x"));
		}

	}

}
