package pl.com.galmelix.io;

import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Splits an S/MIME message into the signed content and the signature.
 * <ul>
 * <li>multipart/signed (RFC 1847): the first body part, with its headers, is the signed content,
 * the second one holds the PKCS#7 signature;</li>
 * <li>application/pkcs7-mime: the body is the PKCS#7 signed data, holding the content itself.</li>
 * </ul>
 * Base64 and quoted-printable transfer encodings of the signature are undone.
 */
public class HeaderSniffer {

	private static final String CONTENT_TYPE = "content-type";

	private static final String TRANSFER_ENCODING = "content-transfer-encoding";

	/** Set while lines are read byte by byte rather than split at line breaks; never in normal use. */
	private static volatile boolean active = false;

	private final byte[] data;

	private final Map<String, String> headers;

	private byte[] signedContent;

	private byte[] signatureData;

	public HeaderSniffer(byte[] data) throws MimeParseException {
		if (data == null)
			throw new MimeParseException(CONTENT_TYPE);

		this.data = data;
		LineInputStream in = new LineInputStream(data);
		this.headers = readHeaders(in);
		int bodyStart = in.getPosition();

		String contentType = headers.get(CONTENT_TYPE);
		if (contentType == null)
			throw new MimeParseException(CONTENT_TYPE);

		// Every multipart subtype takes the RFC 1847 path. A PKCS#7 type makes the whole body the
		// signature, with no separate content.
		String mimeType = mimeType(contentType);
		if (mimeType.startsWith("multipart/"))
			parseMultipart(contentType, bodyStart);
		else if (mimeType.endsWith("/pkcs7-mime") || mimeType.endsWith("/x-pkcs7-mime")
				|| mimeType.endsWith("/pkcs7-signature") || mimeType.endsWith("/x-pkcs7-signature")) {
			signatureData = decodeBody(headers.get(TRANSFER_ENCODING), bodyStart, data.length);
			signedContent = null;
		} else
			throw new MimeParseException(contentType);
	}

	/**
	 * @return whether line reading is switched to byte by byte mode
	 */
	public static boolean isActive() {
		return active;
	}

	/**
	 * @return the signed body part exactly as it stands in the message, headers included;
	 *         null when the content is held inside the signature
	 */
	public byte[] getSignedContent() {
		return signedContent;
	}

	/**
	 * @return the DER bytes of the PKCS#7 signature
	 */
	public byte[] getSignatureData() {
		return signatureData;
	}

	private void parseMultipart(String contentType, int bodyStart) throws MimeParseException {
		String boundary = parameter(contentType, "boundary");
		if (boundary == null || boundary.isEmpty())
			throw new MimeParseException(contentType);

		String delimiter = "--" + boundary;
		String closeDelimiter = delimiter + "--";

		// find the delimiter lines: [start of line, start of next line]
		int[][] delimiters = new int[3][];
		int found = 0;
		LineInputStream in = new LineInputStream(data, bodyStart, data.length - bodyStart);
		int lineStart = in.getPosition();
		String line;
		// Up to three delimiter lines are collected. The first two must be the plain delimiter,
		// and only the third may be the close delimiter.
		while (found < 3 && (line = in.readLine()) != null) {
			// Trailing whitespace after a delimiter is tolerated.
			String trimmed = rtrim(line);
			if (trimmed.equals(delimiter) || (found == 2 && trimmed.equals(closeDelimiter)))
				delimiters[found++] = new int[] { lineStart, in.getPosition() };
			else if (trimmed.equals(closeDelimiter))
				break;
			lineStart = in.getPosition();
		}
		if (found < 2)
			throw new MimeParseException(delimiter);

		int contentStart = delimiters[0][1];
		// Example: for "--b\r\nHello\r\n--b" the content is "Hello". The CRLF before the delimiter
		// is not part of it.
		int contentEnd = beforeLineBreak(delimiters[1][0], contentStart);
		signedContent = Arrays.copyOfRange(data, contentStart, contentEnd);

		int partStart = delimiters[1][1];
		// Without a closing delimiter, the signature part runs to the end of the data.
		int partEnd = found == 3 ? beforeLineBreak(delimiters[2][0], partStart) : data.length;
		LineInputStream part = new LineInputStream(data, partStart, partEnd - partStart);
		Map<String, String> partHeaders = readHeaders(part);
		signatureData = decodeBody(partHeaders.get(TRANSFER_ENCODING), part.getPosition(), partEnd);
	}

