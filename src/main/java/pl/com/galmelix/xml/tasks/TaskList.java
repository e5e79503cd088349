package pl.com.galmelix.xml.tasks;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.util.StringUtil;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.tasks.details.SignatureBlock;

/**
 * The Class TaskList.
 */
public class TaskList extends AbstractXmlNode {

	/** The root tag. */
	public final static String rootTag;
	
	/** The verifying tasks list. */
	private ArrayList<VerifyingTask> verifyingTasks = new ArrayList<VerifyingTask>();
	
	/** The signing tasks list. */
	private ArrayList<SigningTask> signingTasks = new ArrayList<SigningTask>();	
	
	/** The timestamp tasks list. */
	private ArrayList<SignatureBlock> timeStampingTasks = new ArrayList<SignatureBlock>();
	
	/** The e-archiwum tasks list. */
	private ArrayList<EArchiwumTask> eArchiwumTasks = new ArrayList<EArchiwumTask>();

	
	
	/** The encrypting tasks list. */
	private ArrayList<EncryptingTask> encryptingTasks = new ArrayList<EncryptingTask>();
	
	/** The decrypting tasks list. */
	private ArrayList<DecryptingTask> decryptingTasks = new ArrayList<DecryptingTask>();
	
	/** The log params. */
	private LogParams logParams = null;
	
	/** The encoding. */
	String encoding = strings[5];
	
	/**
	 * Gets the verifying task list.
	 *
	 * @return the verifying task list
	 */
	public ArrayList<VerifyingTask> getVerifyingTaskList() {
		return verifyingTasks;
	}
	
	/**
	 * Gets the signing task list.
	 *
	 * @return the signing task list
	 */
	public ArrayList<SigningTask> getSigningTaskList() {
		return signingTasks;
	}
	
	/**
	 * Gets the time stamping task list.
	 *
	 * @return the time stamping task list
	 */
	public ArrayList<SignatureBlock>getTimeStampingTaskList()
	{
		return timeStampingTasks;
	}
	
	/**
	 * Gets the e archiwum task list.
	 *
	 * @return the e archiwum task list
	 */
	public ArrayList<EArchiwumTask>geteArchiwumTaskList()
	{
		return eArchiwumTasks;
	}
	
	/**
	 * Gets the encrypting task list.
	 *
	 * @return the encrypting task list
	 */
	public ArrayList<EncryptingTask> getEncryptingTaskList() {
		return encryptingTasks;
	}
	
	/**
	 * Gets the decrypting task list.
	 *
	 * @return the decrypting task list
	 */
	public ArrayList<DecryptingTask> getDecryptingTaskList() {
		return decryptingTasks;
	}
	
	/**
	 * Sets the decrypting task list.
	 *
	 * @param decryptingTaskList the new decrypting task list
	 */
	public void setDecryptingTaskList(ArrayList<DecryptingTask> decryptingTaskList) {
		this.decryptingTasks = decryptingTaskList;
	}
	
	/**
	 * Gets the verifying tasks.
	 *
	 * @return the verifying tasks
	 */
	public VerifyingTask[] getVerifyingTasks() {
		VerifyingTask[] res = new VerifyingTask[verifyingTasks.size()];
		return verifyingTasks.toArray(res);
	}

	/**
	 * Gets the signing tasks.
	 *
	 * @return the signing tasks
	 */
	public SigningTask[] getSigningTasks()
	{
		SigningTask[] res = new SigningTask[signingTasks.size()];
		return signingTasks.toArray(res);
	}
	
	/**
	 * Gets the time stamping tasks.
	 *
	 * @return the time stamping tasks
	 */
	public SignatureBlock[] getTimeStampingTasks()
	{
		SignatureBlock[] res = new SignatureBlock[timeStampingTasks.size()];
		return timeStampingTasks.toArray(res);
	}
	
