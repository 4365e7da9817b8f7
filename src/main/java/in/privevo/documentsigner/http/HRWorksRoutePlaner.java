/*
 * Route planner for the main server client. Requests whose URI has no host go to the host, port
 * and protocol from ConfigUtil, so callers can send paths alone, and each getInstance call returns
 * a new planner.
 */
package in.privevo.documentsigner.http;

import in.privevo.documentsigner.utils.ConfigUtil;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.conn.SchemePortResolver;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.DefaultRoutePlanner;
import org.apache.http.impl.conn.DefaultSchemePortResolver;
import org.apache.http.protocol.HttpContext;

public class HRWorksRoutePlaner extends DefaultRoutePlanner {

	public static HRWorksRoutePlaner getInstance() {
		return new HRWorksRoutePlaner(DefaultSchemePortResolver.INSTANCE);
	}

	public HRWorksRoutePlaner(SchemePortResolver schemePortResolver) {
		super(schemePortResolver);
	}

	@Override
	public HttpRoute determineRoute(HttpHost host, HttpRequest request, HttpContext context) throws HttpException {

		if (host == null) {
			// ConfigUtil is read on every route decision rather than once at construction.
			host = new HttpHost(ConfigUtil.getHost(), ConfigUtil.getPort(), ConfigUtil.getProtocol());

		}
		return super.determineRoute(host, request, context);
	}

}
