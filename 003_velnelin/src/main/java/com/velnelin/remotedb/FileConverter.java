/*
 * Moves file contents to and from hex strings, using the same byte-to-hex mapping as Crypto.
 */
package com.velnelin.remotedb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileConverter {

	public static String File2String(File file, boolean keep) throws IOException {
		FileInputStream input = new FileInputStream(file);
		byte[] array = new byte[2048];
		int read = 0;
		StringBuffer buffer = new StringBuffer();
		// Each byte becomes two hex digits, with negative bytes mapped to 128–255 as in Crypto.
		while ((read = input.read(array)) > 0) {
			int ch;
			for (int i = 0; i < read; i++) {
				ch = array[i];
				if (ch < 0) {
					ch = -1 * ch + 127;
				}
				String str = Integer.toHexString(ch);
				if (str.length() < 2) {
					str = "0" + str;
				}
				buffer.append(str);
				str = null;
			}
		}
		input.close();
		// When keep is false, the source file is deleted after it has been read.
		if (!keep) {
			file.delete();
		}
		return buffer.toString();
	}

	/**
	 * Writes the decoded bytes to a new temp file; an empty string yields an empty file.
	 */
	public static File String2File(String string) throws IOException {
		File file = File.createTempFile("temp", ".tmp");
		FileOutputStream output = new FileOutputStream(file);
		byte[] bytes = Crypto.toByteArray(string);
		if (bytes != null) {
			output.write(bytes);
		}
		output.close();
		return file;
	}
}
