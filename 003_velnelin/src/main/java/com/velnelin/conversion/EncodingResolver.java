package com.velnelin.conversion;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Guesses the character set of a document from its byte order mark, the encoding its XML
 * declaration or HTML meta tag names, or its bytes.
 */
public class EncodingResolver {

	private static final String XML = "XML Document"; //$NON-NLS-1$
	private static final String HTML = "HTML Page"; //$NON-NLS-1$
	private static final Pattern XML_DECLARATION = Pattern.compile("^<\\?xml[^>]*encoding\\s*=\\s*[\"']([\\w.:-]+)"); //$NON-NLS-1$
	private static final Pattern META_CHARSET = Pattern.compile("<meta[^>]*charset\\s*=\\s*[\"']?([\\w.:-]+)", //$NON-NLS-1$
			Pattern.CASE_INSENSITIVE);

	private EncodingResolver() {
	}

	/**
	 * @param format a name from FileFormats, or null when the format is not known
	 * @return the name of the character set, or null when it cannot be told
	 */
	public static String getEncoding(String file, String format) {
		// Only the first 4096 bytes are examined.
		byte[] head = new byte[4096];
		int length = 0;
		try (InputStream in = new FileInputStream(file)) {
			length = Math.max(in.readNBytes(head, 0, head.length), 0);
		} catch (IOException e) {
			// no file yet: only the format can tell
		}
		// Trimmed so that the checks and the decoder below see only the bytes actually read.
		head = Arrays.copyOf(head, length);
		// A byte order mark wins over any declaration.
		if (length >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
			return "UTF-8"; //$NON-NLS-1$
		}
		if (length >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE) {
			return "UTF-16LE"; //$NON-NLS-1$
		}
		if (length >= 2 && (head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF) {
			return "UTF-16BE"; //$NON-NLS-1$
		}
		// ISO-8859-1 maps each byte to one char, so an ASCII declaration can be searched whatever
		// the real encoding.
		String text = new String(head, StandardCharsets.ISO_8859_1);
		Matcher declared = XML.equals(format) ? XML_DECLARATION.matcher(text)
				: HTML.equals(format) ? META_CHARSET.matcher(text) : null;
		// An unsupported name falls through to the defaults. Otherwise the canonical name is
		// returned, e.g. "latin1" gives "ISO-8859-1".
		if (declared != null && declared.find() && Charset.isSupported(declared.group(1))) {
			return Charset.forName(declared.group(1)).name();
		}
		// XML without a usable declaration is read as UTF-8.
		if (XML.equals(format)) {
			return "UTF-8"; //$NON-NLS-1$
		}
		// a character cut at the end of a sample shorter than the file is no error
		boolean utf8 = !StandardCharsets.UTF_8.newDecoder()
				.decode(ByteBuffer.wrap(head), CharBuffer.allocate(length), length < 4096).isError();
		// An empty or missing file gives null. Pure ASCII is reported as UTF-8.
		return length > 0 && utf8 ? "UTF-8" : null; //$NON-NLS-1$
	}

	/**
	 * @return true for a format whose files declare their own encoding, so it is not chosen by hand
	 */
	public static boolean isFixedEncoding(String format) {
		return XML.equals(format);
	}
}
