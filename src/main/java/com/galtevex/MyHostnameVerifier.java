package com.galtevex;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts the host name of the eG manager that the managerurl header names,
 * whatever name its certificate carries.
 */
public class MyHostnameVerifier implements HostnameVerifier {
	
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}
}