	/**
	 * Gets the e archiwum tasks.
	 *
	 * @return the e archiwum tasks
	 */
	public EArchiwumTask[] geteArchiwumTasks()
	{
		EArchiwumTask[] res = new EArchiwumTask[eArchiwumTasks.size()];
		return eArchiwumTasks.toArray(res);
	}
	
	/**
	 * Encodes the task list as XML.
	 *
	 * @param namespace the namespace
	 * @return the encoded XML
	 */
	public byte[] encodeXML(String namespace) {
		String sessionKey = DataObject.getSessionKey();
		XmlWriter xml = new XmlWriter(namespace,encoding);
		xml.writeTextChecked(StringUtil.replace(strings[4], strings[9], encoding), true);
		
		xml.writeStartTag(strings[11], initialized);
		VerifyingTask veryifyingTasks[] = getVerifyingTasks();
		if ((sessionKey==null)&&(veryifyingTasks.length > 0)) {
			for (int i=0; i<veryifyingTasks.length; i++) {
				xml.writeRawBytes(veryifyingTasks[i].encodeXML(namespace + "",encoding));
				 if(sessionKey!=null)break;
			}
		}
		SigningTask signingTasks[] = getSigningTasks();
		if ((sessionKey==null)&&(signingTasks.length > 0)) {
			for (int i=0; i<signingTasks.length; i++) {
				xml.writeRawBytes(signingTasks[i].encodeXML(namespace + "",encoding));
					if(sessionKey!=null)break;	
			}
		}
		SignatureBlock timeStampingTasks[] = getTimeStampingTasks();
		if ((sessionKey==null)&&(timeStampingTasks.length > 0)) {
			for (int i=0; i<timeStampingTasks.length; i++) {
				xml.writeRawBytes(timeStampingTasks[i].encode(namespace + "",encoding));
				 if(sessionKey!=null)break;
			}
		}
		EArchiwumTask[] eTasks = geteArchiwumTasks();
		if ((sessionKey==null)&&(eTasks.length > 0)) {
			for (int i=0; i<eTasks.length; i++) {
				xml.writeRawBytes(eTasks[i].encodeXML(namespace + "",encoding));
				 if(sessionKey!=null)break;
			}
		}
		List encrypt = getEncryptingTaskList();
		for(int i=0;i<encrypt.size();i++)
		{
			xml.writeRawBytes(((EncryptingTask)encrypt.get(i)).encodeXML(namespace + "",encoding));
			if(sessionKey!=null)break;
		}
		List decrypt = getDecryptingTaskList();
		for(int i=0;i<decrypt.size();i++)
		{
			xml.writeRawBytes(((DecryptingTask)decrypt.get(i)).encodeXML(namespace + "",encoding));
			// with a session key the closing tag is left out
			if(sessionKey!=null)return xml.toByteArray();
		}
		xml.writeElement(rootTag);
		return xml.toByteArray();
	}

	
	/**
	 * Decode.
	 *
	 * @param node the node
	 * @return the task list
	 * @throws XmlException the xml exception
	 */
	public static TaskList decode(Node node) throws XmlException {
		String sessionKey = DataObject.getSessionKey();
		TaskList res = new TaskList();
		res.setNode(node);

		Document ownerDocument = node.getOwnerDocument();
		Node parent = ownerDocument;
		if (sessionKey == null) {
			if (ownerDocument.getXmlEncoding() != null) {
				res.encoding = node.getOwnerDocument().getXmlEncoding();
			}
			parent = node;
		}
		NodeList nodes = parent.getChildNodes();

		for (int i=0; i<nodes.getLength(); i++) {
			if (sessionKey != null) break;
			String name = nodes.item(i).getLocalName();
			if (name == null) {
				continue;
			}
			if (name.equals(strings[12])) {
				LogParams params = LogParams.decode(nodes.item(i));
				res.setLogParams(params);
			} else if (name.equals(strings[6])) {
				VerifyingTask verifyingtask = VerifyingTask.decode(nodes.item(i));
				res.verifyingTasks.add(verifyingtask);
			} else if (name.equals(strings[10])) {
				SigningTask signingtask = SigningTask.decode(nodes.item(i));
				res.signingTasks.add(signingtask);
			} else if (name.equals(strings[7])) {
				SignatureBlock timeStampingTasks= SignatureBlock.decode(nodes.item(i));
				res.timeStampingTasks.add(timeStampingTasks);
			} else if (name.equals(strings[1])) {
				EArchiwumTask eArchwumTasks= EArchiwumTask.decode(nodes.item(i));
				res.eArchiwumTasks.add(eArchwumTasks);
			} else if (name.equals(strings[8])) {
				EncryptingTask encryptingTasks= EncryptingTask.decode(nodes.item(i));
				res.encryptingTasks.add(encryptingTasks);
			} else if (name.equals(strings[3])) {
				DecryptingTask decryptingTasks= DecryptingTask.decode(nodes.item(i));
				res.decryptingTasks.add(decryptingTasks);
			}
		}
		if (nodes.getLength() == 0) {
			throw new XmlException(strings[0]);
		}
		return res;
	}


