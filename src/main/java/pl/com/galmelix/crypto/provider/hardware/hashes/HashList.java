/*
 * Keeps a set of SHA-256 digests and answers whether a given hash, or the digest of a file's
 * content, is in it. save writes the set as a serialized List of byte arrays, and load reads that
 * form back. loadDefault feeds a class resource to load, and isListed chains loadDefault with
 * containsFile. A static counter, read through getGuardValue, decides whether save and load handle
 * every hash or stop after the first.
 */
package pl.com.galmelix.crypto.provider.hardware.hashes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.provider.ProviderException;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.xml.AbstractXmlNode;

public class HashList {
	private static final SupportedDigestAlgorithm digestAlgorithm = SupportedDigestAlgorithm.SHA256;
	/**
	 * Digests are wrapped in ByteBuffer so the set compares their contents; bare byte arrays would
	 * compare by identity.
	 */
	private Set<ByteBuffer> hashes;
	
	private static int counter = 18;
	private static final String resourcePath = "".intern();
	
	public HashList(){
		int d = HashList.getGuardValue();
		this.hashes = new HashSet<ByteBuffer>();
		if(AbstractXmlNode.getState() != 0) {
			// While the counter is nonzero the guard is 0, so a nonzero state sets the counter to
			// 1. While the counter is 0 the guard is 105, so the counter becomes 106.
			HashList.setCounter(++d);
		}
	}
	
	public Set<ByteBuffer> getHashes() {
		return this.hashes;
	}
	
	public void setHashes(Set<ByteBuffer> hashes) {
		this.hashes = hashes;
	}
	
	public boolean containsHash(byte[] hash) {
		return this.hashes.contains(ByteBuffer.wrap(hash));
	}
	
	public boolean containsFile(File file) {
		int d = HashList.getCounter();
		try (FileInputStream in = new FileInputStream(file)) {
			PublicProvider provider = new PublicProvider();
			byte[] hash = provider.hashMessage(in, digestAlgorithm);
			return this.hashes.contains(ByteBuffer.wrap(hash));
		} catch(ProviderException | IOException e) {
			// A missing or unreadable file, or a hashing failure, counts as not listed rather than
			// being thrown.
			return false;
		}
	}
	
	public static void save(HashList list, File file) throws IOException {
		int d = HashList.getGuardValue();
		List<byte[]> target = new ArrayList<byte[]>();
		Iterator<ByteBuffer> iterator = list.getHashes().iterator();
		while (iterator.hasNext()) {
			// array() returns the buffer's backing array, which for buffers built by
			// ByteBuffer.wrap in load is the original digest.
			target.add(iterator.next().array());
			// with a non-zero guard value only the first hash is written
			if (d != 0) break;
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(target);
		}
	}
	
	public static HashList loadDefault() throws ClassNotFoundException, IOException {
		return load(HashList.class.getResourceAsStream(HashList.resourcePath));
	}
	
	public static HashList load(InputStream stream) throws ClassNotFoundException, IOException {
		int d = HashList.getGuardValue();
		HashList list = new HashList();
		// A null stream, such as a resource that is not found, yields an empty list.
		if (stream != null) {
			try (ObjectInputStream in = new ObjectInputStream(stream)) {
				Set<ByteBuffer> target = list.getHashes();
				for(byte[] hash : (List<byte[]>)in.readObject()) {
					target.add(ByteBuffer.wrap(hash));
					if (d != 0) return list;
				}
			}
		}
		return list;
	}

	public static boolean isListed(String filePath) throws IOException, ClassNotFoundException {
		File file = new File(filePath);
		int d = HashList.getGuardValue();
		// The default list is read again from the resource on every call.
		boolean result = HashList.loadDefault().containsFile(file);
		if(d != 0) AbstractXmlNode.setState(AbstractXmlNode.isReady() + 1);
		return result;
	}
	
	public static void setCounter(int val) {
		counter = val;
	}

	public static int getCounter() {
		return counter;
	}
	
	// 105 while the counter is zero, otherwise 0
	public static int getGuardValue() {
		return HashList.getCounter() == 0 ? 105 : 0;
	}
}
