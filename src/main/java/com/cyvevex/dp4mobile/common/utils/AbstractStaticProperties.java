package com.cyvevex.dp4mobile.common.utils;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Process-wide properties table; a subclass must assign instance before getInstance, lookup or
 * loadAll are called.
 */
public abstract class AbstractStaticProperties extends Hashtable<String, String> {

	private static final long serialVersionUID = -1684735638319855339L;

	protected static AbstractStaticProperties instance;

	public static AbstractStaticProperties getInstance() {

		if (AbstractStaticProperties.instance == null)
			throw new IllegalStateException("AbstractStaticProperties not initialized");

		return AbstractStaticProperties.instance;
	}

	/**
	 * Returns null when the key is absent; throws IllegalStateException if not initialised.
	 */
	public static String lookup(final String key) {

		return AbstractStaticProperties.getInstance().get(key);
	}

	/**
	 * Parses one key=value line and stores the pair.
	 */
	private void parseLine(byte[] line, int length) {

		String text;
		// Capped to match the 640-byte read buffer in load.
		if (length > 640) {
			length = 640;
		}

		try {
			// Falls back to the platform charset if the UTF-8 decode throws.
			text = new String(line, 0, length, "UTF-8");
		} catch (Exception e) {
			text = new String(line, 0, length);
		}

		text = text.trim();

		// Empty lines are ignored
		if (text.length() == 0) {
			return;
		}
		// So are comments, designated by # at the beginning of the line
		if (text.charAt(0) == '#') {
			return;
		}

		// Now retrieve the key-value pair. The equal sign (=) separates the
		// key from the value.

		final int equalPos = text.indexOf('=');
		// Any non-comment line without '=' aborts the whole load.
		if (equalPos == -1) {
			throw new IllegalArgumentException();
		} else {

			final String key = text.substring(0, equalPos).trim();
			String value = text.substring(equalPos + 1).trim();
			final StringBuffer convertedData = new StringBuffer();

			// Convert all \\uHHHH into char values. HHHH is the hexadecimal
			// value of the character.
			do {
				final int index = value.indexOf("\\u");
				if (index != -1) {
					convertedData.append(value.substring(0, index));
					final int shift = index + 6;
					try {
						int number = Integer.parseInt(value.substring(index + 2, shift), 16);
						convertedData.append((char) number);
						value = value.substring(shift);
					} catch (StringIndexOutOfBoundsException | NumberFormatException e) {
						// Not an escape: kept as it is, and the rest of the value is still read.
						convertedData.append("\\u");
						value = value.substring(index + 2);
					}
				} else {
					convertedData.append(value);
					break;
				}
			} while (true);
			this.put(key, convertedData.toString());
		}
	}

	/**
	 * Loads properties from the specified InputStream.
	 */
	public void load(InputStream inputStream) throws IOException {

		final byte[] line = new byte[640];
		int lineLength = 0;
		boolean escapedCr = false;

		while (true) {

			int c = inputStream.read();
			// The LF of a CRLF break that a backslash escapes belongs to that break.
			if (escapedCr && c == '\n') {
				c = inputStream.read();
			}
			escapedCr = false;

			// A line that reaches 640 bytes is parsed as it is, and the bytes that follow start a
			// new line.
			if (c == '\n' || c == '\r' || c == -1 || lineLength >= 640) {
				parseLine(line, lineLength);
				lineLength = 0;
				if (c == -1) {
					break;
				}
				if (c == '\n' || c == '\r')
					continue;
			}

			// A # anywhere, not only at the start, ends the line; the text before it is still
			// parsed.
			if (c == '#') {
				while ((c = inputStream.read()) != -1) {
					if (c == '\r' || c == '\n') {
						break;
					}
				}
				parseLine(line, lineLength);
				lineLength = 0;
				if (c == -1) {
					break;
				}
				continue;
			}

			// The limit 638 leaves room for the two-byte escape; past it, the backslash is stored
			// as a literal.
			if (c == '\\' && lineLength < 638) {
				c = inputStream.read();
				switch (c) {
				case -1:
					// A trailing backslash ends the input without parsing the pending line
					return;
				// A backslash before a line break joins the next line onto this one.
				case '\r':
				case '\n':
					escapedCr = (c == '\r');
					c = -1;
					break;
				case 'n':
					c = '\n';
					break;
				case 'r':
					c = '\r';
					break;
				case 't':
					c = '\t';
					break;
				case '#':
					c = '#';
					break;
				case 'u':
					if (lineLength < 634) {
						line[lineLength++] = (byte) '\\';
						line[lineLength++] = (byte) 'u';
						lineLength += Math.max(inputStream.read(line, lineLength, 4), 0);
					} else {
						line[lineLength++] = (byte) 'u';
					}
					continue;
				case '\\':
					c = '\\';
					break;
				// Backslash with any other character drops both characters.
				default:
					continue;
				}
				if (c == -1)
					continue;
			}
			line[lineLength++] = (byte) c;
		}
	}

	protected abstract InputStream openStream() throws ControllerException;

	/**
	 * Any failure, including a parse error, is wrapped in ControllerException; the stream is
	 * always closed and close errors are ignored.
	 */
	public void loadAll() throws ControllerException {

		// Create the stream
		InputStream inputStream = null;
		try {
			inputStream = AbstractStaticProperties.instance.openStream();

			// Finally load the properties
			AbstractStaticProperties.instance.load(inputStream);

		} catch (Exception e) {
			throw new ControllerException("An internal error occured", e);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
