package pl.com.galmelix.crypto.common.utils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.Security;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import pl.com.galmelix.properties.internal.SdkSettings;

/**
 * Pomocnicze operacje na buforach, adresach URI, ścieżkach i plikach tymczasowych.
 */
public class CommonUtils {

	/**
	 * Plik większy niż ta liczba bajtów jest przetwarzany przez plik tymczasowy, a nie w pamięci.
	 */
	public static final long BIG_FILE_SIZE = 64L * 1024 * 1024;

	private static final String TEMP_PREFIX = "sig";
	private static final String TEMP_SUFFIX = ".tmp";
	private static final char[] HEX = "0123456789abcdef".toCharArray();
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	/**
	 * This list is shared by all threads, and every access locks the list itself.
	 */
	private static final List<File> tempFiles = new ArrayList<File>();

	private CommonUtils() {
	}

	/**
	 * Rejestruje dostawcę BouncyCastle, przekazuje ustawienia SDK do właściwości systemowych
	 * i inicjalizuje bibliotekę podpisu XML.
	 */
	public static void setParamsToSystemAndEngine() {
		// The provider is added only once, so repeated calls leave the provider list unchanged.
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		// This property is set before Init.init() so that initialisation sees the setting.
		System.setProperty("org.apache.xml.security.ignoreLineBreaks", String.valueOf(SdkSettings.isXmlOutputOneLine()));
		org.apache.xml.security.Init.init();
	}

	/**
	 * Przygotowuje ścieżkę pliku: rozwija ~ i zmienne ${nazwa} (właściwości systemowe lub zmienne środowiska)
	 * i ujednolica separatory.
	 */
	public static String prepareFilePath(String path) {
		if (path == null) {
			return null;
		}
		String result = path.trim();
		// Only a leading ~ on its own or followed by a separator is expanded, so "~/keys" becomes
		// user.home + "/keys". Forms like "~name" stay unchanged.
		if (result.equals("~") || result.startsWith("~/") || result.startsWith("~\\")) {
			result = System.getProperty("user.home") + result.substring(1);
		}
		Matcher m = VARIABLE.matcher(result);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String name = m.group(1);
			String value = System.getProperty(name);
			if (value == null) {
				value = System.getenv(name);
			}
			// quoteReplacement keeps $ and \ in values literal. An unknown ${name} stays in the
			// path as written; with HOME=/home/x, "${HOME}/a" gives "/home/x/a".
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(sb);
		// Both separators map to the platform one, so on Unix a backslash inside a name also
		// becomes '/'.
		return sb.toString().replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}

