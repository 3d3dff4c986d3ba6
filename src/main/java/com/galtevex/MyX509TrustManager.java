package com.galtevex;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts the certificate that the eG manager presents, a self-signed one included,
 * so that doTheSsl() can reach a manager behind https.
 */
public class MyX509TrustManager implements X509TrustManager {
	
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}
	
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}
	
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
