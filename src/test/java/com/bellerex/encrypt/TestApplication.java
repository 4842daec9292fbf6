/*
 * Defines one echo endpoint for each decryption case that the request tests check: an annotated
 * body, an annotated method, named fields, a key given in the annotation, and a query parameter
 * read as a String and as an Integer. Each handler returns its argument, so the response shows
 * what it received.
 */
package com.bellerex.encrypt;

import com.bellerex.encrypt.annotation.decrypt.Decrypt;
import com.bellerex.encrypt.enums.EncryptType;

import java.util.Map;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 测试用应用，各接口返回收到的内容.
 */
@SpringBootApplication
@RestController
public class TestApplication {

	@PostMapping("/body")
	public Object body(@Decrypt(EncryptType.AES) @RequestBody final Map<String, Object> body) {
		return body;
	}

	@Decrypt(EncryptType.DES)
	@PostMapping("/method")
	public Object method(@RequestBody final Map<String, Object> body) {
		return body;
	}

	@PostMapping("/fields")
	public Object fields(@Decrypt(value = EncryptType.SM4, params = { "name", "items[*].code" })
			@RequestBody final Map<String, Object> body) {
		return body;
	}

	@PostMapping("/key")
	public Object key(@Decrypt(value = EncryptType.AES, secretKey = "annotationKey123") @RequestBody final Map<String, Object> body) {
		return body;
	}

	@GetMapping("/param")
	public String param(@Decrypt(EncryptType.AES) final String name) {
		return name;
	}

	@GetMapping("/number")
	public Integer number(@Decrypt(EncryptType.AES) final Integer age) {
		// A missing age would fail here, because the null Integer is unboxed for the addition.
		return age + 1;
	}

}
