package com.bellator.common.activation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Offers an open stream as a read-only binary activation DataSource (e.g. for a DataHandler
 * attachment). The stream can be read once.
 */
public class InputStreamDataSourceAdapter implements DataSource {

	private static final String CONTENT_TYPE = "application/octet-stream";

	private final InputStream inputStream;

	/** Length of the stream in bytes; -1 when unknown. */
	private final long size;

	/**
	 * @param inputStream the stream
	 * @param size its length in bytes; -1 when unknown
	 */
	public InputStreamDataSourceAdapter(InputStream inputStream, long size) {
		this.inputStream = inputStream;
		this.size = size;
	}

	public String getContentType() {
		return CONTENT_TYPE;
	}

	public InputStream getInputStream() throws IOException {
		return inputStream;
	}

	/**
	 * @return a name that states the size when it is known
	 */
	public String getName() {
		return size >= 0 ? "stream(" + size + " bytes)" : "stream";
	}

	public OutputStream getOutputStream() throws IOException {
		throw new IOException("Read-only data source");
	}
}
