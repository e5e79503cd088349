package pl.com.galmelix.crypto.library.queue;

import java.net.URI;

/**
 * A document waiting in the queue: the XML document itself, the signed data and the
 * signature, each by its location.
 */
public class AttachedDocument {

	private final URI documentUri;
	private final URI dataUri;
	private final URI signatureUri;
	/**
	 * A new document starts at NONE; only the status changes after construction, so only its
	 * accessors are synchronized.
	 */
	private ItemStatus status = ItemStatus.NONE;

	public AttachedDocument(URI documentUri, URI dataUri, URI signatureUri) {
		this.documentUri = documentUri;
		this.dataUri = dataUri;
		this.signatureUri = signatureUri;
	}

	public URI getDocumentUri() {
		return documentUri;
	}

	public URI getDataUri() {
		return dataUri;
	}

	public URI getSignatureUri() {
		return signatureUri;
	}

	public synchronized ItemStatus getStatus() {
		return status;
	}

	public synchronized void setStatus(ItemStatus status) {
		this.status = status;
	}
}
