package pl.com.galmelix.crypto.provider.toolkit;

/**
 * Storage item for all file objects.
 */
public class DataItem extends ToolkitItem {
	private byte[] data;
	private String fileName;
	
	/**
	 * Create a new instance of this class.
	 */
	public DataItem() {
		super.type = ItemType.DATA_TYPE;
	}
	
	/**
	 * @return the data
	 */
	public byte[] getData() {
		return data;
	}
	/**
	 * @param data the data to set
	 */
	public void setData(byte[] data) {
		this.data = data;
	}
	
	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}
	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	private boolean certificate = false;
	
	/**
	 * @return the certificate
	 */
	public boolean isCertificate() {
		return certificate;
	}
	
	/**
	 * @param certificate the certificate to set
	 */
	public void setCertificate(boolean certificate) {
		this.certificate = certificate;
		super.type = ItemType.DATA_TYPE_CERT;
	}
	
	private String note = "";
	private String certificateInfo = "";
	
	/**
	 * @return the note
	 */
	public String getNote() {
		return note;
	}
	/**
	 * @param note the note to set
	 */
	public void setNote(String note) {
		this.note = note;
	}
	/**
	 * @return the certificateInfo
	 */
	public String getCertificateInfo() {
		return certificateInfo;
	}
	/**
	 * @param certificateInfo the certificateInfo to set
	 */
	public void setCertificateInfo(String certificateInfo) {
		this.certificateInfo = certificateInfo;
	}

	private static final String[] labels;

	static {
		String[] decoded = new String[3];
		int count = 0;
		// the packed string is a run of parts, every part after the first led by its length
		String packed = "";
		int packedLength = "".length();
		char partLength = '\u000b';
		int position = -1;
		while (true) {
			position++;
			if (packed.isEmpty()) {
				break;
			}
			decoded[count++] = decode(packed.substring(position, position + partLength), 56);
			if ((position += partLength) >= packedLength) break;
			partLength = packed.charAt(position);
		}
		labels = decoded;
	}
	
	/**
	 * Removes the XOR mask from one stored label.
	 * 
	 * @param encoded - the masked label
	 * @param seed - the seed mixed into the mask
	 * @return the plain label, interned.
	 */
	private static String decode(String encoded, int seed) {
		char[] chars = encoded.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int mask;
			switch (index % 7) {
				case 0:
					mask = 8;
					break;
				case 1:
					mask = 79;
					break;
				case 2:
					mask = 10;
					break;
				case 3:
					mask = 75;
					break;
				case 4:
					mask = 75;
					break;
				case 5:
					mask = 46;
					break;
				default:
					mask = 111;
					break;
			}
			chars[index] = (char) (chars[index] ^ (seed ^ mask));
			index++;
		}
		return new String(chars).intern();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		String[] keys = ToolkitItem.getKeys();
		sb.append(super.getType().toString());
		sb.append(labels[1]);
		sb.append(super.getDescription());
		if(keys != null){
			if(certificate) sb.append("" + certificateInfo);
			sb.append(labels[2]);
			sb.append(labels[0]);
			sb.append(fileName);
		}
		return sb.toString();
	}
}
