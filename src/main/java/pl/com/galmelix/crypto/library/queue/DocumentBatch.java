package pl.com.galmelix.crypto.library.queue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Queued documents exported together, up to a number of items.
 */
public class DocumentBatch {

	/**
	 * With zero or a negative limit, add never takes an item.
	 */
	private final int maxItemCount;
	private final List<ItemData> items = new ArrayList<ItemData>();

	public DocumentBatch(int maxItemCount) {
		this.maxItemCount = maxItemCount;
	}

	/**
	 * @return true when the item was taken, false when the batch is full
	 */
	public boolean add(ItemData item) {
		// A full batch refuses the item and leaves it with the caller; nothing is dropped
		// silently.
		if (items.size() >= maxItemCount) {
			return false;
		}
		items.add(item);
		return true;
	}

	public int size() {
		return items.size();
	}

	/**
	 * Sets the status of every document in the batch.
	 */
	public void setStatus(ItemStatus status) {
		for (ItemData item : items) {
			item.getAttachedDocument().setStatus(status);
		}
	}

	/**
	 * @return a ZIP archive with a folder for each item (by its position) holding the document,
	 *         the data and the signature under their own file names
	 */
	public byte[] export() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The ZIP stream is closed before toByteArray so its central directory is written; reading
		// the buffer inside the try would give a truncated archive.
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (int i = 0; i < items.size(); i++) {
				ItemData item = items.get(i);
				AttachedDocument document = item.getAttachedDocument();
				write(zip, i, document.getDocumentUri(), "document", item.getDocument());
				write(zip, i, document.getDataUri(), "data", item.getData());
				write(zip, i, document.getSignatureUri(), "signature", item.getSignature());
			}
		}
		return out.toByteArray();
	}

	private static void write(ZipOutputStream zip, int index, URI location, String fallbackName, byte[] content)
			throws IOException {
		// Absent content adds no entry, so an item may have fewer than three files in the archive.
		if (content == null) {
			return;
		}
		String name = fallbackName;
		if (location != null && location.getPath() != null) {
			String path = location.getPath();
			// The file name follows the last '/'. For example, item 2 with a signature at
			// file:/a/b/doc.xades becomes entry "2/signature-doc.xades"; a path ending in '/'
			// gives an empty name and just "2/signature".
			String fileName = path.substring(path.lastIndexOf('/') + 1);
			if (!fileName.isEmpty()) {
				name = fallbackName + "-" + fileName;
			}
		}
		// The index folder keeps items with the same file names from clashing in the archive.
		zip.putNextEntry(new ZipEntry(index + "/" + name));
		zip.write(content);
		zip.closeEntry();
	}
}
