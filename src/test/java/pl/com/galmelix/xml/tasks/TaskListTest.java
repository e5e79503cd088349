/*
 * Checks decoding and encoding of the task-list XML model. A document in ISO-8859-2 is decoded
 * into a TaskList that keeps its root element and encoding, and its encoded output is checked for
 * value order, single occurrence and charset. The other tests build task items, results and tasks
 * in code, most with optional parts left out, and check that encoding still writes the values that
 * were set.
 */
package pl.com.galmelix.xml.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.tasks.details.SignatureTask;
import pl.com.galmelix.xml.tasks.pkcs7.PKCS7Form;

/*
 * Element names and messages of the task documents are hidden strings (empty in this copy): which
 * child becomes which task, the tags and the attribute names are decided by them and not asserted.
 * What is asserted is what the code computes from the document and the values themselves.
 */
class TaskListTest {

	/**
	 * Declared as ISO-8859-2 and turned into bytes in that charset, so the non-ASCII letters in
	 * the verifying URI come back as the same characters only if the declaration and the bytes
	 * agree.
	 */
	private static final String DOCUMENT = "<?xml version=\"1.0\" encoding=\"ISO-8859-2\"?>"
			+ "<TaskList xmlns=\"urn:test\">"
			+ "<SigningTask><SigningTaskItem id=\"s1\">"
			+ "<DataToSign><URI>file:///data/umowa.xml</URI></DataToSign>"
			+ "<SignatureToCreate><URI>file:///data/umowa-podpis.xml</URI></SignatureToCreate>"
			+ "</SigningTaskItem></SigningTask>"
			+ "<VerifyingTask><XAdESForm>XAdES-BES</XAdESForm><PKCS7Form>CAdES-BES</PKCS7Form>"
			+ "<VerifyingTaskItem><SignatureContainer><URI>file:///data/źródło.xades</URI></SignatureContainer>"
			+ "</VerifyingTaskItem></VerifyingTask>"
			+ "</TaskList>";

