/*
 * Pairs a queued document with the bytes read for its document, signed data and signature, which
 * DocumentBatch.export writes to the archive; export skips any of the three that is null.
 */
package pl.com.galmelix.crypto.library.queue;

/**
 * The contents of a queued document, read for export.
 */
public class ItemData {

	private final AttachedDocument attachedDocument;
	private final byte[] data;
	private final byte[] signature;
	private final byte[] document;

	/**
	 * The byte arrays come in the order data, signature, document, not the order export writes
	 * them.
	 */
	public ItemData(AttachedDocument attachedDocument, byte[] data, byte[] signature, byte[] document) {
		this.attachedDocument = attachedDocument;
		this.data = data;
		this.signature = signature;
		this.document = document;
	}

	public AttachedDocument getAttachedDocument() {
		return attachedDocument;
	}

	public byte[] getData() {
		return data;
	}

	public byte[] getSignature() {
		return signature;
	}

	public byte[] getDocument() {
		return document;
	}
}
