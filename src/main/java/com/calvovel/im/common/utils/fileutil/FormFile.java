/*
 * Holds one file part of a multipart upload: the name sent as filename, the file whose bytes are
 * streamed, the form field name and the Content-Type header value.
 */
package com.calvovel.im.common.utils.fileutil;

import java.io.File;

/**
 * A file part of a multipart upload.
 */
public class FormFile {
	private String fileName;
	private File file;
	private String formFieldName;
	private String contentType;

	public FormFile(String fileName, File file, String formFieldName, String contentType) {
		this.fileName = fileName;
		this.file = file;
		this.formFieldName = formFieldName;
		this.contentType = contentType;
	}

	public String getFileName() {
		return fileName;
	}

	public File getFile() {
		return file;
	}

	public String getFormFieldName() {
		return formFieldName;
	}

	public String getContentType() {
		return contentType;
	}
}