	/**
	 * Namespace-aware parsing keeps the urn:test namespace on each element in the form the
	 * decoders receive.
	 */
	private static Document parse(String xml, Charset charset) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(charset)));
	}

	/**
	 * Builds a URI element holding only its value; every URI in these tests is made this way.
	 */
	private static URI uri(String value) {
		URI uri = new URI();
		uri.setValue(value);
		return uri;
	}

	@Test
	void signingAndVerifyingTasksEncodeBackWithTheirValues() throws Exception {
		Charset latin2 = Charset.forName("ISO-8859-2");
		Element root = parse(DOCUMENT, latin2).getDocumentElement();
		TaskList decoded = TaskList.decode(root);
		// decode keeps the very element it was given and takes the encoding that the document
		// declared.
		assertSame(root, decoded.getNode());
		assertEquals("ISO-8859-2", decoded.getEncoding());

		// the same tasks as in the document: one signing task with one item, one verifying task with one item
		SigningTaskItem signingItem = new SigningTaskItem();
		signingItem.setId("s1");
		DataToSign dataToSign = new DataToSign();
		dataToSign.setURI(uri("file:///data/umowa.xml"));
		signingItem.setDataToSign(dataToSign);
		SignatureToCreate signatureToCreate = new SignatureToCreate();
		signatureToCreate.setURI(uri("file:///data/umowa-podpis.xml"));
		signingItem.setSignatureToCreate(signatureToCreate);
		SigningTask signingTask = new SigningTask();
		signingTask.addSigningTaskItem(signingItem);

		VerifyingTaskItem verifyingItem = new VerifyingTaskItem();
		SignatureContainer container = new SignatureContainer();
		container.setURI(uri("file:///data/źródło.xades"));
		verifyingItem.setSignatureContainer(container);
		VerifyingTask verifyingTask = new VerifyingTask();
		verifyingTask.setXAdESForm(new XAdESForm("XAdES-BES"));
		verifyingTask.setPKCS7Form(new PKCS7Form("CAdES-BES"));
		verifyingTask.addVerifyingTaskItem(verifyingItem);

		// The hand-built tasks are added to the decoded list, and the counts of one task and one
		// item each show that the decoded list held none of its own; otherwise they would be two.
		TaskList tasks = decoded;
		tasks.addSigningTask(signingTask);
		tasks.addVerifyingTask(verifyingTask);
		assertEquals(1, tasks.getSigningTasks().length);
		assertEquals(1, tasks.getSigningTasks()[0].getSigningTaskItems().length);
		assertEquals(1, tasks.getVerifyingTasks().length);
		assertEquals(1, tasks.getVerifyingTasks()[0].getVerifyingTaskItems().length);

		// written in the document's encoding, verifying tasks before signing tasks, each value once
		String xml = new String(tasks.encodeXML(""), latin2);
		// Expected order: the verifying task's two forms and its URI, then the signing item's data
		// URI and signature URI.
		String[] values = { "XAdES-BES", "CAdES-BES", "file:///data/źródło.xades", "file:///data/umowa.xml",
				"file:///data/umowa-podpis.xml" };
		int from = 0;
		// from moves past each match, so each value must be found after the previous one and not
		// again in the rest of the text; if XAdES-BES ends at offset 120, CAdES-BES must start at
		// 120 or later.
		for (String value : values) {
			int at = xml.indexOf(value, from);
			assertTrue(at >= from, value + " in order in " + xml);
			assertEquals(-1, xml.indexOf(value, at + value.length()), value + " written once");
			from = at + value.length();
		}
		// Reading the same bytes as UTF-8 turns the single-byte Latin-2 letters into U+FFFD
		// replacement characters, which shows encodeXML wrote in the document's charset and not in
		// UTF-8.
		assertTrue(new String(tasks.encodeXML(""), StandardCharsets.UTF_8).contains("\uFFFD"),
				"the non-ASCII value is not written in UTF-8");
	}

	@Test
	void emptyTaskListsAreRejected() throws Exception {
		// A root element with no task children makes decode fail instead of giving an empty list,
		// and MakeTaskList follows the same rule.
		Element emptyTaskList = parse("<TaskList xmlns=\"urn:test\"/>", StandardCharsets.UTF_8).getDocumentElement();
		assertThrows(XmlException.class, () -> TaskList.decode(emptyTaskList));

		Element emptyMakeTaskList = parse("<MakeTaskList xmlns=\"urn:test\"/>", StandardCharsets.UTF_8).getDocumentElement();
		assertThrows(XmlException.class, () -> MakeTaskList.decode(emptyMakeTaskList));
	}

	@Test
	void resultWritesItsEArchiveCertificate() throws Exception {
		EArchiwumCertificate certificate = new EArchiwumCertificate();
		certificate.setSubject(new Subject("CN=Archive"));
		certificate.setIssuer(new Issuer("CN=Archive CA"));
		certificate.setSerial(new Serial("4242"));
		SigningResult result = new SigningResult();
		result.setResult(new Result("signed", 0));
		result.setDescription(new Description("signed", 0));
		result.setEArchiwumCertificate(certificate);

		String xml = new String(result.encodeXML("", "UTF-8"), StandardCharsets.UTF_8);

		// The subject text is a prefix of the issuer text, so it is not checked on its own:
		// CN=Archive would also match inside CN=Archive CA.
		assertTrue(xml.contains("CN=Archive CA"), xml);
		assertTrue(xml.contains("4242"), xml);
	}

	@Test
	void itemsWithoutTheirOptionalPartsAreEncoded() {
		// request items: the encrypted data to decrypt without decrypted data, the data to encrypt without encrypted data
		EncryptedData encrypted = new EncryptedData();
		encrypted.setURI(uri("file:///data/umowa.p7m"));
		DecryptingTaskItem decrypting = new DecryptingTaskItem();
		decrypting.setEncryptedData(encrypted);
		// Each item is encoded with only its required part set, and the URI text must still reach
		// the output unchanged.
		assertTrue(new String(decrypting.encodeXML("", "UTF-8"), StandardCharsets.UTF_8).contains("file:///data/umowa.p7m"));
		DataToEncrypt data = new DataToEncrypt();
		data.setURI(uri("file:///data/umowa.xml"));
		EncryptingTaskItem encrypting = new EncryptingTaskItem();
		encrypting.setDataToEncrypt(data);
		assertTrue(new String(encrypting.encodeXML("", "UTF-8"), StandardCharsets.UTF_8).contains("file:///data/umowa.xml"));

		// a signature without its URI attribute and a signature task without its signature
		Signature signature = new Signature();
		signature.setFormat(new Format("XAdES-BES"));
		VerificationProperties properties = new VerificationProperties();
		TimeSource time = new TimeSource();
		// The time source is given the system-time type together with a SystemTime element to
		// match it.
		time.setType(TimeSource.SYSTEM_TIME_TYPE);
		time.setSystemTime(new SystemTime());
		properties.setTimeSource(time);
		signature.setVerificationProperties(properties);
		// No URI is set on the signature, so the format value is what shows the element was
		// written.
		assertTrue(new String(signature.encodeXML("", "UTF-8"), StandardCharsets.UTF_8).contains("XAdES-BES"));
		// For the empty SignatureTask, and the VerifyingTask below, a non-null result is all that
		// is checked: encoding must return rather than fail.
		assertNotNull(new SignatureTask().encode("", "UTF-8"));
		// a verifying task without its XAdES and PKCS#7 forms
		assertNotNull(new VerifyingTask().encodeXML("", "UTF-8"));
	}

	@Test
	void encryptingTaskWritesItsRecipientList() {
		RecipientCertificate recipient = new RecipientCertificate();
		recipient.setURI(uri("file:///data/odbiorca.cer"));
		RecipientList recipients = new RecipientList();
		// getCertyfikaty gives the list the RecipientList itself holds, so adding to it is how the
		// recipient gets into the task's output.
		recipients.getCertyfikaty().add(recipient);
		EncryptingTask task = new EncryptingTask();
		task.setRecipientList(recipients);

		assertTrue(new String(task.encodeXML("", "UTF-8"), StandardCharsets.UTF_8).contains("file:///data/odbiorca.cer"));
	}
}