	public static boolean compareBuffers(byte[] a, byte[] b) {
		// Two nulls compare equal, but null never equals an array.
		if (a == null || b == null) {
			return a == b;
		}
		if (a.length != b.length) {
			return false;
		}
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) {
				return false;
			}
		}
		return true;
	}

	public static String binToHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			// Masking after the shift drops the sign bits of a negative byte. For example, (byte)
			// 0xA5 gives "a5".
			sb.append(HEX[(data[i] >> 4) & 0x0f]);
			sb.append(HEX[data[i] & 0x0f]);
		}
		return sb.toString();
	}

	public static String binToB64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static boolean isURIFile(URI uri) {
		// A URI without a scheme counts as a local file path.
		return uri != null && (uri.getScheme() == null || uri.getScheme().equalsIgnoreCase("file"));
	}

	public static boolean isURIHttp(URI uri) {
		return uri != null && uri.getScheme() != null
				&& (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https"));
	}

	/**
	 * @return true, gdy URI niesie dane w sobie (schemat data:, RFC 2397)
	 */
	public static boolean isURIDataBuffer(URI uri) {
		return uri != null && uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("data");
	}

	/**
	 * @return true dla pliku większego niż {@link #BIG_FILE_SIZE}
	 */
	public static boolean isBigFile(URI uri) {
		if (!isURIFile(uri) || uri.getPath() == null) {
			return false;
		}
		File file = toFile(uri);
		// Only regular files strictly larger than 64 MiB (67,108,864 bytes) count. Directories and
		// missing files give false.
		return file.isFile() && file.length() > BIG_FILE_SIZE;
	}

	/**
	 * Zwraca nazwę pliku (ostatni człon ścieżki, zdekodowany).
	 */
	public static String getFileNameFromURI(URI uri) {
		// An opaque URI has no path, so its scheme-specific part is used instead. Trailing slashes
		// are dropped: "/a/b/" gives "b".
		return lastSegment(uri.getPath() != null ? uri.getPath() : uri.getSchemeSpecificPart());
	}

	/**
	 * Zwraca nazwę pliku w postaci do użycia w URI (ostatni człon ścieżki, niezdekodowany).
	 */
	public static String getURIFileNameFromURI(URI uri) {
		return lastSegment(uri.getRawPath() != null ? uri.getRawPath() : uri.getRawSchemeSpecificPart());
	}

	/**
	 * Zwraca katalog nadrzędny wskazanego zasobu.
	 *
	 * @param uri zasób
	 * @param trailingSeparator czy ścieżka wyniku ma kończyć się separatorem (potrzebne do rozwiązywania odwołań względnych)
	 * @param absolute czy względny URI pliku zamienić na bezwzględny (względem katalogu bieżącego)
	 * @return URI katalogu nadrzędnego lub null, gdy zasób nie ma ścieżki
	 */
	public static URI getURIParent(URI uri, boolean trailingSeparator, boolean absolute) {
		if (uri == null || uri.isOpaque() || uri.getPath() == null || uri.getPath().length() == 0) {
			return null;
		}
		// For "/a/b.txt", resolve(".") gives "/a/". For a directory path "/a/b/", resolve("..")
		// gives "/a/".
		URI parent = uri.getPath().endsWith("/") ? uri.resolve("..") : uri.resolve(".");
		if (absolute && !parent.isAbsolute() && isURIFile(parent)) {
			// A relative file URI is made absolute against the current directory. An empty parent
			// path stands for the current directory itself.
			parent = new File(parent.getPath().length() == 0 ? "." : parent.getPath()).getAbsoluteFile().toURI().normalize();
		}
		String path = parent.getRawPath();
		if (trailingSeparator && !path.endsWith("/")) {
			path = path + "/";
		} else if (!trailingSeparator && path.length() > 1 && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		StringBuilder sb = new StringBuilder();
		if (parent.getScheme() != null) {
			sb.append(parent.getScheme()).append(':');
		}
		if (parent.getRawAuthority() != null) {
			sb.append("//").append(parent.getRawAuthority());
		} else if (parent.getScheme() != null && path.startsWith("/")) {
			sb.append("//");
		}
		sb.append(path);
		// The URI is rebuilt from raw parts, which keeps percent-escapes in the path and drops any
		// query or fragment.
		return URI.create(sb.toString());
	}

	/**
	 * Zwraca opis zasobu do komunikatów: ścieżkę pliku albo pełny URI.
	 */
	public static String uriToDisplay(URI uri) {
		if (uri == null) {
			return "";
		}
		if (isURIFile(uri) && uri.getPath() != null) {
			return toFile(uri).getPath();
		}
		return uri.toString();
	}

	/**
	 * Tworzy plik tymczasowy usuwany przez {@link #cleanTemp()} i przy zakończeniu programu.
	 */
	public static File getTemporaryFile() throws IOException {
		File file = File.createTempFile(TEMP_PREFIX, TEMP_SUFFIX);
		// deleteOnExit also removes files that cleanTemp could not delete. Each call registers one
		// more path with the JVM until exit.
		file.deleteOnExit();
		synchronized (tempFiles) {
			tempFiles.add(file);
		}
		return file;
	}

	/**
	 * Usuwa pliki tymczasowe utworzone przez {@link #getTemporaryFile()}.
	 */
	public static void cleanTemp() {
		synchronized (tempFiles) {
			// The loop walks backwards so that remove(i) does not shift entries still to visit.
			// Files that could not be deleted stay listed for a later call.
			for (int i = tempFiles.size() - 1; i >= 0; i--) {
				File file = tempFiles.get(i);
				if (!file.exists() || file.delete()) {
					tempFiles.remove(i);
				}
			}
		}
	}

	private static File toFile(URI uri) {
		return new File(uri.getPath());
	}

	private static String lastSegment(String path) {
		// A null path gives an empty name, and a path without '/' is returned whole.
		if (path == null) {
			return "";
		}
		String p = path;
		// The length check keeps a lone "/", so the root gives an empty name.
		while (p.length() > 1 && p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		int slash = p.lastIndexOf('/');
		return slash >= 0 ? p.substring(slash + 1) : p;
	}
}
