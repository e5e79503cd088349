/*
 * Keeps one process-wide Settings object built from XML, with optional sections for the local
 * certificate store, a default font path, providers, time stamp, signature, digest, provider
 * settings and a nested section. getInstance loads the resource at DEFAULT_RESOURCE on first use,
 * and falls back to an empty Settings when that resource is absent or fails to parse.
 * readGlobalSettingsFromBuffer replaces the global object with settings parsed from text. parse
 * hands each child of the root element, chosen by local name, to the parser of the matching
 * section class. encodeXML writes the present sections back in a fixed order under a Settings
 * root, and getLocalStore and getAlgorithms create empty defaults when their sections are absent.
 */
package pl.com.galmelix.crypto.settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import pl.com.galmelix.localstore.LocalStore;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * Globalne ustawienia biblioteki czytane z XML: magazyn lokalny certyfikatów, dostawcy kluczy,
 * znacznik czasu, profil podpisu, algorytmy skrótu i kanonikalizacji, czcionka domyślna.
 */
public class Settings {

	public static final String rootTag = "Settings";
	public static final String localStoreTag = "LocalStore";
	public static final String defaultFontTag = "DefaultFont";

	/**
	 * Ustawienia dołączone do biblioteki, używane, gdy nie wczytano innych.
	 */
	public static final String DEFAULT_RESOURCE = "/settings.xml";

	/**
	 * Przełącznik czytany przez klasy ustawień: póki jest ustawiony, czytają i zapisują wszystkie elementy.
	 */
	private static final String[] flags = new String[0];

	/**
	 * Read and written under the class monitor: getInstance is static synchronized, and
	 * readGlobalSettingsFromBuffer synchronizes on Settings.class, which is the same lock.
	 */
	private static Settings instance = null;

	/**
	 * Each section field stays null until parse finds its element, and encodeXML skips the null
	 * ones.
	 */
	private LocalStore localStore = null;
	private String defaultFontFile = null;
	private ProvidersConfig providers = null;
	private TimeStampSettings timeStampSettings = null;
	private SignatureSettings signatureSettings = null;
	private DigestSettings digestSettings = null;
	private ProviderSettings providerSettings = null;
	private NestedSettings cipherSettings = null;

	public static String[] getFlags() {
		return flags;
	}

	/**
	 * Zwraca ustawienia globalne; przy pierwszym użyciu, gdy nie wczytano innych, czyta ustawienia dołączone do biblioteki.
	 */
	public static synchronized Settings getInstance() {
		// Only the first call reads the resource. Later calls, and calls made after
		// readGlobalSettingsFromBuffer has set the instance, return the stored object.
		if (instance == null) {
			Settings settings = null;
			try (InputStream is = Settings.class.getResourceAsStream(DEFAULT_RESOURCE)) {
				if (is != null) {
					settings = parse(new InputSource(is));
				}
			} catch (Exception e) {
				// A failed read is printed but not rethrown, so settings stays null and the caller
				// still gets an object, an empty one.
				e.printStackTrace();
			}
			// A missing resource, which gives a null stream, also ends here with a new empty
			// Settings.
			instance = settings != null ? settings : new Settings();
		}
		return instance;
	}

	/**
	 * Czyta ustawienia z tekstu XML i czyni je ustawieniami globalnymi.
	 */
	public static Settings readGlobalSettingsFromBuffer(String xml) throws XmlException {
		// Parsing runs outside the lock, so malformed text throws XmlException before the current
		// global settings are replaced.
		Settings settings = parse(new InputSource(new StringReader(xml)));
		synchronized (Settings.class) {
			instance = settings;
		}
		return settings;
	}

	private static Settings parse(InputSource source) throws XmlException {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed because parse(Node) matches children by getLocalName,
			// which returns null for elements from a parser that is not namespace aware.
			factory.setNamespaceAware(true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// With DOCTYPE declarations disallowed, any document that carries one fails to parse
			// and surfaces as the XmlException below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(source);
		} catch (Exception e) {
			// Every parser or configuration failure is wrapped, keeping its message.
			throw new XmlException(e.getMessage(), e);
		}
		return parse(document.getDocumentElement());
	}

