package pl.alvotec.escape;

import java.io.IOException;
import java.io.StringReader;

public class StringCodec {
	private static final String[] strings;

	static {
		// the texts are stored XOR-encoded in length-prefixed segments of two packed parts
		String[] decoded = new String[6];
		int count = 0;
		String[] packedParts = { "", "" };
		int[] keys = { 40, 118 };
		for (int part = 0; part < packedParts.length; part++) {
			String packed = packedParts[part];
			int key = keys[part];
			char segmentLength = '\u0002';
			int position = -1;
			while (true) {
				position++;
				if (packed.isEmpty()) {
					break;
				}
				char[] chars = packed.substring(position, position + segmentLength).toCharArray();
				int index = 0;
				do {
					int mask;
					switch (index % 7) {
						case 0:
							mask = 94;
							break;
						case 1:
							mask = 51;
							break;
						case 2:
							mask = 100;
							break;
						case 3:
							mask = 43;
							break;
						case 4:
							mask = 124;
							break;
						case 5:
							mask = 106;
							break;
						default:
							mask = 84;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				} while (index < chars.length);
				decoded[count++] = new String(chars).intern();
				position += segmentLength;
				if (position >= packed.length())
					break;
				segmentLength = packed.charAt(position);
			}
		}
		strings = decoded;
	}

public static String encode(String value) {
		return escapeText(convert(value, true));
	}
	
	public static String decode(String value) {
		return unescapeText(convert(value, false));
	}
	
	public static String encodeRaw(String value) {
		return convert(value, true);
	}
	
	public static String convert(String str, boolean encode) {
		if (str == null)
			return "";
		if (str.equals(""))
			return "";
		try {
			String value = collapseEmpty(str);
			StringBuilder result = new StringBuilder();
			 // if there are comma separated values...
			int start = 0;
			int searchFrom = 0;
			int nextStart = 0;
			int count = 0;
			while ((nextStart = value.indexOf(',', searchFrom)) >= 0) {
				count += countQuotes(value, searchFrom, nextStart);
				if (nextStart > 0 && value.charAt(nextStart - 1) != '\\' && count % 2 == 0) {
					String part = value.substring(start, nextStart).trim();
					result.append(convertSegments(part, encode)).append("");
					start = nextStart + 1;
					count = 0;
				}
				searchFrom = nextStart + 1;
			}
			// the last segment is appended without a separator
			result.append(convertSegments(trimValue(value.substring(start)), encode));
			return result.toString();
		} catch (IOException e) {
			// will not occur because string reader is used
		}
		return str;
	}

	static String convertSegments(String str, boolean encode) throws IOException {
		StringBuilder result = new StringBuilder();
		int start = 0;
		int searchFrom = 0;
		int nextStart = 0;
		int count = 0;
		while ((nextStart = str.indexOf('+', searchFrom)) >= 0) {
			count += countQuotes(str, searchFrom, nextStart);
			if (nextStart > 0 && str.charAt(nextStart - 1) != '\\'
					&& count % 2 == 0) {
				String splittedPart = trimValue(str.substring(start,
						nextStart));
				result.append(convertPair(splittedPart, encode)).append("");
				start = nextStart + 1;
				count = 0;
			}
			searchFrom = nextStart + 1;
		}
		// the last segment is appended without a separator
		String splittedPart = trimValue(str.substring(start));
		result.append(convertPair(splittedPart, encode));
		return result.toString();
	}

	static String convertPair(String str, boolean encode) throws IOException {
		int equalsMarker = str.indexOf('=');
		// ==> there is a '=' marker
		if (equalsMarker != -1) {
			// an escaped '=' leaves the pair unchanged
			if (equalsMarker > 0 && str.charAt(equalsMarker - 1) == '\\')
				return str;
			String key = stripPrefix(str.substring(0, equalsMarker));
			String value;
			// key starts with a digit: value is taken as it is
			if (key.charAt(0) >= '0' && key.charAt(0) <= '9') {
				value = str.substring(equalsMarker + 1);
			}
			// otherwise the value is unquoted
			else
				value = unquote(str.substring(equalsMarker + 1), encode);
			return key + "" + value;
		}
		// no '=' available, so the string is returned unchanged
		return str;
	}
    
    static String stripPrefix(String code) {
		String res = code.toUpperCase().trim();
		if (res.startsWith(strings[3])) {
			res = res.substring(3);
		}
		return res;
	}

	static String unquote(String str, boolean encode) throws IOException {
		String res = trimValue(str);
		if (res.startsWith("")) {
			// drop the enclosing characters and escape special characters
			int ch;
			StringBuilder out = new StringBuilder();
			StringReader input = new StringReader(res.substring(1, res.length() - 1));
			while ((ch = input.read()) > -1) {
				if ((char) ch == ',') {
					out.append('\\');
				} else if ((char) ch == '=') {
					out.append('\\');
				} else if ((char) ch == '+') {
					out.append('\\');
				} else if ((char) ch == '<') {
					out.append('\\');
				} else if ((char) ch == '>') {
					out.append('\\');
				} else if ((char) ch == '#') {
					out.append('\\');
				} else if ((char) ch == ';') {
					out.append('\\');
				}
				out.append((char) ch);
			}
			res = trimValue(out.toString());
		}
		if (encode) {
			if (res.startsWith("")) {
				res = '\\' + res;
			}
		} else if (res.startsWith(strings[2])) {
			res = res.substring(1);
		}
		return res;
	}

	static String escapeText(String value) {
		try {
			return unescapeSpaces(escapeControlChars(value));
		} catch (Exception e) {
			return value;
		}
	}

	static String unescapeText(String str) {
		try {
			return replaceTokens(decodeHexEscapes(str));
		} catch (Exception e) {
			return str;
		}
	}

	static String decodeHexEscapes(String str) throws IOException {
		StringBuilder result = new StringBuilder();
		StringReader input = new StringReader(str);
		int ch;
		while ((ch = input.read()) > -1) {
			if ((char) ch == '\\') {
				result.append((char) ch); // append escape char
				char firstNibble = (char) input.read();
				char secondNibble = (char) input.read();
				char value;
				if ((((firstNibble >= '0') && (firstNibble <= '9'))
						|| ((firstNibble >= 'A') && (firstNibble <= 'F'))
						|| ((firstNibble >= 'a') && (firstNibble <= 'f')))
						&& (((secondNibble >= '0') && (secondNibble <= '9'))
								|| ((secondNibble >= 'A') && (secondNibble <= 'F')) || ((secondNibble >= 'a') && (secondNibble <= 'f')))) {
					// 2 hexadecimal characters as hex escape sequence
					String encoded = "" + firstNibble + secondNibble;
					value = (char) Integer.parseInt(encoded, 16);
					result.append(value);
				} else {
					// all other characters are kept verbatim
					result.append(firstNibble);
					result.append(secondNibble);
				}
			} else {
				result.append((char) ch);
			}
		}
		return result.toString();
	}

	static String escapeControlChars(String str) throws IOException {
		StringBuilder result = new StringBuilder();
		StringReader input = new StringReader(str);
		int ch;
		while ((ch = input.read()) > -1) {
			if (ch < 32) {
				result.append('\\').append(ch < 16 ? "0" : "").append(Integer.toHexString(ch));
			} else {
				result.append((char) ch);
			}
		}
		return result.toString();
	}

	static String unescapeSpaces(String str) throws IOException {
		StringBuilder result = new StringBuilder();
		StringReader input = new StringReader(str);
		int ch;
		while ((ch = input.read()) > -1) {
			if ((char) ch == '\\') {
				char nextChar = (char) input.read();
				if (nextChar == ' ') {
					result.append('\\').append(strings[4]);
				} else {
					result.append('\\').append(nextChar);
				}
			} else {
				result.append((char) ch);
			}
		}
		return result.toString();
	}

	static String replaceTokens(String value) {
		StringBuilder result = new StringBuilder();
		int fromIndex = 0;
		int nextStartPos = 0;
		while ((nextStartPos = value.indexOf(strings[1], fromIndex)) >= 0) {
			String first = trimValue(value.substring(fromIndex, nextStartPos));
			result.append(first).append(strings[5]);
			fromIndex = (nextStartPos + 3);
		}	
		// the rest after the last token is appended as it is
		result.append(value.substring(fromIndex));
		return result.toString();
	}
	
	static String collapseEmpty(String s) {
		return replaceUnescaped(s, "", "");
	}
	
	static String replaceUnescaped(String s, String needle, String replacement) {
		int nextStartPos;
		int count = 0;
		int startPos = 0;
		int segmentStart = 0;
		StringBuilder result = new StringBuilder();
		while ((nextStartPos = s.indexOf(needle, startPos)) >= 0) {
			count += countQuotes(s, startPos, nextStartPos);
			if (nextStartPos > 0 && s.charAt(nextStartPos - 1) != '\\'
					&& count % 2 == 0) {
				result.append(trimValue(s.substring(segmentStart, nextStartPos)))
						.append(replacement);
				segmentStart = nextStartPos + 1;
				count = 0;
			}
			startPos = nextStartPos + 1;
		
		}
		result.append(trimValue(s.substring(segmentStart)));
		return result.toString();
	}

	private static int countQuotes(String str, int start, int end) {
		int count = 0;
		for (int index = start; index < end; index++) {
			char ch = str.charAt(index);
			if (ch == '\"')
				count++;
		}
		return count;
	}

	static String trimValue(String str) {
		String trimmed = str.trim();
		int trimLen = trimmed.length();
		int len = str.indexOf(trimmed) + trimLen;
		if (str.length() > len && trimmed.endsWith("") && !trimmed.endsWith(strings[0]) && str.charAt(len) == ' ') {
			trimmed = trimmed + " ";
		}
		return trimmed;
	}
}
