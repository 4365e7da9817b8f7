package in.privevo.documentsigner.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Where the server is: read from /config/server.properties.
 */
public class ConfigUtil {

	private static final Properties settings = new Properties();
	/**
	 * Put before every relative path of a request, for example "/hrworks/".
	 */
	public static String serverContext;

	static {
		try (InputStream in = ConfigUtil.class.getResourceAsStream("/config/server.properties")) {
			settings.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
		serverContext = settings.getProperty("server.context");
	}

	private ConfigUtil() {
	}

	public static String getHost() {
		return settings.getProperty("server.host");
	}

	public static int getPort() {
		return Integer.parseInt(settings.getProperty("server.port"));
	}

	public static String getProtocol() {
		return settings.getProperty("server.protocol");
	}
}