	/**
	 * Czyta ustawienia z elementu głównego.
	 */
	public static Settings parse(Node node) throws XmlException {
		Settings settings = new Settings();
		NodeList children = node.getChildNodes();
		// Namespaces are not checked and unknown names are ignored. A repeated element replaces
		// the section read before it.
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			String name = child.getLocalName();
			if (name == null) {
				continue;
			}
			if (name.equals(localStoreTag)) {
				settings.localStore = LocalStore.parse(child);
			} else if (name.equals(defaultFontTag)) {
				settings.defaultFontFile = child.getTextContent().trim();
			} else if (name.equals(ProvidersConfig.rootTagName)) {
				settings.providers = ProvidersConfig.parse(child);
			} else if (name.equals(TimeStampSettings.xmlTag)) {
				settings.timeStampSettings = TimeStampSettings.parse(child);
			} else if (name.equals(SignatureSettings.settingsTag)) {
				settings.signatureSettings = SignatureSettings.parse(child);
			} else if (name.equals(DigestSettings.digestTag)) {
				settings.digestSettings = DigestSettings.parseSettings(child);
			} else if (name.equals(ProviderSettings.rootName)) {
				settings.providerSettings = ProviderSettings.parse(child);
			} else if (name.equals(NestedSettings.NAME)) {
				settings.cipherSettings = NestedSettings.fromNode(child);
			}
		}
		return settings;
	}

	/**
	 * Zapisuje ustawienia jako XML.
	 */
	public byte[] encodeXML(String encoding) throws Exception {
		XmlWriter writer = new XmlWriter("", encoding);
		// Only the root gets the XML header. Each section supplies its own bytes, written raw in
		// the same encoding, so the order of these blocks fixes the output order whatever order
		// the input had.
		writer.writeHeaderLine();
		writer.writeStartTag(rootTag, true);
		if (localStore != null) {
			writer.writeRawBytes(localStore.serialize(encoding));
		}
		if (defaultFontFile != null) {
			writer.writeStartTag(defaultFontTag, false);
			writer.writeEscaped(defaultFontFile);
			writer.writeElement(defaultFontTag);
		}
		if (providers != null) {
			writer.writeRawBytes(providers.toXml(encoding));
		}
		if (timeStampSettings != null) {
			writer.writeRawBytes(timeStampSettings.serialize(encoding));
		}
		if (signatureSettings != null) {
			writer.writeRawBytes(signatureSettings.serialize(encoding));
		}
		if (digestSettings != null) {
			// DigestSettings takes an indent argument, left empty here like the writer's own.
			writer.writeRawBytes(digestSettings.serialize("", encoding));
		}
		if (providerSettings != null) {
			writer.writeRawBytes(providerSettings.serialize(encoding));
		}
		if (cipherSettings != null) {
			writer.writeRawBytes(cipherSettings.serialize(encoding));
		}
		writer.writeElement(rootTag);
		return writer.toByteArray();
	}

	/**
	 * Zwraca magazyn lokalny certyfikatów; gdy ustawienia go nie opisują, pusty magazyn.
	 */
	public LocalStore getLocalStore() {
		// The empty store created here is kept, so a later encodeXML writes a LocalStore element
		// even when the source XML had none.
		if (localStore == null) {
			localStore = new LocalStore();
		}
		return localStore;
	}

	public void setLocalStore(LocalStore localStore) {
		this.localStore = localStore;
	}

	/**
	 * Zwraca algorytmy skrótu i kanonikalizacji; gdy ustawienia ich nie opisują, domyślne.
	 */
	public DigestSettings getAlgorithms() {
		// The same lazy default applies: once this is called, the default digest settings belong
		// to this object and encodeXML writes them.
		if (digestSettings == null) {
			digestSettings = new DigestSettings();
		}
		return digestSettings;
	}

	public ProvidersConfig getProviders() {
		return providers;
	}

	public String getDefaultFontFile() {
		return defaultFontFile;
	}

	/**
	 * Otwiera plik czcionki TrueType używanej domyślnie: wskazanej w ustawieniach, a gdy jej brak,
	 * pierwszej czcionki z katalogu czcionek środowiska Java.
	 */
	public static InputStream getDefaultFontFileStream() throws IOException {
		String path = getInstance().getDefaultFontFile();
		// An empty path counts as not set, like a missing DefaultFont element.
		if (path != null && path.length() > 0) {
			return new FileInputStream(path);
		}
		// Falls back to lib/fonts under java.home. listFiles returns null when that directory is
		// missing or unreadable, hence the check, and its order is not specified, so which font
		// counts as first depends on the file system.
		File[] fonts = new File(System.getProperty("java.home"), "lib" + File.separator + "fonts").listFiles();
		if (fonts != null) {
			for (File font : fonts) {
				// Subdirectories are skipped, and the extension test ignores case, so Foo.TTF
				// matches.
				if (font.isFile() && font.getName().toLowerCase().endsWith(".ttf")) {
					return new FileInputStream(font);
				}
			}
		}
		// Reached only when neither the settings nor the runtime's font directory supplies a .ttf
		// file.
		throw new FileNotFoundException("No default font file in settings");
	}
}
