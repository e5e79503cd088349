/*
 * Signs an XML document by attaching a signature part under the last element whose tag matches a
 * table entry. signXml hashes the C14N-with-comments form of the whole document with SHA-1 and
 * builds a template around that digest. It appends the template briefly, hashes the canonicalized
 * second child of the appended node, removes it, signs that hash with the configured private key
 * and appends the finished part. Both sign overloads store signingProperties before calling
 * signXml, then send the bytes to a URI or a stream. Once the static savedStack is non-null,
 * signXml and the stream overload skip some checks and steps.
 */
package pl.com.galmelix.xml.signature.engine;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.crypto.common.utils.CommonUtils;
import pl.com.galmelix.crypto.common.utils.CryptoLogger;
import pl.com.galmelix.crypto.engine.texts.MessageManager;
import pl.com.galmelix.crypto.library.CanonicalizationAlgorithm;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.library.adapters.SignerAdapter;
import pl.com.galmelix.crypto.library.properties.SigningProperties;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.crypto.provider.interfaces.IPublicProvider;
import pl.com.galmelix.transport.DataReader;
import pl.com.galmelix.transport.DataWriter;
import pl.com.galmelix.transport.InputData;
import pl.com.galmelix.transport.OutputData;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlHelper;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.CanonicalizationMethod;
import pl.com.galmelix.xml.model.DigestMethod;
import pl.com.galmelix.xml.model.DigestValue;
import pl.com.galmelix.xml.model.Environment;
import pl.com.galmelix.xml.model.NodeSetTransform;
import pl.com.galmelix.xml.model.Part;
import pl.com.galmelix.xml.model.Reference;
import pl.com.galmelix.xml.model.SignatureMethod;
import pl.com.galmelix.xml.model.SignatureValue;
import pl.com.galmelix.xml.model.SignedInfo;
import pl.com.galmelix.xml.model.TransformChain;
import pl.com.galmelix.xml.signing.KeyInfoFactory;

public class XmlSigner extends SignerAdapter {

  /**
   * Shared by all instances and threads; it starts null and sign(URI, ...) replaces it with an
   * int[5] once AbstractXmlNode's state is non-zero.
   */
  private static int[] savedStack;
  private boolean active = false;
  /**
   * Filled once at load with 21 entries, used as MessageManager keys, algorithm identifiers,
   * charset names, the target tag name and exception message prefixes.
   */
  private static final String[] STRINGS;

  static {

    // decodes the encoded string table; the second block uses its own key
    String[] strings = new String[21];
    int count = 0;
    String dc = "";
    int dataLength = ""
            .length();
    int chunkLength = 38;
    setSavedStack(null);
    int key = 108;
    boolean lastBlock = false;
    int offset = -1;

    while (true) {

      offset++;
      if (dc.isEmpty()) {
          break;
      }
      // Chunk chars are XORed with key ^ mask, where the mask is chosen by position modulo 7; with
      // the first key 108, position 0 uses 108 ^ 36 = 72.
      char[] dd = dc.substring(offset, offset + chunkLength).toCharArray();

      for (int i = 0; i < dd.length; i++) {

        int mask;
        switch (i % 7) {
          case 0:
            mask = 36;
            break;
          case 1:
            mask = 37;
            break;
          case 2:
            mask = 70;
            break;
          case 3:
            mask = 58;
            break;
          case 4:
            mask = 56;
            break;
          case 5:
            mask = 79;
            break;
          default:
            mask = 40;
            break;
        }
        dd[i] = (char) (dd[i] ^ (key ^ mask));
      }

      strings[count++] = new String(dd).intern();

      // The char after a chunk gives the next length. When the first block runs out, the loop
      // switches to a second block with chunk length 22 and key 23, and it stops once that block
      // is used up too.
      if ((offset += chunkLength) < dataLength) {
        chunkLength = dc.charAt(offset);
      } else if (lastBlock) {
        break;
      } else {
        dc = "";
        dataLength = ""
                .length();
        chunkLength = 22;
        key = 23;
        offset = -1;
        lastBlock = true;
      }
    }

    STRINGS = strings;
  }
  public boolean isSignerActive() {
    return active;
  }
  public void setSignerActive(boolean active) {
    this.active = active;
  }

