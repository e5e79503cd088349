package pl.com.galmelix.crypto.provider;

import java.io.File;
import java.net.URI;

import pl.com.galmelix.crypto.provider.hardware.HardwareProvider2;

/**
 * Urządzenie sprzętowe z ustawień: nazwa, biblioteka PKCS#11 wskazana adresem
 * i opcjonalnie numer gniazda, do którego dostawca się ogranicza.
 */
public class HardwareProvider extends HardwareProvider2 {

	private final String name;
	private final URI location;

	public HardwareProvider(String name, URI location) {
		// A URI with no scheme or the file scheme becomes an absolute local path, with relative
		// paths resolved against the working directory. Any other scheme is passed on as the whole
		// URI string.
		super(location.getScheme() == null || "file".equals(location.getScheme())
				? new File(location.getPath()).getAbsolutePath() : location.toString());
		this.name = name;
		this.location = location;
	}

	public String getName() {
		return name;
	}

	public URI getLocation() {
		return location;
	}
}
