/*
 * Hostname verifier that passes every check to the platform's default HttpsURLConnection verifier,
 * captured once when the class loads.
 */
package unnamed;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class SdkHostnameVerifier implements HostnameVerifier {

	// 系统默认的主机名校验
	private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	@Override
	public final boolean verify(String hostname, SSLSession session) {
		return DEFAULT_VERIFIER.verify(hostname, session);
	}

}
