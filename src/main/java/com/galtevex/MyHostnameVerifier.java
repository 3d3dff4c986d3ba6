package com.galtevex;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Asked only when the host name of the eG manager that the managerurl header names
 * does not match the name its certificate carries: such a manager is refused.
 */
public class MyHostnameVerifier implements HostnameVerifier {
	
	public boolean verify(String hostname, SSLSession session) {
		return false;
	}
}
