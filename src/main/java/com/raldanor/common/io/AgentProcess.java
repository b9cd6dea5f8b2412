/*
 * Presents a fixed string as the output of a process that has already ended with a given exit
 * code, so code written against Process can read it without starting anything.
 */
package com.raldanor.common.io;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AgentProcess extends Process {

	private final InputStream inputStream;
	private final int exitCode;
	
	public AgentProcess(final String string) {
		this(string, 0);
	}

	public AgentProcess(final String string, int exitCode) {
		if (string == null) {
			throw new IllegalArgumentException("Input String cannot be null");
		}
		this.inputStream = new BufferedInputStream(org.apache.commons.io.IOUtils.toInputStream(string));
		this.exitCode = exitCode;
	}

	@Override
	public OutputStream getOutputStream() {
		return NullOutputStream.sharedInstance();
	}

	/**
	 * Exit code 0 puts the string on stdout and an empty stream on stderr; any other code swaps
	 * them, so exit 2 gives the text only through getErrorStream.
	 */
	@Override
	public InputStream getInputStream() {
		return (exitCode == 0) ? inputStream : NullInputStream.sharedInstance();
	}

	@Override
	public InputStream getErrorStream() {
		return (exitCode != 0) ? inputStream : NullInputStream.sharedInstance();
	}

	/**
	 * Returns at once, as the process is treated as finished.
	 */
	@Override
	public int waitFor() throws InterruptedException {
		return exitCode;
	}

	@Override
	public int exitValue() {
		return exitCode;
	}

	@Override
	public void destroy() {
		org.apache.commons.io.IOUtils.closeQuietly(inputStream);
	}
	
}
