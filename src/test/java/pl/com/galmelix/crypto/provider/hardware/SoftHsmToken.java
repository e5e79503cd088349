package pl.com.galmelix.crypto.provider.hardware;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import org.junit.jupiter.api.Assumptions;

import com.sun.jna.Library;
import com.sun.jna.Native;

import pl.com.galmelix.crypto.library.adapters.SmartCardAdapter;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.toolkit.TokenDescription;
import pl.com.galmelix.localstore.LocalStore;

/**
 * The SoftHSM2 token of the test JVM, made once under target/: SoftHSM2 reads its configuration when the
 * PKCS#11 module is first initialized, and the module stays initialized for the process. Keys are put on
 * it with {@code softhsm2-util --import}, as a user puts them; a test class is skipped without softhsm2.
 */
public final class SoftHsmToken {

	public static final String LABEL = "test-token";
	public static final String PIN = "1234";

	/** The C library's setenv: SoftHSM2 reads SOFTHSM2_CONF from the process environment. */
	public interface CLibrary extends Library {
		int setenv(String name, String value, int overwrite);
	}

	private static File module;
	private static Path folder;

	private SoftHsmToken() {
	}

	/** @return the SoftHSM2 PKCS#11 module, the token made */
	public static synchronized File module() throws Exception {
		if (module != null) {
			return module;
		}
		File found = null;
		for (String path : new String[] { "/usr/lib/softhsm/libsofthsm2.so", "/usr/lib/x86_64-linux-gnu/softhsm/libsofthsm2.so",
				"/usr/lib/aarch64-linux-gnu/softhsm/libsofthsm2.so" }) {
			if (found == null && new File(path).isFile()) {
				found = new File(path);
			}
		}
		Assumptions.assumeTrue(found != null && new File("/usr/bin/softhsm2-util").canExecute(), "softhsm2 is not installed");
		folder = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "softhsm");
		Path conf = folder.resolve("softhsm2.conf");
		Files.writeString(conf, "directories.tokendir = " + Files.createDirectories(folder.resolve("tokens")).toAbsolutePath()
				+ "\nobjectstore.backend = file\nlog.level = ERROR\n");
		Native.load("c", CLibrary.class).setenv("SOFTHSM2_CONF", conf.toAbsolutePath().toString(), 1);
		run("--init-token", "--free", "--label", LABEL, "--so-pin", "87654321", "--pin", PIN);
		module = found;
		return module;
	}

	/** Puts the key (and its public key) on the token under the label and identifier, from a PKCS#8 file. */
	public static void importKey(PrivateKey key, String label, byte[] id) throws Exception {
		module();
		Path pem = Files.createTempFile(folder, "key", ".pem");
		Files.writeString(pem, "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(key.getEncoded())
				+ "\n-----END PRIVATE KEY-----\n");
		run("--import", pem.toString(), "--token", LABEL, "--label", label, "--id", HexFormat.of().formatHex(id), "--pin", PIN);
	}

	/**
	 * Puts the key on the token (softhsm2-util) and its certificate with it (SmartCardAdapter.storeCertificate).
	 *
	 * @return the key as the token's provider lists it
	 */
	public static KeyCertInfo listedKey(KeyPair keys, X509Certificate certificate, String label) throws Exception {
		byte[] id = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
		importKey(keys.getPrivate(), label, id);
		SmartCardAdapter adapter = new SmartCardAdapter(new LocalStore(), module());
		try {
			TokenDescription token = adapter.listTokens().stream().filter(t -> LABEL.equals(t.getTokenLabel())).findFirst()
					.orElseThrow();
			adapter.openToken(token);
			adapter.storeCertificate(token, certificate.getEncoded());
		} finally {
			adapter.close();
		}
		return new HardwareProvider2(module().getPath()).getKeyCertList().stream().filter(k -> Arrays.equals(id, k.getCertID()))
				.findFirst().orElseThrow();
	}

	private static void run(String... arguments) throws Exception {
		String[] command = new String[arguments.length + 1];
		command[0] = "softhsm2-util";
		System.arraycopy(arguments, 0, command, 1, arguments.length);
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
		pb.environment().put("SOFTHSM2_CONF", folder.resolve("softhsm2.conf").toAbsolutePath().toString());
		Process process = pb.start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor(), output);
	}
}
