package pl.com.galmelix.crypto.provider.external;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.ProviderException;
import pl.com.galmelix.crypto.provider.SoftwareProvider;

/**
 * Software provider for PKCS#12 key stores handed over by address from outside the settings
 * (a tool's own key files), not named among the configured providers.
 * Password handlers tell its keys by this type.
 */
public class ExternalTool extends SoftwareProvider {

	/**
	 * The addresses accepted so far. A non-empty list means the key stores are already set.
	 */
	private final List<URI> uris = new ArrayList<URI>();

	public ExternalTool() {
		super(ExternalTool.class.getSimpleName());
	}

	/**
	 * Sets the key stores: a file address is read when the provider opens,
	 * any other address (http, jar...) is read now.
	 * 
	 * @param uris - the addresses of the PKCS#12 key stores
	 * @throws IOException when a key store can't be read
	 */
	public synchronized void setUris(List<URI> uris) throws IOException {
		// The stores can be set only once. An empty list leaves this list empty, so a later call
		// is still accepted.
		if (!this.uris.isEmpty()) {
			throw new IllegalStateException("The key stores of the tool are already set");
		}
		for (URI uri : uris) {
			if ("file".equalsIgnoreCase(uri.getScheme())) {
				addKeyFile(uri);
			} else {
				InputStream in = uri.toURL().openStream();
				try {
					addKeyBuffer(in.readAllBytes());
				} finally {
					in.close();
				}
			}
			// An address is recorded only after its store was added. If a later address fails, the
			// earlier ones stay set.
			this.uris.add(uri);
		}
	}

	/**
	 * Lists the keys, opening the key stores first if needed.
	 * 
	 * @throws java.security.ProviderException when a key store can't be opened
	 */
	@Override
	public synchronized List<KeyCertInfo> getKeyCertList() {
		try {
			return super.getKeyCertList();
		} catch (ProviderException e) {
			// The checked provider error is carried as the unchecked
			// java.security.ProviderException, with the original as its cause.
			throw new java.security.ProviderException(e.getMessage(), e);
		}
	}
}
