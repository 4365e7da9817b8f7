/*
 * Wraps Apache HttpClient calls to the server and its identity provider, returning each reply as
 * an HRWorksResponse. login runs a SAML exchange: it reads a form from the server, relays its
 * SAMLRequest to the identity provider, posts the credentials, then relays the resulting
 * SAMLResponse back to the server. On success the client is stored in FXInstances.hrworkSession,
 * and the one-argument request, download and multipart methods all send through that shared
 * session, so login has to succeed first. Service paths are appended to ConfigUtil.serverContext,
 * and the route planners fill in the host.
 */
package in.privevo.documentsigner.http;

import in.privevo.documentsigner.model.User;
import in.privevo.documentsigner.utils.ConfigUtil;
import in.privevo.documentsigner.utils.FXInstances;
import in.privevo.documentsigner.utils.FXUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Objects;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.FormElement;

public class HRWorksRequestGenerator {

	private static Logger logger = Logger.getLogger(HRWorksRequestGenerator.class.getName());

	private HRWorksRequestGenerator() {
	}

	public static CloseableHttpClient createHttpClient() {
		// A timeout of 0 makes HttpClient wait without limit for a connection, for a pooled
		// connection and for each socket read.
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(0).setConnectionRequestTimeout(0)
				.setSocketTimeout(0).build();

		// HRWorksRoutePlaner supplies the configured host whenever a request URI has no host of
		// its own.
		CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig)
				.setRoutePlanner(HRWorksRoutePlaner.getInstance()).build();
		return httpClient;
	}

	/**
	 * Builds a client with the same unlimited timeouts but the default route planner, which cannot
	 * fill in a host, so requests sent through it need absolute URIs.
	 */
	public static CloseableHttpClient createIdpClient(String idpUrlStr) {
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(0).setConnectionRequestTimeout(0)
				.setSocketTimeout(0).build();

		CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
		return httpClient;
	}

	/**
	 * Returns true only after the whole exchange succeeds and the user profile is loaded. On any
	 * failure it shows an error dialog and returns false instead of throwing.
	 */
	public static boolean login(String userId, String companyId, String password) {

		try {
			RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(0).setConnectionRequestTimeout(0)
					.setSocketTimeout(0).build();

			CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig)
					.setRoutePlanner(HRWorksRoutePlaner.getInstance()).build();

			// The first GET returns an HTML page whose first form posts to the identity provider.
			// The next lines read its action URL and its hidden SAMLRequest field, and a page with
			// no form makes get(0) throw into the general handler.
			Document doc = Jsoup.parse(makeRequest(httpClient, "LoginValidate.do").getResponseStr());

			FormElement form = (FormElement) doc.getElementsByTag("form").get(0);

			URL idpUrl = new URL(form.absUrl("action"));
			String samlRequest = form.getElementsByAttributeValue("NAME", "SAMLRequest").get(0).val();

			RequestConfig requestConfigIdp = RequestConfig.custom().setConnectTimeout(0).setConnectionRequestTimeout(0)
					.setSocketTimeout(0).build();

			// This client routes host-less paths to idpUrl's host, port and protocol, so the posts
			// below pass only a path.
			CloseableHttpClient idpClient = HttpClients.custom().setDefaultRequestConfig(requestConfigIdp)
					.setRoutePlanner(HRWorksIdpRoutePlaner.getInstance(idpUrl)).build();

			doc = Jsoup.parse(
					makePostRequest(idpClient, idpUrl.getPath(), new BasicNameValuePair("SAMLRequest", samlRequest))
							.getResponseStr());

			form = (FormElement) doc.getElementsByTag("form").get(0);
			// The login form's action is resolved against the folder of the SSO path: path
			// /a/b/sso with action login gives /a/b/login. User and company are sent together as
			// userId#companyId.
			makePostRequest(idpClient, idpUrl.getPath().substring(0, idpUrl.getPath().lastIndexOf("/")) + "/"
					+ form.attr("action"), new BasicNameValuePair("j_username", userId + "#" + companyId),
					new BasicNameValuePair("j_password", password));

			// A second, empty post to the SSO path returns the page that carries the SAMLResponse
			// when the credentials were accepted.
			doc = Jsoup.parse(makePostRequest(idpClient, idpUrl.getPath()).getResponseStr());

			form = (FormElement) doc.getElementsByTag("form").get(0);

			if (!form.getElementsByAttributeValue("NAME", "SAMLResponse").isEmpty()) {
				String samlResponse = form.getElementsByAttributeValue("NAME", "SAMLResponse").get(0).val();
				makePostRequest(httpClient, "LoginValidate.do", new BasicNameValuePair("SAMLResponse", samlResponse));
			} else {
				// Thrown only to reach the JsonMappingException handler below, which shows the
				// invalid-credential message.
				throw new JsonMappingException("Invalid credential");
			}
			makeRequest(httpClient, "LoginValidate.do");

			logger.info(idpUrl.toString());
			// Must be set before the next call, because the one-argument makeRequest sends through
			// this shared field.
			FXInstances.hrworkSession = httpClient;
			HRWorksResponse response = makeRequest("FetchUserInformationJson.do");

			ObjectMapper mapper = new ObjectMapper();
			// A reply that does not map onto User also ends in the invalid-credential message,
			// because Jackson's parse and mapping errors are caught together.
			FXInstances.user = mapper.readValue(response.getResponseStr(), User.class);

			return true;
		} catch (JsonParseException | JsonMappingException e) {
			FXUtils.showError("Invalid User ID/Password.");
			return false;
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			FXUtils.showError(null);
			return false;
		}
	}

	/**
	 * Does nothing when there is no session. A failed logout request is only logged, and
	 * hrworkSession keeps its client.
	 */
	public static void logout() {
		if (FXInstances.hrworkSession != null) {
			try {
				makeRequest("Logout.do?GLO=true");
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	public static HRWorksResponse makePostRequest(String service_uri, BasicNameValuePair... nameValues)
			throws IOException {

		return makePostRequest(FXInstances.hrworkSession, service_uri, nameValues);
	}

	private static HRWorksResponse makePostRequest(CloseableHttpClient hrworkSession, String service_uri,
			BasicNameValuePair... nameValues) throws IOException {

		HttpPost httpPost = null;

		// Paths starting with "/" are sent as given, and the identity-provider calls depend on
		// this; any other path is appended to ConfigUtil.serverContext.
		if (service_uri.startsWith("/")) {
			httpPost = new HttpPost(service_uri);
		} else {
			httpPost = new HttpPost(ConfigUtil.serverContext + service_uri);
		}

		CloseableHttpResponse httpResponse = null;

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(Arrays.asList(nameValues)));

			httpResponse = hrworkSession.execute(httpPost);

			HttpEntity entity = httpResponse.getEntity();
			String str = null;
			byte[] bytes = null;
			int statusCode = httpResponse.getStatusLine().getStatusCode();

			// Only MIME types containing "text" are read as a string, and all others, JSON
			// included, come back as bytes. A reply with no content type defaults to text/plain
			// and is read as a string.
			if (ContentType.getOrDefault(entity).getMimeType().contains("text")) {
				str = EntityUtils.toString(entity);
			} else {
				bytes = EntityUtils.toByteArray(entity);
			}
			EntityUtils.consume(entity);
			return new HRWorksResponse(statusCode, ContentType.getOrDefault(entity).getMimeType(), str, bytes, null);

		} finally {
			// A failure to close the response propagates to the caller here, whereas the GET
			// methods only log it.
			if (httpResponse != null) {
				httpResponse.close();
			}
		}
	}

	public static HRWorksResponse makeRequest(String service_uri) throws IOException {

		return makeRequest(FXInstances.hrworkSession, service_uri);
	}

	/**
	 * Downloads a GET body into a new random folder under the working directory and returns it as
	 * downloadedFile. Returns null when the reply has no entity.
	 */
	public static HRWorksResponse downloadFile(int downloadId, String service_uri) throws IOException {

		HttpGet httpGet = new HttpGet(ConfigUtil.serverContext + service_uri);

		CloseableHttpResponse httpResponse = null;

		try {
			httpResponse = FXInstances.hrworkSession.execute(httpGet);

			HttpEntity entity = httpResponse.getEntity();

			if (entity != null) {

				int statusCode = httpResponse.getStatusLine().getStatusCode();
				// A declared length of zero returns a response with no file. An unknown length
				// (-1) still goes on to the download.
				if (entity.getContentLength() == 0) {
					return new HRWorksResponse(statusCode, ContentType.getOrDefault(entity).getMimeType(), null, null,
							null);
				}

				String fileName = resolveFileName(httpResponse);

				Random rand = new Random();
				// The suffix lies in 10000000..29999999, so it always has eight digits. For
				// example, downloadId 5 with nextInt(2) = 1 and nextInt(10000000) = 42 gives the
				// folder download_5_20000042.
				String downloadFolder = "download_" + downloadId + "_"
						+ ((1 + rand.nextInt(2)) * 10000000 + rand.nextInt(10000000));

				File file = new File(downloadFolder + File.separator + fileName);

				// copyInputStreamToFile creates the missing folder and closes the content stream.
				FileUtils.copyInputStreamToFile(entity.getContent(), file);

				logger.info("Status for url: " + service_uri + " : " + statusCode);
				return new HRWorksResponse(statusCode, ContentType.getOrDefault(entity).getMimeType(), null, null, file);
			}

		} finally {
			try {
				if (httpResponse != null) {
					httpResponse.close();
				}
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}

		return null;
	}

	/**
	 * Unlike the POST helper, this also reads MIME types containing "json" as a string, and the
	 * path is always appended to ConfigUtil.serverContext.
	 */
	public static HRWorksResponse makeRequest(CloseableHttpClient hrworkSession, String service_uri)
			throws IOException {

		HttpGet httpGet = new HttpGet(ConfigUtil.serverContext + service_uri);

		CloseableHttpResponse httpResponse = null;

		try {
			httpResponse = hrworkSession.execute(httpGet);

			HttpEntity entity = httpResponse.getEntity();
			String str = null;
			byte[] bytes = null;
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			ContentType contentType = ContentType.getOrDefault(entity);
			if (contentType.getMimeType().contains("text") || contentType.getMimeType().contains("json")) {
				str = EntityUtils.toString(entity);
			} else {
				bytes = EntityUtils.toByteArray(entity);
			}
			EntityUtils.consume(entity);
			logger.info("Status for url: " + service_uri + " : " + statusCode);
			return new HRWorksResponse(statusCode, ContentType.getOrDefault(entity).getMimeType(), str, bytes, null);

		} finally {
			try {
				if (httpResponse != null) {
					httpResponse.close();
				}
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	/**
	 * Each binary part takes its own name as both field name and file name and is sent as
	 * application/octet-stream. The text fields follow the binary parts. It sends through the
	 * shared session, so login must have succeeded first.
	 */
	public static HRWorksResponse makeMultipartRequest(String service_uri, BinaryDataValuePair[] binaries,
			BasicNameValuePair... nameValues) throws IOException {

		HttpPost httpPost = new HttpPost(ConfigUtil.serverContext + service_uri);
		CloseableHttpResponse httpResponse = null;
		try {
			MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
			for (BinaryDataValuePair binary : binaries) {
				// When a pair has no value, its file is streamed instead.
				if (binary.getValue() == null) {
					multipartEntityBuilder.addBinaryBody(binary.getName(), binary.getFile(),
							ContentType.APPLICATION_OCTET_STREAM, binary.getName());
				} else {
					multipartEntityBuilder.addBinaryBody(binary.getName(), binary.getValue(),
							ContentType.APPLICATION_OCTET_STREAM, binary.getName());
				}
			}

			for (BasicNameValuePair nameValuePair : nameValues) {
				multipartEntityBuilder.addTextBody(nameValuePair.getName(), nameValuePair.getValue());
			}

			httpPost.setEntity(multipartEntityBuilder.build());

			httpResponse = FXInstances.hrworkSession.execute(httpPost);

			HttpEntity entity = httpResponse.getEntity();
			String str = null;
			byte[] bytes = null;
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			ContentType contentType = ContentType.getOrDefault(entity);
			if (contentType.getMimeType().contains("text") || contentType.getMimeType().contains("json")) {
				str = EntityUtils.toString(entity);
			} else {
				bytes = EntityUtils.toByteArray(entity);
			}
			EntityUtils.consume(entity);

			return new HRWorksResponse(statusCode, ContentType.getOrDefault(entity).getMimeType(), str, bytes, null);

		} finally {
			if (httpResponse != null) {
				httpResponse.close();
			}
		}
	}

	/**
	 * Takes the first filename parameter of the Content-Disposition header. A missing header
	 * throws inside the try, and both that case and a header without a filename fall back to
	 * Downloaded_File.
	 */
	private static String resolveFileName(HttpResponse httpResponse) {
		try {
			String name = Arrays.stream(httpResponse.getFirstHeader("Content-Disposition").getElements())
					.map(he -> he.getParameterByName("filename")).filter(Objects::nonNull).map(NameValuePair::getValue)
					.findFirst().orElse("Downloaded_File");
			return baseFileName(name);
		} catch (Exception e) {
			// missing or malformed header: use the default name
		}

		return "Downloaded_File";
	}

	private static String baseFileName(String name) {
		// Keeps only the text after the last / or \, so a/b\c.pdf becomes c.pdf and the file is
		// written directly in the download folder.
		String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1).trim();
		// A name that would be empty, or that names the folder itself or its parent, is replaced
		// by the default.
		if (base.isEmpty() || ".".equals(base) || "..".equals(base)) {
			return "Downloaded_File";
		}
		return base;
	}

}
