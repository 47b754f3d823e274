package com.bellator.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Runs operating system commands and collects their output.
 */
public final class RuntimeUtil {

	private RuntimeUtil() {
	}

	/**
	 * Runs the command line (split at white space, as by Runtime.exec).
	 *
	 * @param command the command line
	 * @param envp the environment as name=value entries; null to inherit this process's
	 * @param output receives standard output when waiting; may be null
	 * @param error receives standard error when waiting; may be null
	 * @param wait true to wait for the command to end
	 * @param executor runs the output readers; null to start a thread for each
	 * @return the exit value; 0 when not waiting
	 */
	public static int executeCommand(String command, String[] envp, StringBuffer output, StringBuffer error,
			boolean wait, ExecutorService executor) throws IOException, InterruptedException {
		return run(Runtime.getRuntime().exec(command, envp), output, error, wait, executor);
	}

	/**
	 * Runs the command given as program and arguments.
	 *
	 * @see #executeCommand(String, String[], StringBuffer, StringBuffer, boolean, ExecutorService)
	 */
	public static int executeCommand(String[] command, String[] envp, StringBuffer output, StringBuffer error,
			boolean wait, ExecutorService executor) throws IOException, InterruptedException {
		return run(Runtime.getRuntime().exec(command, envp), output, error, wait, executor);
	}

	/**
	 * Runs the command given as program and arguments in the working directory (null for this
	 * process's), writing its output to the writers.
	 *
	 * @see #executeCommand(String, String[], StringBuffer, StringBuffer, boolean, ExecutorService)
	 */
	public static int executeCommand(String[] command, String[] envp, File workingDir, Writer output, Writer error,
			boolean wait, ExecutorService executor) throws IOException, InterruptedException {
		Process process = Runtime.getRuntime().exec(command, envp, workingDir);
		process.getOutputStream().close();
		Future<?> out = pump(process.getInputStream(), output, executor);
		Future<?> err = pump(process.getErrorStream(), error, executor);
		if (!wait) {
			return 0;
		}
		int exitValue = process.waitFor();
		finish(out);
		finish(err);
		return exitValue;
	}

	private static int run(Process process, StringBuffer output, StringBuffer error, boolean wait,
			ExecutorService executor) throws IOException, InterruptedException {
		process.getOutputStream().close();
		StringWriter out = new StringWriter();
		StringWriter err = new StringWriter();
		Future<?> outPump = pump(process.getInputStream(), out, executor);
		Future<?> errPump = pump(process.getErrorStream(), err, executor);
		if (!wait) {
			return 0;
		}
		int exitValue = process.waitFor();
		finish(outPump);
		finish(errPump);
		if (output != null) {
			output.append(out.getBuffer());
		}
		if (error != null) {
			error.append(err.getBuffer());
		}
		return exitValue;
	}

	/**
	 * Reads the stream to its end on the executor (or a new thread), copying it to the writer
	 * when there is one, so the process never blocks on a full pipe.
	 */
	private static Future<?> pump(final InputStream is, final Writer writer, ExecutorService executor) {
		FutureTask<Object> task = new FutureTask<Object>(new Runnable() {
			public void run() {
				try {
					Reader reader = new InputStreamReader(is);
					try {
						char[] buf = new char[4096];
						int read;
						while ((read = reader.read(buf)) >= 0) {
							if (writer != null) {
								writer.write(buf, 0, read);
							}
						}
						if (writer != null) {
							writer.flush();
						}
					} finally {
						reader.close();
					}
				} catch (IOException e) {
					throw new IllegalStateException("Error reading command output", e);
				}
			}
		}, null);
		if (executor != null) {
			executor.execute(task);
		} else {
			Thread thread = new Thread(task, "RuntimeUtil output reader");
			thread.setDaemon(true);
			thread.start();
		}
		return task;
	}

	private static void finish(Future<?> pump) throws IOException, InterruptedException {
		try {
			pump.get();
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause != null && cause.getCause() instanceof IOException) {
				throw (IOException) cause.getCause();
			}
			throw new IOException("Error reading command output", cause);
		}
	}
}
