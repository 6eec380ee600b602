package com.velnelin.installer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a process's output on its own thread, so the process never blocks on a full pipe, and keeps
 * the text for getResult once the thread has been joined.
 */
public class StreamReader extends Thread {

	private InputStream stream;
	/**
	 * This is read by another thread, but only after join.
	 */
	private StringBuffer result = new StringBuffer();

	public StreamReader(InputStream stream) {
		this.stream = stream;
	}

	@Override
	public void run() {
		try {
			// Decodes with the platform default charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			String line;
			while ((line = reader.readLine()) != null) {
				// Every line, including the last, ends with '\n' whatever the process wrote.
				result.append(line);
				result.append('\n');
			}
			reader.close();
		} catch (IOException e) {
			// A read error ends up in the result as text, indistinguishable from output.
			result.append(e.getMessage());
		}
	}

	public String getResult() {
		return result.toString();
	}
}