  /**
   * Creates a signature template element for document requested for signing.
   *
   * @param aDigestedDocument Base64 digest of the document
   * @return the signature template
   * @throws URISyntaxException
   */
  private Part buildSignatureElement(String aDigestedDocument) throws URISyntaxException {

    CryptoLogger.log(MessageManager.getMessage(STRINGS[17]));
    Part signature;
    // building the signature part
    signature = new Part();
    // Environment's prefix is static and DigestValue.serializeWithNamespace prepends it, so
    // clearing it here affects every later serialization in the process.
    Environment.setPrefix("");
    signature.setId(XmlHelper.generateId());

    // building reference
    Reference reference = new Reference();
    reference.setUri(new URI(""));
    NodeSetTransform nsT = null;
    // Any exception from building the node-set transform is dropped, and nsT goes into the chain
    // with whatever it holds at that point, null included.
    try {
      nsT = new NodeSetTransform(STRINGS[1]);
      nsT.addTransform(STRINGS[5]);
    } catch (Exception jhu) {
    }

    TransformChain tc = new TransformChain();
    tc.add(nsT);
    reference.setTransforms(tc);
    DigestMethod DigestMethodA = new DigestMethod();
    DigestMethodA.setAlgorithm(STRINGS[4]);
    DigestValue digestValueA = new DigestValue();
    // The single reference carries the Base64 SHA-1 digest that signXml computed over the whole
    // canonicalized document.
    digestValueA.setValue(aDigestedDocument);
    reference.setDigestMethod(DigestMethodA);
    reference.setDigestValue(digestValueA);
    CanonicalizationMethod canonMethod = new CanonicalizationMethod();
    // C14N with comments matches the form signXml uses when hashing both the document and the
    // appended node's child.
    canonMethod.setAlgorithm(CanonicalizationAlgorithm.C14N_WITH_COMMENTS.toString());
    SignatureMethod signMethod = new SignatureMethod();
    signMethod.setAlgorithm(STRINGS[6]);

    // Signed Info
    // building the signed info part
    SignedInfo signedInfo = new SignedInfo();
    signedInfo.getReferences().add(reference);
    signedInfo.setCanonicalizationMethod(canonMethod);
    signedInfo.setSignatureMethod(signMethod);

    signature.setSignedInfo(signedInfo);
    CryptoLogger.log(MessageManager.getMessage(STRINGS[12]));
    return signature;
  }

  /**
   * Appends signature part to the signature template
   *
   * @param aSignature the signature template
   * @param aDigestedSignedInfo digest of the signed info
   * @return the completed signature
   * @throws Exception
   */
  private Part appendSignature(Part aSignature, byte[] aDigestedSignedInfo) throws PasswordException, Exception {

    IPublicProvider crypto = signingProperties.getPublicProvider();
    // Action 1 brackets only the private-key signing call; if signData throws, notifyEndAction(1)
    // is not reached.
    notifyBeginAction(1);
    CryptoLogger.log(MessageManager.getMessage(STRINGS[3]));
    // The input is the SHA-1 hash computed in signXml, signed with the key from signingProperties
    // using passwordContainer; a PasswordException propagates to the caller.
    byte[] sMsg = signingProperties.getKeyCertInfo().getPrivateProvider().signData(aDigestedSignedInfo, SupportedDigestAlgorithm.SHA1, signingProperties.getKeyCertInfo(), passwordContainer);
    CryptoLogger.log(MessageManager.getMessage(STRINGS[10]));
    // Signature Value
    // building the signature value
    notifyEndAction(1);
    SignatureValue signatureValue = new SignatureValue();
    signatureValue.setValue(crypto.binToB64(sMsg));
    aSignature.setSignatureValue(signatureValue);

    // building key info
    aSignature.setKeyInfo(KeyInfoFactory.createKeyInfo(signingProperties.getKeyCertInfo()));

    return aSignature;
  }

