/*
 * Holds a base64-binary signature element whose type constant and serialization name come from a
 * static string table built once when the class loads. The static block turns encoded text into
 * interned strings. Slot 0 becomes BASE64_BINARY_TYPE, and slot 1 is the name that encodeXML
 * passes to the inherited serialize method.
 */
package pl.com.galmelix.xml.tasks;

import pl.com.galmelix.xml.model.SignatureElement;

public abstract class AbstractBase64Binary extends SignatureElement {
	/**
	 * This table is shared by every instance and is filled by the static block before
	 * BASE64_BINARY_TYPE is read from it.
	 */
	private static final String[] lookupStrings;
	static{
		// decodes the XOR-obfuscated lookup strings
		String temp[] = new String[2];
		int tempIndex = 0;
		String texts = "";
		char[] xorcik;
		int e;
		char[] buffer;
		char encodedText;
		int textLength = texts.length();
		int blockSize = 12;
		int stop = -1;
		while (true){
			++stop;
			if (texts.isEmpty()) {
				break;
			}
			// Each block is blockSize chars long and starts at stop. After a block, the char at
			// the new stop gives the length of the next block, so the text interleaves length
			// markers with payload.
			xorcik = texts.substring(stop,stop+blockSize).toCharArray();
			e = 'N';
			buffer = xorcik;
			// Each char is XORed with e and with a key chosen by its position mod 7, so position 7
			// reuses the key of position 0. Because buffer aliases xorcik, the decoded chars end
			// up in the interned string.
			for (int i=0; i<xorcik.length; i++) {
				switch(i%7){
					case 0:
						encodedText = xorcik[i];
						xorcik[i] = (char) (encodedText^(e^'?'));
					break;
					case 1:
						encodedText = xorcik[i];
						xorcik[i] = (char) (encodedText^(e^'5'));
					break;
					case 2:
						encodedText = xorcik[i];
						xorcik[i] = (char) (encodedText^(e^'J'));
					break;
					case 3:
						encodedText = xorcik[i];
						xorcik[i] = (char) (encodedText^(e^'I'));
					break;
					case 4:
						encodedText = xorcik[i];
						xorcik[i] = (char) (encodedText^(e^'\033'));
					break;
					case 5:
						encodedText = xorcik[i];
						xorcik[i] = (char) (encodedText^(e^'S'));
					break;
					default:
						encodedText = xorcik[i];
						xorcik[i] = (char) (encodedText^(e^'3'));
					break;
				}
			}
			String resultString = new String(buffer).intern();
			temp[tempIndex++] = resultString;
			stop += blockSize;
			if (stop<textLength)
				blockSize = texts.charAt(stop);
			else
				break;
		}
		lookupStrings = temp;
		BASE64_BINARY_TYPE = lookupStrings[0];
	}
	public static final String BASE64_BINARY_TYPE;

	public byte[] encodeXML(String encoding, String ident)
	{
		return serialize(lookupStrings[1], encoding, ident);
	}
}
