package pl.com.galmelix.crypto.provider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.com.galmelix.crypto.provider.hardware.HardwareProvider2;
import pl.com.galmelix.crypto.provider.interfaces.IPrivateProvider;
import pl.com.galmelix.crypto.settings.ProviderStore;
import pl.com.galmelix.properties.internal.SdkSettings;

/**
 * Rejestr dostawców kluczy prywatnych. Przy pierwszym użyciu, gdy ustawienia pozwalają
 * na zewnętrzne biblioteki, rejestruje dostawcę PKCS#11 dla każdej biblioteki z magazynu dostawców.
 */
public class ProviderManager {

	private static ProviderManager instance = null;

	private final List<IPrivateProvider> providers = new ArrayList<IPrivateProvider>();

	private ProviderManager() {
	}

	/**
	 * Creation and the first load happen under the class lock, so concurrent first callers share
	 * one instance that is loaded once.
	 */
	public static synchronized ProviderManager getInstance() {
		if (instance == null) {
			instance = new ProviderManager();
			instance.loadExternalProviders();
		}
		return instance;
	}

	/**
	 * @return kopia listy zarejestrowanych dostawców
	 */
	public synchronized List<IPrivateProvider> getProviders() {
		// A copy, so callers can iterate while providers are added or removed.
		return new ArrayList<IPrivateProvider>(providers);
	}

	public synchronized void addProvider(IPrivateProvider provider) {
		// Null and an already registered provider are ignored.
		if (provider != null && !providers.contains(provider)) {
			providers.add(provider);
		}
	}

	public synchronized boolean removeProvider(IPrivateProvider provider) {
		return providers.remove(provider);
	}

	/**
	 * Dodaje dostawców PKCS#11 dla bibliotek z magazynu dostawców, których jeszcze nie ma na liście.
	 */
	public synchronized void loadExternalProviders() {
		// With external libraries disabled in the settings, nothing is added.
		if (!SdkSettings.isUseExternalProviders()) {
			return;
		}
		try {
			for (NamedUri namedUri : ProviderStore.loadProviders()) {
				// Only the URI path is used, made absolute, so it compares equal to the library
				// names of registered providers.
				String path = new File(namedUri.getUri().getPath()).getAbsolutePath();
				// Repeated calls add no second provider for a library already registered as
				// hardware.
				if (findLibrary(path) == null) {
					providers.add(new HardwareProvider2(path));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private IPrivateProvider findLibrary(String libraryName) {
		for (IPrivateProvider provider : providers) {
			// Only hardware providers are compared. Software providers may share a name without
			// matching.
			if (provider.isHardware() && libraryName.equals(provider.getLibraryName())) {
				return provider;
			}
		}
		return null;
	}
}
