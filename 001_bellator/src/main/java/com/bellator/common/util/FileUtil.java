package com.bellator.common.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File helpers: whole-file reads and writes, recursive delete, and line-wise regular expression
 * search and replace on text.
 */
public final class FileUtil {

	private static final int BUFFER_SIZE = 8192;

	private FileUtil() {
	}

	/**
	 * Reads the whole file.
	 */
	public static byte[] readFile(String filename) throws IOException {
		return readFile(new File(filename));
	}

	/**
	 * Reads the whole file.
	 */
	public static byte[] readFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		try {
			return readFile(is);
		} finally {
			is.close();
		}
	}

	/**
	 * Reads the stream to its end; the stream is left open.
	 */
	public static byte[] readFile(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(is, out);
		return out.toByteArray();
	}

	/**
	 * Writes the bytes to the file, replacing what it held.
	 */
	public static void writeFile(File file, byte[] data) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * Writes the rest of the stream to the file, replacing what it held; the stream is left open.
	 */
	public static void writeFile(File file, InputStream is) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			copy(is, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Writes the rest of the channel to the file, replacing what it held; the channel is left
	 * open.
	 */
	public static void writeFile(File file, ReadableByteChannel channel) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			FileChannel fileChannel = out.getChannel();
			ByteBuffer buf = ByteBuffer.allocate(BUFFER_SIZE);
			while (channel.read(buf) >= 0) {
				buf.flip();
				while (buf.hasRemaining()) {
					fileChannel.write(buf);
				}
				buf.clear();
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Deletes the directory with everything below it, or the plain file. A missing file is left
	 * alone.
	 *
	 * @return true when nothing remains
	 */
	public static boolean deleteDirectory(File directory) {
		File[] children = directory.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				deleteDirectory(children[i]);
			}
		}
		return directory.delete() || !directory.exists();
	}

	/**
	 * Matches the expression against each line of the text. Each match adds one entry: the whole
	 * match when the expression has no group, the first group's text when it has one, and a
	 * String[] of all the groups' texts when it has several. The stream is read to its end and
	 * closed.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static List searchTextFile(InputStream is, Pattern pattern) throws IOException {
		List matches = new ArrayList();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				Matcher m = pattern.matcher(line);
				while (m.find()) {
					int groups = m.groupCount();
					if (groups == 0) {
						matches.add(m.group());
					} else if (groups == 1) {
						matches.add(m.group(1));
					} else {
						String[] values = new String[groups];
						for (int i = 0; i < groups; i++) {
							values[i] = m.group(i + 1);
						}
						matches.add(values);
					}
				}
			}
		} finally {
			reader.close();
		}
		return matches;
	}

	/**
	 * Replaces group texts in the matches of the expression, line by line. The n-th match in the
	 * text takes its replacements from the n-th map of newValues (group number to new text);
	 * groups the map does not name, and matches beyond the list, stay as they were. Lines end
	 * with "\n" in the result. The stream is read to its end and closed.
	 *
	 * @return the changed text
	 */
	public static InputStream searchAndReplaceTextFile(InputStream is, Pattern pattern,
			List<Map<Integer, String>> newValues) throws IOException {
		StringBuilder result = new StringBuilder();
		int matchIndex = 0;
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				Matcher m = pattern.matcher(line);
				int copied = 0;
				while (m.find()) {
					if (matchIndex < newValues.size()) {
						Map<Integer, String> replacements = newValues.get(matchIndex);
						for (int group = 1; group <= m.groupCount(); group++) {
							if (replacements.containsKey(group) && m.start(group) >= copied) {
								result.append(line, copied, m.start(group));
								result.append(replacements.get(group));
								copied = m.end(group);
							}
						}
					}
					matchIndex++;
				}
				result.append(line.substring(copied)).append('\n');
			}
		} finally {
			reader.close();
		}
		return new ByteArrayInputStream(result.toString().getBytes());
	}

	private static void copy(InputStream is, OutputStream out) throws IOException {
		byte[] buf = new byte[BUFFER_SIZE];
		int read;
		while ((read = is.read(buf)) >= 0) {
			out.write(buf, 0, read);
		}
	}
}
