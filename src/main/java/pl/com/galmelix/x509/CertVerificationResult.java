/*
 * Holds the outcome of checking one certificate for signing use and renders it, along with the
 * certificate's main fields, as an XML document. verify builds an instance by running a
 * CertVerifier and recording either a fixed success text or the exception message. toXml then
 * reads the certificate info, label, ok flag and detail and emits one text element per value under
 * a single root. certInfo must be set before toXml, because every certificate field is read
 * through it.
 */
package pl.com.galmelix.x509;

import java.io.UnsupportedEncodingException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.mozilla.jss.asn1.InvalidBERException;

import pl.com.galmelix.crypto.common.utils.DateUtils;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.ProviderException;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.DomBuilder;

public class CertVerificationResult {

	private KeyCertInfo certInfo;
	private String label;
	/**
	 * ok starts as true and detail as an empty string, so an instance from the no-argument
	 * constructor reads as a success until verify or a setter changes it.
	 */
	private boolean ok = true;
	private String detail = "";
	/**
	 * Element names and fixed texts used by toXml and verify, looked up by index and filled once
	 * by the static initializer.
	 */
	private static final String[] STRINGS;

	// Decodes the packed string table used below.
	static {
		String[] table = new String[13];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		int chunkLength = 6;
		int pos = -1;
		int seed = 65;
		boolean lastBlock = false;
		while (true) {
			pos++;
			if (packed.isEmpty()) {
				break;
			}
			// A chunk is chunkLength characters starting just after the length character, which
			// the earlier pos++ stepped over.
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			int k = 0;
			do {
				int key;
				switch (k % 7) {
					case 0:
						key = 43;
						break;
					case 1:
						key = 25;
						break;
					case 2:
						key = 110;
						break;
					case 3:
						key = 16;
						break;
					case 4:
						key = 54;
						break;
					case 5:
						key = 50;
						break;
					default:
						key = 15;
						break;
				}
				// Each character is XORed with the block's seed combined with a key that cycles
				// through seven values by position within the chunk.
				chars[k] = (char) (chars[k] ^ (seed ^ key));
				k++;
			} while (k < chars.length);
			table[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < packedLength) {
				// While characters remain, the character right after a chunk holds the length of
				// the next chunk.
				chunkLength = packed.charAt(pos);
				continue;
			}
			if (lastBlock) {
				break;
			}
			// After the first block runs out, the loop switches to a second block with its own
			// chunk length and seed; lastBlock makes the loop stop once that block ends.
			packed = "";
			packedLength = "".length();
			chunkLength = 12;
			pos = -1;
			seed = 14;
			lastBlock = true;
		}
		STRINGS = table;
	}
	
	public CertVerificationResult() {
	}
	
	/**
	 * Values are stored as given; label stays null until setLabel is called.
	 */
	public CertVerificationResult(KeyCertInfo certInfo, boolean ok, String detail) {
		setCertInfo(certInfo);
		this.ok = ok;
		this.detail = detail;
	}
	
	public KeyCertInfo getCertInfo() {
		return certInfo;
	}
	
	public void setCertInfo(KeyCertInfo certInfo) {
		this.certInfo = certInfo;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public boolean isOk() {
		return ok;
	}
	
	public void setOk(boolean ok) {
		this.ok = ok;
	}
	
	public String getDetail() {
		return detail;
	}
	
	public void setDetail(String detail) {
		this.detail = detail;
	}
	
	/**
	 * Appends, in this order: subject and issuer as extended RFC 2253 names, serial, key usage,
	 * both validity dates formatted in UTC, the certificate bytes Base64-encoded, module serial
	 * number, label, the ok flag as "true" or "false", and detail.
	 */
	public String toXml() throws ParserConfigurationException,
			UnsupportedEncodingException, TransformerException,
			InvalidBERException, ProviderException {

		AbstractXmlNode[] handlers = CodedException.getHandlers();
		
		DomBuilder db = new DomBuilder(STRINGS[5]);
		db.appendToRoot(db.createTextElement(STRINGS[6], certInfo
				.getCertDecoded().getInfo().getSubject()
				.getExtendedInterpretedRFC2253()));
		db.appendToRoot(db.createTextElement(STRINGS[0], certInfo
				.getCertDecoded().getInfo().getIssuer()
				.getExtendedInterpretedRFC2253()));
		db.appendToRoot(db.createTextElement(STRINGS[3], certInfo.getSerial()));
		db.appendToRoot(db.createTextElement(STRINGS[10], certInfo.getKeyUsage()));
		db.appendToRoot(db.createTextElement(STRINGS[4],
			DateUtils.formatDateUtc(certInfo.getValidityNotBefore())));
		db.appendToRoot(db.createTextElement(STRINGS[9],
			DateUtils.formatDateUtc(certInfo.getValidityNotAfter())));
		db.appendToRoot(db.createTextElement(STRINGS[8], new PublicProvider()
				.binToB64(certInfo.getCert())));
		db.appendToRoot(db.createTextElement(STRINGS[2], certInfo
				.getModuleSerialNumber()));
		db.appendToRoot(db.createTextElement(STRINGS[11], label));
		db.appendToRoot(db.createTextElement(STRINGS[1], Boolean.toString(ok)));
		db.appendToRoot(db.createTextElement(STRINGS[7], detail));

		String xml = db.toXmlString();
		// Runs only when handlers are set, after the XML string is built, so the returned text is
		// not affected by the state change.
		if (handlers != null) {
			AbstractXmlNode.setState(AbstractXmlNode.getState() + 1);
		}

		return xml;

	}
	
	/**
	 * Checks the decoded certificate for the signing purpose. Any exception marks the result as
	 * failed and uses the exception message as the detail, which can be null when the exception
	 * carries no message.
	 */
	public static CertVerificationResult verify(KeyCertInfo certInfo,
			CertVerifier cv) {
		CertVerificationResult result = new CertVerificationResult();
		result.setCertInfo(certInfo);
		try {
			cv.verifyCertificate(certInfo.getCertDecoded(), true, CertVerifier.PURPOSE_SIGNING, null);
			result.setDetail(STRINGS[12]);
		} catch (Exception ex) {
			result.setDetail(ex.getMessage());
			result.setOk(false);
		}
		return result;
	}	
	
}