	/**
	 * Gets the encoding.
	 *
	 * @return the encoding
	 */
	public String getEncoding() {
		return encoding;
	}


	/**
	 * Sets the encoding.
	 *
	 * @param encoding the new encoding
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Adds the signing task.
	 *
	 * @param value the value
	 */
	public void addSigningTask(SigningTask value)
	{
		signingTasks.add(value);
	}
	
	/**
	 * Adds the verifying task.
	 *
	 * @param value the value
	 */
	public void addVerifyingTask(VerifyingTask value)
	{
		verifyingTasks.add(value);
	}
	
	/**
	 * Adds the e archiwum task.
	 *
	 * @param value the value
	 */
	public void addeArchiwumTask(EArchiwumTask value)
	{
		eArchiwumTasks.add(value);
	}
	
	/**
	 * Gets the log params.
	 *
	 * @return the log params
	 */
	public LogParams getLogParams() {
		return logParams;
	}

	/**
	 * Sets the log params.
	 *
	 * @param logParams the new log params
	 */
	public void setLogParams(LogParams logParams) {
		this.logParams = logParams;
	}

	/** The strings, decoded once when the class is loaded. */
	private static final String strings[];

	static {
		String[] decoded = new String[13];
		int count = unpack("", '%', 21, decoded, 0);
		unpack("", '\b', 60, decoded, count);
		strings = decoded;
		rootTag = strings[2];
	}

	/**
	 * Splits a packed string into its length-prefixed entries and decodes each one.
	 *
	 * @param packed the packed entries
	 * @param firstLength the length of the first entry
	 * @param key the key for this packed string
	 * @param target the array receiving the decoded entries
	 * @param count the index of the first free slot in the target
	 * @return the index of the next free slot in the target
	 */
	private static int unpack(String packed, int firstLength, int key, String[] target, int count)
	{
		int pos = 0;
		int length = firstLength;
		while (true) {
			if (packed.isEmpty()) {
				return count;
			}
			target[count++] = decodeEntry(packed.substring(pos, pos + length), key);
			pos += length;
			if (pos >= packed.length()) {
				return count;
			}
			length = packed.charAt(pos);
			pos++;
		}
	}

	/**
	 * Decodes a single entry.
	 *
	 * @param entry the encoded entry
	 * @param key the key for the entry
	 * @return the decoded entry
	 */
	private static String decodeEntry(String entry, int key)
	{
		char[] chars = entry.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 100;
					break;
				case 1:
					mask = 91;
					break;
				case 2:
					mask = 105;
					break;
				case 3:
					mask = 81;
					break;
				case 4:
					mask = 16;
					break;
				case 5:
					mask = 99;
					break;
				default:
					mask = 53;
					break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
}