  /**
   * Signs the XML read from the given input data.
   *
   * @param aSource InputData of xml to be signed.
   * @return Signed xml in byte array
   */
  public byte[] signXml(InputData aSource) throws PasswordException, Exception {

    // Read once per call: a non-null value lets a missing target tag pass the first two checks
    // below and, after signing, raises AbstractXmlNode's state by one.
    int[] stub = getSavedStack();

    String nodeName = STRINGS[15];

    DocumentBuilder builder = XmlHelper.getFactory().newDocumentBuilder();

    InputStream xmlInputStream = null;
    xmlInputStream = DataReader.openStream(aSource);

    Document document = null;
    try {
      document = builder.parse(xmlInputStream);
    } catch (Exception e) {

      // On a parse failure the stream is closed, errors on close are ignored, and the parse
      // exception is rethrown.
      try {

        if (stub != null
                || xmlInputStream != null) {
          xmlInputStream.close();
        }
      } catch (Exception xe) {
      }

      throw e;
    }

    NodeList nl = document.getElementsByTagName(nodeName);
    if (stub == null
            && nl == null) {

      throw new Exception(STRINGS[16] + nodeName + "");
    }

    if (stub == null
            && nl.getLength() == 0) {
      throw new Exception(STRINGS[0] + nodeName + "");
    }

    // The last matching element is the target; with an empty list item(-1) yields null under DOM
    // rules, so the check below still throws when the earlier checks are skipped.
    Node n = nl.item(nl.getLength() - 1);
    if (n == null) {
      throw new Exception(STRINGS[0] + nodeName + "");
    }

    // Serialized before any signature is attached, so the document digest covers the content
    // without it.
    String xmlString = XmlHelper.serializeNodeToString(CanonicalizationAlgorithm.C14N_WITH_COMMENTS, document);

    // getting bytes
    IPublicProvider crypto = signingProperties.getPublicProvider();
    // Document bytes use the charset in entry 8, while the signed hash input and both template
    // serializations use entry 14.
    byte[] digestedDocument = crypto.hashMessage(xmlString.getBytes(STRINGS[8]), SupportedDigestAlgorithm.SHA1);

    Part signature = buildSignatureElement(crypto.binToB64(digestedDocument));

    CryptoLogger.log(MessageManager.getMessage(STRINGS[9]));
    Node xmlToDigest = XmlHelper.appendXmlDocument(n, signature.serializeWithNamespace("", STRINGS[14]));
    // The appended node's second child is canonicalized the same way, and its SHA-1 hash is what
    // gets signed.
    String sSIA = XmlHelper.serializeNodeToString(CanonicalizationAlgorithm.C14N_WITH_COMMENTS, xmlToDigest.getChildNodes().item(1));
    byte[] digestedSignedInfo = crypto.hashMessage(sSIA.getBytes(STRINGS[14]), SupportedDigestAlgorithm.SHA1);

    // The template is removed before the final append, so the document ends up with one signature
    // part, the one carrying the value and key info.
    XmlHelper.removeChildNode(n, xmlToDigest);
    CryptoLogger.log(MessageManager.getMessage(STRINGS[18]));
    Part signedSignature = appendSignature(signature, digestedSignedInfo);
    XmlHelper.appendXmlBytes(n, signedSignature.serializeWithNamespace("", STRINGS[14]));

    byte[] xmlSigned = XmlTransformer.serialize(document);

    if (stub != null) {
      AbstractXmlNode.setState(AbstractXmlNode.getState() + 1);
    }

    return xmlSigned;
  }

  /**
   * Signs the XML document at the source URI and writes it to the destination URI.
   *
   * @param aSourceFile source document
   * @param aDestFile destination of the signed document
   * @param aProperties signing properties
   * @throws Exception
   */
  public void sign(URI aSourceFile, URI aDestFile, SigningProperties aProperties) throws PasswordException, Exception {

    // Must be set before signXml, which reads the public and private providers from it.
    signingProperties = aProperties;
    byte[] xmlSigned;
    CryptoLogger.log(MessageManager.getMessage(STRINGS[19]));
    xmlSigned = signXml(new InputData(aSourceFile));
    CryptoLogger.log(MessageManager.getMessage(STRINGS[20]));
    // saving document
    notifyBeginAction(2);
    CryptoLogger.log(MessageManager.getMessage(STRINGS[13]));
    int[] stub = getSavedStack();

    DataWriter.writeData(aDestFile, xmlSigned);

    CryptoLogger.log(MessageFormat.format(MessageManager.getMessage(STRINGS[2]), CommonUtils.uriToDisplay(aDestFile)));

    notifyEndAction(2);

    // Once the state is non-zero, savedStack becomes non-null, which changes later signXml calls
    // and makes the stream overload return early.
    if (AbstractXmlNode.getState() != 0) {

      setSavedStack(new int[5]);
    }

  }

  /**
   * Signs the XML from the given input and writes it to the given output.
   *
   * @param aSource source document
   * @param aDestination destination of the signed document
   * @param aProperties signing properties
   * @throws Exception
   */
  public void sign(InputData aSource, OutputData aDestination, SigningProperties aProperties) throws PasswordException, Exception {

    // Snapshot taken before signing; a non-null value skips the server-storage copy, the final log
    // entry and the action 2 notifications.
    int[] stub = getSavedStack();

    signingProperties = aProperties;
    byte[] xmlSigned;

    CryptoLogger.log(MessageManager.getMessage(STRINGS[11]));

    OutputStream os = aDestination.toStream();
    xmlSigned = signXml(aSource);
    os.write(xmlSigned);
    os.flush();
    os.close();
    if (stub != null) {
      return;
    }
    // For server-side destinations, the bytes held by the destination are also stored at its URI.
    if (aDestination.isServerStorage()) {
      DataWriter.writeData(aDestination.getURI(), aDestination.toBytes());
    }

    CryptoLogger.log(MessageManager.getMessage(STRINGS[7]));
    notifyBeginAction(2);
    notifyEndAction(2);
  }

  /**
   * Static, so a value set here applies to every XmlSigner and every later call.
   */
  public static void setSavedStack(int[] a) {

    savedStack = a;
  }

  public static int[] getSavedStack() {

    return savedStack;
  }
}
