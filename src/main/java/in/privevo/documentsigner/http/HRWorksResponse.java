/*
 * Holds one reply: its status code, its MIME type, and a body kept as text, as bytes or as a
 * downloaded file, depending on the request method that built it. The body fields that method does
 * not fill are null.
 */
package in.privevo.documentsigner.http;

import java.io.File;

public class HRWorksResponse {

	private int statusCode;
	private String responseStr;
	private byte[] responseBytes;
	private String mime;
	private File downloadedFile;

	public HRWorksResponse(int statusCode, String mime, String responseStr, byte[] responseBytes,
			File downloadedFile) {
		super();
		this.statusCode = statusCode;
		this.responseStr = responseStr;
		this.mime = mime;
		this.responseBytes = responseBytes;
		this.downloadedFile = downloadedFile;
	}

	public String getResponseStr() {
		return responseStr;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getMime() {
		return mime;
	}

	public byte[] getResponseBytes() {
		return responseBytes;
	}

	public File getDownloadedFile() {
		return downloadedFile;
	}

}
