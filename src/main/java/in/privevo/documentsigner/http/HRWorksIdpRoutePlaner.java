/*
 * Route planner for the identity-provider client: when a request's URI carries no host, the
 * request is routed to the host, port and protocol of the URL last given to getInstance.
 */
package in.privevo.documentsigner.http;

import java.net.URL;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.conn.SchemePortResolver;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.DefaultRoutePlanner;
import org.apache.http.impl.conn.DefaultSchemePortResolver;
import org.apache.http.protocol.HttpContext;

public class HRWorksIdpRoutePlaner extends DefaultRoutePlanner {

	/**
	 * Static, so each getInstance call also changes the target of every planner created earlier.
	 */
	private static URL IDP_URL = null;

	public static HRWorksIdpRoutePlaner getInstance(URL idpUrl) {
		IDP_URL = idpUrl;
		return new HRWorksIdpRoutePlaner(DefaultSchemePortResolver.INSTANCE);
	}

	public HRWorksIdpRoutePlaner(SchemePortResolver schemePortResolver) {
		super(schemePortResolver);
	}

	@Override
	public HttpRoute determineRoute(HttpHost host, HttpRequest request, HttpContext context) throws HttpException {

		if (host == null) {
			// getPort gives -1 when the URL names no port, and the scheme port resolver then
			// supplies the protocol's default port.
			host = new HttpHost(IDP_URL.getHost(), IDP_URL.getPort(), IDP_URL.getProtocol());
		}
		return super.determineRoute(host, request, context);
	}

}
