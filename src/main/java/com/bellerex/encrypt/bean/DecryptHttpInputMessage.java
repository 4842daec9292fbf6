/*
 * Pairs a replacement body stream with the original request's headers, so that decrypted bytes can
 * stand in for the incoming message when Spring's converters read the body.
 */
package com.bellerex.encrypt.bean;

import java.io.InputStream;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;

public class DecryptHttpInputMessage implements HttpInputMessage {

	/**
	 * Null when the request-body advice got no decrypted bytes.
	 */
	private final InputStream body;

	private final HttpHeaders headers;

	@Override
	public InputStream getBody() {
		return this.body;
	}

	@Override
	public HttpHeaders getHeaders() {
		return this.headers;
	}

	public DecryptHttpInputMessage(final InputStream body, final HttpHeaders headers) {
		this.body = body;
		this.headers = headers;
	}

}
