package com.galtevex;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks the certificate that the eG manager presents against the JDK's trust store
 * (javax.net.ssl.trustStore when it is set), so that doTheSsl() reaches only a trusted manager.
 */
public class MyX509TrustManager implements X509TrustManager {
	
	private X509TrustManager defaultTrustManager;
	
	public MyX509TrustManager() throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init((KeyStore) null);
		defaultTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
	}
	
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager.checkClientTrusted(chain, authType);
	}
	
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager.checkServerTrusted(chain, authType);
	}
	
	public X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}
}
