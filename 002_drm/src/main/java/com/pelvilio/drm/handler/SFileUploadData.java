/*
 * Carries a file path, file name, mimetype and charset together with extra form fields. The
 * constructor sets them once and the getters return them.
 */
package com.pelvilio.drm.handler;

import java.util.HashMap;

/**
 * A file to send as one part of a multipart POST, with the other form fields.
 */
public final class SFileUploadData {
	private final String filedataName;
	private final String path;
	private final String filename;
	private final String mimetype;
	private final String charset;
	private final HashMap<String, String> params;

	public SFileUploadData(String filedataName, String path, String filename, String mimetype,
			String charset, HashMap<String, String> params) {
		this.filedataName = filedataName;
		this.path = path;
		this.filename = filename;
		this.mimetype = mimetype;
		this.charset = charset;
		this.params = params;
	}

	public String getFiledataName() {
		return filedataName;
	}

	public String getPath() {
		return path;
	}

	public String getFilename() {
		return filename;
	}

	public String getMimetype() {
		return mimetype;
	}

	public String getCharset() {
		return charset;
	}

	/**
	 * Returns the map the caller passed in, not a copy, so later changes to either side show
	 * through.
	 */
	public HashMap<String, String> getParams() {
		return params;
	}
}
