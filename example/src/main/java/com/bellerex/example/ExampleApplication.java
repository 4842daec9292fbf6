/*
 * Runs a small Spring Boot web app whose handlers return their bound argument unchanged, so each
 * response shows what reached the handler after @Decrypt was applied. The marker is placed on a
 * body parameter, on a whole method, on named body fields and on a plain query parameter, each
 * with a different algorithm and no secretKey, so keys come from the resolver.
 */
package com.bellerex.example;

import com.bellerex.encrypt.annotation.decrypt.Decrypt;
import com.bellerex.encrypt.enums.EncryptType;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例应用，各接口返回解密后收到的内容.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

	public static void main(final String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

	/**
	 * 请求体 {"data":"密文"}.
	 */
	@PostMapping("/user")
	public Map<String, Object> user(@Decrypt(EncryptType.AES) @RequestBody final Map<String, Object> user) {
		return user;
	}

	@Decrypt(EncryptType.DES)
	@PostMapping("/order")
	public Map<String, Object> order(@RequestBody final Map<String, Object> order) {
		return order;
	}

	/**
	 * 只解密name及items中每个code.
	 */
	@PostMapping("/cart")
	public Map<String, Object> cart(@Decrypt(value = EncryptType.SM4, params = { "name", "items[*].code" })
			@RequestBody final Map<String, Object> cart) {
		return cart;
	}

	@GetMapping("/hello")
	public String hello(@Decrypt(EncryptType.AES) final String name) {
		return "hello " + name;
	}

}
