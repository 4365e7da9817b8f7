/*
 * Stand-in for the signer's web application server, which can't be had here. It answers the
 * requests that the signer makes, from the data in data.json: the version check, a plain single
 * sign-on, the job list and details, the PDF archives, the PDF passwords, the sign timestamps and
 * the upload of signed archives, which it keeps on disk. Start: mvn -f stubs/pom.xml compile
 * exec:java (settings: -Dstandin.port, default 8765; -Dstandin.minVersion, default 1.6.0;
 * -Dstandin.uploads, default ./signed-uploads).
 */
package standin;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class ServerStandIn {

	private static final String CONTEXT = "/hrworks/", IDP = "/idp/";
	private final ObjectMapper mapper = new ObjectMapper();
	private final JsonNode data;
	private final String minVersion;
	private final File uploads;
	private final HttpServer server;
	/** Application sessions (cookie JSESSIONID) to their user. */
	private final Map<String, JsonNode> sessions = new ConcurrentHashMap<>();
	/** Sign-in sessions (cookie IDPSESSION) to the user whose credentials they passed, or NONE. */
	private final Map<String, JsonNode> idpSessions = new ConcurrentHashMap<>();
	private final Set<String> samlRequests = ConcurrentHashMap.newKeySet();
	/** One-time SAMLResponses to the user they were issued for. */
	private final Map<String, JsonNode> samlResponses = new ConcurrentHashMap<>();
	private static final JsonNode NONE = new ObjectMapper().createObjectNode();

	public ServerStandIn(int port, String minVersion, File uploads) throws IOException {
		try (InputStream in = ServerStandIn.class.getResourceAsStream("/standin/data.json")) {
			data = mapper.readTree(in);
		}
		this.minVersion = minVersion;
		this.uploads = uploads;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext(CONTEXT, this::app);
		server.createContext(IDP, this::idp);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public JsonNode job(int objId) {
		return byId(data.get("jobs"), objId);
	}

	public static void main(String[] args) throws IOException {
		File uploads = new File(System.getProperty("standin.uploads", "signed-uploads")).getAbsoluteFile();
		int port = Integer.getInteger("standin.port", 8765);
		new ServerStandIn(port, System.getProperty("standin.minVersion", "1.6.0"), uploads);
		System.out.println("Server stand-in on http://localhost:" + port + CONTEXT + ", signed PDFs kept under " + uploads);
	}

	private void app(HttpExchange ex) throws IOException {
		try {
			String service = ex.getRequestURI().getPath().substring(CONTEXT.length());
			Map<String, String> query = params(ex.getRequestURI().getRawQuery());
			JsonNode user = sessions.get(String.valueOf(cookie(ex, "JSESSIONID")));
			if (service.equals("VerifyDocumentSigner.do")) {
				boolean current = compareVersions(query.get("version"), minVersion) >= 0;
				send(ex, current ? 200 : 426, "text/plain", current ? "OK" : "Please upgrade to " + minVersion);
			} else if (service.equals("LoginValidate.do")) {
				loginValidate(ex, user);
			} else if (user == null) {
				send(ex, 401, "text/plain", "Not logged in");
			} else if (service.equals("Logout.do")) {
				sessions.remove(cookie(ex, "JSESSIONID"));
				send(ex, 200, "text/plain", "Logged out");
			} else if (service.equals("FetchUserInformationJson.do")) {
				sendJson(ex, userJson(user));
			} else if (service.equals("Form16BulkJsonRequest.do")) {
				sendJson(ex, jobList(query));
			} else if (service.equals("BulkForm16ReportDownLoadJson.do")) {
				JsonNode job = job(Integer.parseInt(query.get("objId")));
				if (job == null) {
					send(ex, 404, "text/plain", "No such job");
				} else {
					sendJson(ex, jobJson(job));
				}
			} else if (service.equals("UpdateForm16ReportControllerTimestamp.do")) {
				ObjectNode job = (ObjectNode) job(Integer.parseInt(query.get("objId")));
				job.put(Boolean.parseBoolean(query.get("start")) ? "signStartTime" : "signCompletionTime", LocalDateTime.now().withNano(0).toString());
				send(ex, 200, "text/plain", "Updated");
			} else if (service.equals("DownloadForm16sZip.do")) {
				download(ex, job(Integer.parseInt(query.get("objId"))), "traces".equals(query.get("partA")));
			} else if (service.equals("GetForm16PdfPassword.do")) {
				JsonNode employee = employee(Integer.parseInt(query.get("employee_ObjId")));
				if (employee == null || employee.get("pdfPassword").isNull()) {
					send(ex, 404, "text/plain", "No PDF password for this employee");
				} else {
					send(ex, 200, "text/plain", employee.get("pdfPassword").asText());
				}
			} else if (service.equals("KeepAlive.do")) {
				send(ex, 200, "text/plain", "OK");
			} else if (service.equals("UploadSignedForm16s.do")) {
				upload(ex);
			} else {
				send(ex, 404, "text/plain", "Unknown service " + service);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	private void loginValidate(HttpExchange ex, JsonNode user) throws IOException {
		Map<String, String> form = params(body(ex));
		if (form.containsKey("SAMLResponse")) {
			JsonNode issuedFor = samlResponses.remove(form.get("SAMLResponse"));
			if (issuedFor == null) {
				send(ex, 403, "text/plain", "Unknown or used SAMLResponse");
				return;
			}
			String session = UUID.randomUUID().toString();
			sessions.put(session, issuedFor);
			ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=" + CONTEXT);
			send(ex, 200, "text/html", "<html><body>Logged in</body></html>");
		} else if (user != null) {
			send(ex, 200, "text/html", "<html><body>Logged in as " + user.get("userName").asText() + "</body></html>");
		} else {
			// In SAML the SAMLRequest is an encoded AuthnRequest XML document; here it is a random
			// UUID that idp only checks for membership in samlRequests.
			String samlRequest = UUID.randomUUID().toString();
			samlRequests.add(samlRequest);
			send(ex, 200, "text/html", form("http://" + ex.getRequestHeaders().getFirst("Host") + IDP + "SSO",
					"SAMLRequest", samlRequest));
		}
	}

	/** The single sign-on: SSO takes a SAMLRequest and, once login has passed, hands a SAMLResponse. */
	private void idp(HttpExchange ex) throws IOException {
		String service = ex.getRequestURI().getPath().substring(IDP.length());
		Map<String, String> form = params(body(ex));
		String session = cookie(ex, "IDPSESSION");
		if (service.equals("SSO") && samlRequests.remove(String.valueOf(form.get("SAMLRequest")))) {
			session = UUID.randomUUID().toString();
			idpSessions.put(session, NONE);
			ex.getResponseHeaders().add("Set-Cookie", "IDPSESSION=" + session + "; Path=" + IDP);
			send(ex, 200, "text/html", loginForm());
		} else if (session == null || !idpSessions.containsKey(session)) {
			send(ex, 403, "text/plain", "No sign-in under way");
		} else if (service.equals("login")) {
			String[] userAndCompany = String.valueOf(form.get("j_username")).split("#", 2);
			JsonNode user = NONE;
			for (JsonNode candidate : data.get("users")) {
				if (userAndCompany.length == 2 && candidate.get("userId").asText().equals(userAndCompany[0])
						&& candidate.get("company").asText().equals(userAndCompany[1])
						&& candidate.get("password").asText().equals(form.get("j_password"))) {
					user = candidate;
				}
			}
			idpSessions.put(session, user);
			send(ex, 200, "text/html", user == NONE ? loginForm() : "<html><body>Signed in</body></html>");
		} else if (service.equals("SSO") && idpSessions.get(session) != NONE) {
			// A real SAMLResponse is an encoded, usually signed XML assertion; here it is a random
			// UUID mapped to the user, good for one use because loginValidate removes it.
			String samlResponse = UUID.randomUUID().toString();
			samlResponses.put(samlResponse, idpSessions.get(session));
			send(ex, 200, "text/html", form("http://" + ex.getRequestHeaders().getFirst("Host") + CONTEXT + "LoginValidate.do",
					"SAMLResponse", samlResponse));
		} else {
			send(ex, 200, "text/html", loginForm());
		}
	}

	private static String form(String action, String name, String value) {
		return "<html><body><form method=\"post\" action=\"" + action + "\"><input type=\"hidden\" name=\"" + name
				+ "\" value=\"" + value + "\"/><input type=\"submit\" value=\"Continue\"/></form></body></html>";
	}

	private static String loginForm() {
		return "<html><body><form method=\"post\" action=\"login\">User#Company <input name=\"j_username\"/>"
				+ " Password <input type=\"password\" name=\"j_password\"/><input type=\"submit\"/></form></body></html>";
	}

	private ObjectNode userJson(JsonNode user) {
		JsonNode company = byId(data.get("companies"), user.get("company").asInt());
		ObjectNode json = mapper.createObjectNode();
		json.put("objId", user.get("objId").asInt());
		json.put("userName", user.get("userName").asText());
		json.put("companyName", company.get("name").asText());
		json.put("companyShortName", company.get("shortName").asText());
		boolean maySign = user.get("maySign").asBoolean();
		json.put("statusCode", maySign ? 200 : 403);
		json.put("errorMsg", maySign ? null : user.get("errorMsg").asText());
		return json;
	}

	private ObjectNode jobList(Map<String, String> query) {
		int taxYear = query.containsKey("taxYear") ? Integer.parseInt(query.get("taxYear")) : data.get("taxYears").get(0).get("objId").asInt();
		int company = query.containsKey("company") ? Integer.parseInt(query.get("company")) : data.get("companies").get(0).get("objId").asInt();
		ObjectNode json = mapper.createObjectNode();
		json.put("taxYearObjId", taxYear);
		ArrayNode taxYears = json.putArray("taxYears"), companies = json.putArray("companies"), jobs = json.putArray("jobs");
		for (JsonNode year : data.get("taxYears")) {
			ObjectNode each = taxYears.addObject();
			each.put("objId", year.get("objId").asInt());
			each.put("taxYearStr", year.get("taxYearStr").asText());
		}
		for (JsonNode known : data.get("companies")) {
			ObjectNode each = companies.addObject();
			each.put("objId", known.get("objId").asInt());
			each.put("shortName", known.get("shortName").asText());
		}
		for (JsonNode job : data.get("jobs")) {
			if (job.get("taxYear").asInt() == taxYear && job.get("company").asInt() == company) {
				jobs.add(jobJson(job));
			}
		}
		return json;
	}

	private ObjectNode jobJson(JsonNode job) {
		ObjectNode json = mapper.createObjectNode();
		json.put("objId", job.get("objId").asInt());
		json.put("requestor", job.get("requestor").asText());
		json.put("status", job.get("status").asText());
		json.put("toBeSignedLatter", job.get("toBeSignedLatter").asBoolean());
		json.put("recordCount", job.get("archives").size() * job.get("employees").size());
		for (String time : new String[] { "requestDate", "signStartTime", "signCompletionTime" }) {
			json.put(time, job.get(time).isNull() ? null
					: LocalDateTime.parse(job.get(time).asText()).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
		}
		return json;
	}

	/** One PDF an employee, made now from the data; text/plain when the job has no such archive. */
	private void download(HttpExchange ex, JsonNode job, boolean form16s) throws Exception {
		String archive = form16s ? "form16s" : "taxStatements";
		boolean present = false;
		for (JsonNode each : job.get("archives")) {
			present |= each.asText().equals(archive);
		}
		if (!present) {
			ex.getResponseHeaders().set("Content-Type", "text/plain");
			ex.sendResponseHeaders(200, -1);
			ex.close();
			return;
		}
		JsonNode year = byId(data.get("taxYears"), job.get("taxYear").asInt());
		JsonNode company = byId(data.get("companies"), job.get("company").asInt());
		int from = year.get("from").asInt();
		ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
			for (JsonNode employee : job.get("employees")) {
				zip.putNextEntry(new ZipEntry(employee.get("objId").asInt() + "_Apr" + from + "_Mar" + (from + 1)
						+ (form16s ? "_Form16_PartA" : "_TaxStatement") + ".pdf"));
				Document pdf = new Document();
				ByteArrayOutputStream pdfBytes = new ByteArrayOutputStream();
				PdfWriter.getInstance(pdf, pdfBytes);
				pdf.open();
				pdf.add(new Paragraph(form16s ? "FORM No. 16 - Part A" : "Statement of Tax Deducted"));
				pdf.add(new Paragraph("Employer: " + company.get("name").asText()));
				pdf.add(new Paragraph("Employee: " + employee.get("name").asText() + " (" + employee.get("objId").asInt() + ")"));
				pdf.add(new Paragraph("Tax year: " + year.get("taxYearStr").asText()));
				pdf.close();
				zip.write(pdfBytes.toByteArray());
				zip.closeEntry();
			}
		}
		ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + archive + "_" + job.get("objId").asInt() + ".zip\"");
		send(ex, 200, "application/zip", zipBytes.toByteArray());
	}

	/** Keeps the PDFs of a signed archive under uploads/job_N/taxStatements or form16s. */
	private void upload(HttpExchange ex) throws Exception {
		byte[] body = ex.getRequestBody().readAllBytes();
		String contentType = ex.getRequestHeaders().getFirst("Content-Type");
		Map<String, List<FileItem>> parts = new FileUpload(new DiskFileItemFactory()).parseParameterMap(new RequestContext() {
			public String getCharacterEncoding() {
				return "UTF-8";
			}

			public String getContentType() {
				return contentType;
			}

			public int getContentLength() {
				return body.length;
			}

			public InputStream getInputStream() {
				return new ByteArrayInputStream(body);
			}
		});
		int objId = Integer.parseInt(parts.get("objId").get(0).getString());
		File folder = new File(uploads, "job_" + objId + File.separator
				+ (Boolean.parseBoolean(parts.get("traces").get(0).getString()) ? "form16s" : "taxStatements"));
		folder.mkdirs();
		int count = 0;
		try (ZipInputStream zip = new ZipInputStream(parts.get("input").get(0).getInputStream())) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; count++) {
				Files.write(new File(folder, new File(entry.getName()).getName()).toPath(), zip.readAllBytes());
			}
		}
		send(ex, 200, "text/plain", count + " signed PDFs kept in " + folder);
	}

	private JsonNode employee(int objId) {
		for (JsonNode job : data.get("jobs")) {
			JsonNode employee = byId(job.get("employees"), objId);
			if (employee != null) {
				return employee;
			}
		}
		return null;
	}

	private static JsonNode byId(JsonNode list, int objId) {
		for (JsonNode each : list) {
			if (each.get("objId").asInt() == objId) {
				return each;
			}
		}
		return null;
	}

	/** Compares dotted versions part by part as numbers: 1.10.0 is above 1.6.0. */
	static int compareVersions(String a, String b) {
		String[] as = String.valueOf(a).split("\\."), bs = b.split("\\.");
		for (int i = 0; i < Math.max(as.length, bs.length); i++) {
			int x = i < as.length && as[i].matches("\\d+") ? Integer.parseInt(as[i]) : 0;
			int y = i < bs.length ? Integer.parseInt(bs[i]) : 0;
			if (x != y) {
				return Integer.compare(x, y);
			}
		}
		return 0;
	}

	private static String cookie(HttpExchange ex, String name) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String pair : header.split(";")) {
				String[] nameValue = pair.trim().split("=", 2);
				if (nameValue.length == 2 && nameValue[0].equals(name)) {
					return nameValue[1];
				}
			}
		}
		return null;
	}

	private static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static Map<String, String> params(String encoded) {
		Map<String, String> params = new HashMap<>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				String[] nameValue = pair.split("=", 2);
				params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length == 2 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}

	private void sendJson(HttpExchange ex, JsonNode json) throws IOException {
		send(ex, 200, "application/json", mapper.writeValueAsBytes(json));
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		send(ex, status, type + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
