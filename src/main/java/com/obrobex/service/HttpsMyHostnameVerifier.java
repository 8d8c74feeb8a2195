/*
 * Passes host name checks to the HostnameVerifier that HttpsURLConnection held as its default when
 * this class loaded.
 */
package com.obrobex.service;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HttpsMyHostnameVerifier implements HostnameVerifier {
	private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection
			.getDefaultHostnameVerifier();

	@Override
	public boolean verify(String hostname, SSLSession session) {
		// Returns false when there is no default or the default is an instance of this class, so
		// the call never loops back into itself.
		if (PLATFORM_VERIFIER == null || PLATFORM_VERIFIER instanceof HttpsMyHostnameVerifier) {
			return false;
		}
		return PLATFORM_VERIFIER.verify(hostname, session);
	}
}