	/**
	 * Reads header lines up to the first empty line, joining folded lines.
	 * Names are kept in lower case.
	 */
	private static Map<String, String> readHeaders(LineInputStream in) {
		Map<String, String> result = new LinkedHashMap<>();
		String name = null;
		StringBuilder value = null;
		String line;
		// Reading stops at the first empty line, so the stream is left at the body.
		while ((line = in.readLine()) != null && !line.isEmpty()) {
			// A continuation line is joined with one space. It only counts as one after a valid
			// header.
			if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && value != null) {
				value.append(' ').append(line.trim());
				continue;
			}
			if (name != null)
				result.put(name, value.toString().trim());
			int colon = line.indexOf(':');
			// A line with no colon, or one that starts with it, is dropped together with any
			// header still open.
			if (colon <= 0) {
				name = null;
				value = null;
				continue;
			}
			name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
			value = new StringBuilder(line.substring(colon + 1));
		}
		if (name != null)
			result.put(name, value.toString().trim());
		return result;
	}

	private byte[] decodeBody(String encoding, int start, int end) {
		// When the headers run past end, the body is empty instead of copyOfRange failing on from
		// > to.
		byte[] body = Arrays.copyOfRange(data, start, Math.max(start, end));
		String enc = encoding == null ? "" : encoding.trim().toLowerCase(Locale.ROOT);
		if (enc.equals("base64"))
			return Base64.getMimeDecoder().decode(body);
		if (enc.equals("quoted-printable"))
			return decodeQuotedPrintable(body);
		// 7bit, 8bit, binary and unknown encodings are returned unchanged.
		return body;
	}

	private static byte[] decodeQuotedPrintable(byte[] body) {
		// Decoded output is never longer than the input, so body.length is enough.
		byte[] out = new byte[body.length];
		int n = 0;
		for (int i = 0; i < body.length; i++) {
			byte b = body[i];
			if (b == '=' && i + 1 < body.length) {
				// "=\r\n" and "=\n" are removed entirely.
				if (body[i + 1] == '\r' || body[i + 1] == '\n') {
					// soft line break
					i++;
					if (body[i] == '\r' && i + 1 < body.length && body[i + 1] == '\n')
						i++;
					continue;
				}
				if (i + 2 < body.length) {
					int hi = Character.digit(body[i + 1], 16);
					int lo = Character.digit(body[i + 2], 16);
					// Example: "=41" becomes the byte 0x41. A bad escape such as "=ZZ", or a
					// trailing "=", is copied as is.
					if (hi >= 0 && lo >= 0) {
						out[n++] = (byte) ((hi << 4) | lo);
						i += 2;
						continue;
					}
				}
			}
			out[n++] = b;
		}
		return Arrays.copyOf(out, n);
	}

	/**
	 * @return the position before the line break that ends just before the given position
	 *         (the line break before a delimiter belongs to the delimiter)
	 */
	private int beforeLineBreak(int position, int lowest) {
		int end = position;
		// At most one LF and then one CR are removed. The result is never below lowest, so an
		// empty part stays empty.
		if (end > lowest && data[end - 1] == '\n')
			end--;
		if (end > lowest && data[end - 1] == '\r')
			end--;
		return end;
	}

	private static String mimeType(String contentType) {
		int semicolon = contentType.indexOf(';');
		// Example: "Multipart/Signed; boundary=x" gives "multipart/signed".
		String type = semicolon < 0 ? contentType : contentType.substring(0, semicolon);
		return type.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * @return the value of a parameter of a header value, unquoted, or null
	 */
	private static String parameter(String headerValue, String name) {
		String[] parts = headerValue.split(";");
		// Index 0 is the type itself. The first parameter with a case-insensitive match wins, and
		// quotes are removed only when they enclose the value.
		for (int i = 1; i < parts.length; i++) {
			String part = parts[i].trim();
			int eq = part.indexOf('=');
			if (eq <= 0 || !part.substring(0, eq).trim().equalsIgnoreCase(name))
				continue;
			String value = part.substring(eq + 1).trim();
			if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
				value = value.substring(1, value.length() - 1);
			return value;
		}
		return null;
	}

	private static String rtrim(String s) {
		int end = s.length();
		while (end > 0 && Character.isWhitespace(s.charAt(end - 1)))
			end--;
		return s.substring(0, end);
	}
}
