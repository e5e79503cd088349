package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

public class SignatureFormat extends SignatureElement  {	
	public final static String formatA;

	public final static String formatB;

	public final static String formatC;

	public final static String formatD;

	public final static String formatE;

	public final static String formatF;

	public final static String formatG;

	public final static String formatH;

	public final static String formatI;

	public final static String formatJ;

	public final static String formatK;

	public final static String formatL;

	public final static String formatM;

	public final static String formatN;

	public final static String formatO;

	public final static String formatP;

	public final static String formatQ;

	public final static String formatR;

	public final static String formatS;

	public final static String formatT;

	public final static String formatU;

	public final static String formatW;

	public final static String formatX;

	public final static String formatY;

	public final static String formatZ;

	public final static String formatT2;

	public final static String formatU2;

	public final static String formatS2;

	public final static String formatR2;

	public final static String formatQ2;

	public final static String formatP2;

	public final static String formatO2;

	public final static String formatN2;

	public final static String formatM2;

	public final static String formatL2;

	public final static String formatK2;

	public final static String formatJ2;

	public final static String formatI2;

	public final static String elementName;

	public final static String formatV;

	private static final String[] strings;

	static {
		// decode the string table: two blocks of length-prefixed chunks, each with its own xor key
		String[] ss = new String[71];
		int count = 0;
		String s = "";
		int length = "".length();
		char chunkLength = ',';
		int pos = -1;
		int key = 81;
		boolean secondBlock = false;
		while (true) {
			pos++;
			if (s.isEmpty()) {
				break;
			}
			char[] cs = s.substring(pos, pos + chunkLength).toCharArray();
			int charCount = cs.length;
			int index = 0;
			do {
				cs[index] ^= key ^ switch (index % 7) {
				case 0: 
					yield 35;
				case 1: 
					yield 105;
				case 2: 
					yield 112;
				case 3: 
					yield 124;
				case 4: 
					yield 71;
				case 5:
					yield 88;
				default:
					yield 109;
				};
				index++;
			} while (index < charCount);

			ss[count++] = new String(cs).intern();
			if ((pos += chunkLength) < length) {
				chunkLength = s.charAt(pos);
				continue;
			}
			if (secondBlock)
				break;
			s = "";
			length = "".length();
			chunkLength = '\u0007';
			pos = -1;
			key = 73;
			secondBlock = true;
		}

		strings = ss;
		formatA = strings[68];
		formatB = strings[13];
		formatC = strings[69];
		formatD = strings[11];
		formatE = strings[44];
		formatF = strings[28];
		formatG = strings[29];
		formatH = strings[27];
		formatI = strings[38];
		formatJ = strings[47];
		formatK = strings[23];
		formatL = strings[64];
		formatM = strings[60];
		formatN = strings[45];
		formatO = strings[25];
		formatP = strings[1];
		formatQ = strings[4];
		formatR = strings[46];
		formatS = strings[17];
		formatT = strings[37];
		formatU = strings[36];
		formatW = strings[19];
		formatX = strings[54];
		formatY = strings[58];
		formatZ = strings[41];
		formatT2 = strings[3];
		formatU2 = strings[51];
		formatS2 = strings[20];
		formatR2 = strings[5];
		formatQ2 = strings[55];
		formatP2 = strings[53];
		formatO2 = strings[52];
		formatN2 = strings[15];
		formatM2 = strings[43];
		formatL2 = strings[18];
		formatK2 = strings[34];
		formatJ2 = strings[6];
		formatI2 = strings[14];
		elementName = strings[16];
		formatV = strings[9];
	}

	/**
	 * Encode string into byte array
	 * 
	 * @param content
	 * @return array of bytes
	 */
	public byte[] encodeXML(String documentName, String content)  {
		return serialize( strings[62], documentName, content);
	}

	public static SignatureFormat decode(Node node) throws XmlException {
		if (!(node.getLocalName().equals(elementName)))
			throw new XmlException(strings[0]);
		SignatureFormat formatElement = new SignatureFormat();
		formatElement.setNode(node);
		Node fileNode = node.getChildNodes().item(0);
		if (fileNode != null) {
			String data = fileNode.getNodeValue();
			formatElement.setValue(XmlTransformer.identity(data));
		} else
			formatElement.setValue("");
		return formatElement;
	}

	public static boolean isXAdes(String format) {
		return format.equalsIgnoreCase(strings[66])
				|| format.equalsIgnoreCase(strings[30])
				|| format.equalsIgnoreCase(strings[40])
				|| format.equalsIgnoreCase(strings[59])
				|| format.equalsIgnoreCase(strings[10])
				|| format.equalsIgnoreCase(strings[63])
				|| format.equalsIgnoreCase(strings[57])
				|| format.equalsIgnoreCase(strings[48])
				|| format.equalsIgnoreCase(strings[49])
				|| format.equalsIgnoreCase(strings[39])
				|| format.equalsIgnoreCase(strings[26])
				|| format.equalsIgnoreCase(strings[65]);
	}

	public static boolean isPkcs7(String format) {
		return format.equalsIgnoreCase(strings[50])
				|| format.equalsIgnoreCase(strings[7])
				|| format.equalsIgnoreCase(strings[31])
				|| format.equalsIgnoreCase(strings[33])
				|| format.equalsIgnoreCase(strings[67])
				|| format.equalsIgnoreCase(strings[2])
				|| format.equalsIgnoreCase(strings[56])
				|| format.equalsIgnoreCase(strings[24]);
	}

	public static boolean isPAdES(String format) {
		return format.equalsIgnoreCase(strings[35])
				|| format.equalsIgnoreCase(strings[42])
				|| format.equalsIgnoreCase(strings[21])
				|| format.equalsIgnoreCase(strings[32])
				|| format.equalsIgnoreCase(strings[12]);
	}

	public static boolean isASIC(String format) {
		return format.equalsIgnoreCase(strings[8])
				|| format.equalsIgnoreCase(strings[22])
				|| format.equalsIgnoreCase(strings[70])
				|| format.equalsIgnoreCase(strings[61]);
	}
}
