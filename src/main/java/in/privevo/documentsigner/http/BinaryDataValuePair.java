package in.privevo.documentsigner.http;

import java.io.File;

/**
 * One binary part of a multipart request: its bytes, or the file to read them from when the value
 * is null.
 */
public class BinaryDataValuePair {
	private String name;
	private byte[] value;
	private File file;

	public BinaryDataValuePair(String name, File file) {
		this.name = name;
		this.file = file;
	}

	public String getName() {
		return name;
	}

	public byte[] getValue() {
		return value;
	}

	public File getFile() {
		return file;
	}
}
