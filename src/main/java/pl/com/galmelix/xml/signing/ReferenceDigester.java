/*
 * Computes the digest of each XML signature reference, either returning it as bytes or pushing the
 * referenced data into a MessageDigest the caller owns. Same-document references are resolved
 * against the document returned by XmlUtils.copyDocument and run through the reference's transform
 * chain (XPath filter, enveloped signature, Base64, canonicalization) before hashing. External
 * references are opened as streams from an ASiC archive entry, a dependencies folder, HTTP, local
 * files or in-memory reference wrappers, then hashed raw or parsed and transformed by hashStream.
 * A null digester selects the returning mode and a non-null one the feeding mode, and many paths
 * also pass the URI and result to KeyInfoFactory.record. The static table strings is filled once
 * at class load and supplies the algorithm identifiers, charset names and message prefixes read
 * below.
 */
package pl.com.galmelix.xml.signing;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.xpath.XPathExpressionException;

import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import pl.com.galmelix.crypto.common.utils.CommonUtils;
import pl.com.galmelix.crypto.common.utils.CryptoException;
import pl.com.galmelix.crypto.common.utils.CryptoLogger;
import pl.com.galmelix.crypto.common.utils.MessageDigestOutputStream;
import pl.com.galmelix.crypto.library.CanonicalizationAlgorithm;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.library.properties.VerifyingProperties;
import pl.com.galmelix.crypto.library.wrappers.ReferenceWrapper;
import pl.com.galmelix.crypto.library.wrappers.VerifyingResultWrapper;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.transport.DataReader;
import pl.com.galmelix.transport.TransportException;
import pl.com.galmelix.xml.XMLDecoder;
import pl.com.galmelix.xml.XmlUtils;
import pl.com.galmelix.xml.model.Base64Transform;
import pl.com.galmelix.xml.model.CanonicalizationMethod;
import pl.com.galmelix.xml.model.CanonicalizationTransform;
import pl.com.galmelix.xml.model.EnvelopedSignatureTransform;
import pl.com.galmelix.xml.model.Part;
import pl.com.galmelix.xml.model.Reference;
import pl.com.galmelix.xml.model.Transform;
import pl.com.galmelix.xml.model.TransformChain;
import pl.com.galmelix.xml.model.XPathTransform;

/**
 * All members are static, so the class is used without instances and shares no per-call state
 * apart from the strings table.
 */
public class ReferenceDigester {

  /**
   * Holds 23 entries set by the static initializer; code below reads them by index as algorithm
   * URIs to compare against, charset names and message prefixes.
   */
  private static final String[] strings;

  /**
   * Instances hold no state, since every method is static.
   */
  public ReferenceDigester() {
  }

  /**
   * Resolves a same-document reference to a DOM node, then either feeds that node into digester
   * through feedReferenceNode and returns null, or hashes it with digestNode and returns the hash.
   * The lookup order is: parent element for the whole-document form, id extraction for the
   * strings[7] form, plain fragment otherwise, and finally the reference Type used as an id.
   * NoSuchFieldException is thrown when none of these finds a node.
   */
  private static byte[] processReference(Part part, Reference reference, MessageDigest digester,
                                         boolean verifying) throws XMLSecurityException, NoSuchFieldException,
      NoSuchAlgorithmException, ParserConfigurationException, UnsupportedEncodingException,
      CryptoException {
    byte[] referenceHash = null;
    Node referencedNode;
    URI uri = reference.getURI();
    String typeURI = reference.getType();
    // Lookups and ID registration act on the document from copyDocument, so the signature part's
    // own tree is not the one they are run against.
    Document document = XmlUtils.copyDocument(part.getElement()
                                           .getOwnerDocument());
    // An empty URI or the alternate whole-document form in strings[20] selects the element that
    // encloses the part's element.
    if (uri.toString()
             .equals("") ||
        uri.toString()
             .equals(strings[20])) {
      String parentName = part.getElement()
                              .getParentNode()
                              .getLocalName();
      // Looks the parent up by local name in the copied document; if that fails, the fallback node
      // comes from the part's original document, not the copy.
      referencedNode = XmlUtils.findElementByLocalName(parentName, document);
      if (referencedNode == null) {
        referencedNode = part.getElement()
                      .getParentNode();
      }
    } else if (uri.toString()
                    .startsWith(strings[7])) {
      int start = uri.toString()
                 .indexOf("");
      int end = uri.toString()
                 .lastIndexOf("");
      // The id is cut out between the two positions found above and then registered with
      // XmlUtils.registerId so later id lookups in this document can match it.
      String id = uri.toString()
                     .substring(start + 1, end);
      referencedNode = XmlUtils.getElementById(id, document);
      XmlUtils.registerId(id, document);
    } else {
      // Any other URI is taken as a bare fragment: the first character is dropped, so "#obj1"
      // gives the id "obj1".
      String uriString = uri.toString();
      String id = uriString.substring(1, uriString.length());
      referencedNode = XmlUtils.getElementById(id, document);
      XmlUtils.registerId(id, document);
    }
    // Last resort before failing: the reference Type value is tried as an element id in the same
    // document.
    if (referencedNode == null) {
      referencedNode = XmlUtils.getElementById(typeURI, document);
    }
    // In feeding mode referenceHash stays null, so the record call below stores null for this URI.
    if (referencedNode != null) {
      if (digester != null) {
        feedReferenceNode(digester, reference, referencedNode);
      } else {
        referenceHash = digestNode(reference, referencedNode, verifying);
      }
    } else {
      // The message is the strings[16] prefix followed by the unresolved URI.
      throw new NoSuchFieldException(strings[16] + uri);
    }
    KeyInfoFactory.record(uri.toASCIIString(), referenceHash);
    return referenceHash;
  }

  /**
   * Returns the digest bytes for one reference. Each branch is chosen by the URI and by whether
   * dataWrapperSigString is supplied: same-document handling through processReference, an external
   * stream opened by openReferenceStream, or the supplied bytes themselves (re-canonicalized,
   * hashed raw, or read as a stream). Returns null if the supplied-bytes branch catches an
   * exception.
   */
  public static byte[] computeReferenceDigest(Part part, Reference reference,
                                              byte[] dataWrapperSigString,
                                              VerifyingResultWrapper verifyingResultWrapper,
                                              VerifyingProperties vp,
                                              boolean verifying)
      throws XMLSecurityException, ParserConfigurationException, SAXException,
      NoSuchFieldException, URISyntaxException, IOException,
      TransformerFactoryConfigurationError, TransformerException,
      NoSuchAlgorithmException, CryptoException {
    // This provider is only used for hashing the supplied bytes as they are.
    PublicProvider cryptoProvider = new PublicProvider();
    String digestTypeURI = reference.getDigestMethod().getAlgorithm();
    SupportedDigestAlgorithm digestAlgorithm = SupportedDigestAlgorithm.fromURI(digestTypeURI);
    // The SignedInfo canonicalization algorithm is needed only when the supplied bytes are decoded
    // and re-canonicalized as XML.
    CanonicalizationMethod canMethod = part.getSignedInfo().getCanonicalizationMethod();
    URI uri = reference.getURI();

    if (uri.toString().startsWith("") || uri.toString().equals("")) {
      byte[] referenceHash = processReference(part, reference, null, verifying);
      KeyInfoFactory.record(uri.toASCIIString(), referenceHash);

      return referenceHash;
    }

    // identity comparison with the empty literal
    if (uri.toString() != "" && dataWrapperSigString == null) {
      // No digester is passed to hashStream here, so it returns the hash instead of feeding one.
      InputStream dataStream = openReferenceStream(uri, vp);
      // Mirrors try-with-resources: if hashing throws, a failure in close is added as suppressed
      // so the original error is what propagates; on success a close error propagates normally.
      Throwable primaryFailure = null;
      byte[] streamHash;

      try {
        streamHash = hashStream(dataStream, reference, uri, null);
        KeyInfoFactory.record(uri.toASCIIString(), streamHash);
      } catch (Throwable failure) {
        primaryFailure = failure;
        throw failure;
      } finally {
        if (dataStream != null) {
          if (primaryFailure != null) {
            try {
              dataStream.close();
            } catch (Throwable closeFailure) {
              primaryFailure.addSuppressed(closeFailure);
            }
          } else {
            dataStream.close();
          }
        }

      }

      // The signed data URI is reported only after the stream was hashed and closed without error.
      if (verifyingResultWrapper != null) {
        verifyingResultWrapper.setSignedData(uri);
      }

      return streamHash;
    } else if (dataWrapperSigString != null) {
      // Declared outside the try so the finally block can close the stream and disconnect HTTP
      // whichever branch returned.
      InputStream dataStream = null;
      HttpURLConnection httpConnection = null;

      try {
        if (uri.toString().equals("")) {
          // The supplied bytes are parsed as XML, canonicalized with the SignedInfo algorithm, and
          // re-encoded with the charset named by strings[6] before hashing.
          Document signatureDocument = (new XMLDecoder()).decode(dataWrapperSigString);
          String localSignature = XmlUtils.canonicalizeToString(
              CanonicalizationAlgorithm.fromURI(canMethod.getAlgorithm()), signatureDocument);
          PublicProvider signatureProvider = new PublicProvider();
          byte[] signatureHash = signatureProvider.hashMessage(localSignature.getBytes(strings[6]), digestAlgorithm);
          KeyInfoFactory.record(uri.toASCIIString(), signatureHash);
          return signatureHash;
        }

        // identity comparison with the empty literal
        if (uri.toString() == "") {
          byte[] dataHash = cryptoProvider.hashMessage(dataWrapperSigString, digestAlgorithm);
          KeyInfoFactory.record(uri.toASCIIString(), dataHash);
          return dataHash;
        }

        // HTTP URIs are read over a connection, other absolute URIs as files (new File(URI)
        // accepts only absolute hierarchical file URIs and throws IllegalArgumentException
        // otherwise), and relative URIs hash the supplied bytes through hashStream so transforms
        // and fragments still apply.
        if (CommonUtils.isURIHttp(uri)) {
          httpConnection = DataReader.openHttpConnection(uri);
          dataStream = httpConnection.getInputStream();
        } else if (uri.isAbsolute()) {
          dataStream = new FileInputStream(new File(uri));
        } else {
          dataStream = new ByteArrayInputStream(dataWrapperSigString);
        }

        byte[] dataHash = hashStream(dataStream, reference, uri, null);
        KeyInfoFactory.record(uri.toASCIIString(), dataHash);
        return dataHash;
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        // Runs for every return above as well; an IOException from close escapes the method even
        // though the body's exceptions were swallowed.
        if (dataStream != null) {
          dataStream.close();
        }

        if (httpConnection != null) {
          httpConnection.disconnect();
        }

      }
    }

    // Reached when no branch produced a digest, including after a caught exception.
    return null;
  }

  /**
   * Applies the reference's transforms in order and hashes the result. A transform either replaces
   * data and lets the loop continue (XPath, successful enveloped signature, intermediate
   * canonicalization) or ends the method with a hash (strings[21] algorithm, Base64, failed
   * enveloped signature, last canonicalization). If the loop ends without returning, the node
   * selected by the URI is canonicalized with inclusive C14N without comments and hashed.
   */
  public static byte[] digestNode(Reference reference, Node data, boolean referencing)
      throws XMLSecurityException,
             ParserConfigurationException,
             NoSuchAlgorithmException,
             CryptoException {
    PublicProvider cryptoProvider = new PublicProvider();
    String digestMethodURI = reference.getDigestMethod()
                               .getAlgorithm();
    SupportedDigestAlgorithm digestMethod = SupportedDigestAlgorithm
        .fromURI(digestMethodURI);
    URI uri = reference.getURI();
    TransformChain transformChain = reference.getTransforms();

    // An absent or empty transform chain goes straight to the default canonicalize-and-hash step
    // at the end.
    if (transformChain != null && !reference.getTransforms().getTransformList().isEmpty()) {
      Transform[] transformsArray = reference.getTransforms().getTransformArray();
      for (int i = 0; i < transformsArray.length; i++) {
        // This algorithm URI is compared before the instanceof checks, so a transform carrying it
        // takes that branch whatever its class.
        if (strings[21].equals(transformsArray[i].getAlgorithm())) {
          NodeList rootChildNodes = data.getChildNodes();
          // getLocalName is null for text and other non-element nodes, so the first such child's
          // value is Base64-decoded and hashed; if no child qualifies, the loop simply moves on to
          // the next transform.
          for (int j = 0; j < rootChildNodes.getLength(); j++) {
            Node rootChildNode = rootChildNodes.item(j);
            if (rootChildNode.getLocalName() == null) {
              String b64KeyString = rootChildNode.getNodeValue();
              byte[] hashedNodeData =
                  cryptoProvider
                      .hashMessage(cryptoProvider.b64ToBin((b64KeyString)),
                                                                  digestMethod);
              KeyInfoFactory.record(uri.toASCIIString(), hashedNodeData);
              return hashedNodeData;
            }
          }
        } else if (transformsArray[i] instanceof XPathTransform) {
          XPathTransform
              nodeSetTransform = (XPathTransform)transformsArray[i];
          try {
            // The referencing flag selects filterReferencing, otherwise filter also receives the
            // reference; an XPath error is printed and data stays unfiltered for the remaining
            // transforms.
            if (referencing) {
              data = nodeSetTransform.filterReferencing(data);
            } else {
              data = nodeSetTransform.filter(data, reference);
            }
          } catch (XPathExpressionException e) {
            e.printStackTrace();
          }
        } else if (transformsArray[i] instanceof EnvelopedSignatureTransform) {
          EnvelopedSignatureTransform envelopingSignatureTransform = (EnvelopedSignatureTransform)transformsArray[i];
          PublicProvider transformProvider = new PublicProvider();

          Node transformInput;
          // With an empty URI the enveloped transform runs on the whole owner document; a Document
          // node has no owner document, so it is then used itself.
          if (uri.toString().isEmpty() && data
                                              .getOwnerDocument() != null) {
            transformInput = data.getOwnerDocument();
          } else {
            transformInput = data;
          }

          try {
            data = envelopingSignatureTransform.transform(transformInput);
          } catch (Exception padesException) {
            return transformProvider.hashMessage(envelopingSignatureTransform.transformToBytes(transformInput),
                                                 digestMethod);
          }
        } else if (transformsArray[i] instanceof Base64Transform) {
          byte[] transformedData;
          Base64Transform base64Transform =
              (Base64Transform)transformsArray[i];

          // Base64 ends the chain: the decoded bytes are hashed and any later transforms are
          // ignored.
          transformedData = base64Transform.decode(data);
          byte[] hashedNodeData = cryptoProvider.hashMessage(transformedData, digestMethod);
          KeyInfoFactory.record(uri.toASCIIString(),
                                hashedNodeData);

          return hashedNodeData;
        } else if (transformsArray[i] instanceof CanonicalizationTransform) {
          CanonicalizationTransform encoder = (CanonicalizationTransform)transformsArray[i];

          try {
            Node nodeData = XmlUtils.resolveNode(data, uri);
            // Only the last canonicalization transform produces the digest; an earlier one
            // re-parses its output and continues from the new document's first child. With two
            // canonicalizations, i=0 satisfies 0 < 1 and re-parses, while i=1 fails 1 < 1 and
            // hashes.
            if (i < transformsArray.length - 1) {
              // intermediate canonicalization: continue with the re-parsed result
              data = XmlUtils.parse(encoder.canonicalize(nodeData)).getFirstChild();
            } else {
              byte[] hashedNodeData = encoder.digest(nodeData, digestMethod);
              KeyInfoFactory.record(uri.toASCIIString(), hashedNodeData);
              return hashedNodeData;
            }
          } catch (Exception e1) {
            e1.printStackTrace();
          }
        }
      }
    }

    // Default when no transform returned: the node chosen by resolveNode for the URI is hashed
    // after inclusive C14N without comments, recorded under the strings[22] prefix.
    Node nodeData = XmlUtils.resolveNode(data, uri);
    byte[] hashedNodeData = XmlUtils.digest(CanonicalizationAlgorithm.C14N_OMMIT_COMMENTS, nodeData, digestMethod);
    KeyInfoFactory.record(strings[22] + ((uri == null) ? "" : uri.toASCIIString()),
                          hashedNodeData);
    return hashedNodeData;
  }

  /**
   * Walks the same transform chain as digestNode but returns the bytes to be hashed instead of the
   * hash, for callers that feed their own digester. XPath always uses filter, and the first
   * canonicalization transform returns its output whatever its position in the chain.
   */
  public static byte[] canonicalizeNode(Reference reference, Node data) throws XMLSecurityException,
                                                                               ParserConfigurationException,
                                                                               UnsupportedEncodingException,
                                                                               CryptoException {
    PublicProvider cryptoProvider = new PublicProvider();
    URI fragmentDataURI = reference.getURI();
    TransformChain transformChain = reference.getTransforms();

    if (transformChain != null && reference.getTransforms().getTransformList().size() > 0) {
      String b64KeyString;
      Transform[] transformsArray = reference.getTransforms().getTransformArray();

      for (int i = 0; i < transformsArray.length; i++) {
        if (transformsArray[i].getAlgorithm().equals(strings[21])) {
          NodeList rootChildNodes = data.getChildNodes();
          for (int j = 0; j < rootChildNodes.getLength(); j++) {
            Node rootChildNode = rootChildNodes.item(j);

            if (rootChildNode.getLocalName() == null) {
              b64KeyString = rootChildNode.getNodeValue();
              byte[] keyData = cryptoProvider.b64ToBin((b64KeyString));

              return keyData;
            }
          }
        } else if (transformsArray[i] instanceof XPathTransform) {
          XPathTransform
              nodeSetTransform = (XPathTransform)transformsArray[i];
          try {
            data = nodeSetTransform.filter(data, reference);
          } catch (XPathExpressionException e) {
            e.printStackTrace();
          }
        } else if (transformsArray[i] instanceof EnvelopedSignatureTransform) {
          EnvelopedSignatureTransform envelopingSignatureTransform = (EnvelopedSignatureTransform)transformsArray[i];

          Node transformInput;
          if (fragmentDataURI.toString().equals("") && data.getOwnerDocument() != null) {
            transformInput = data.getOwnerDocument();
          } else {
            transformInput = data;
          }

          try {
            data = envelopingSignatureTransform.transform(transformInput);
          } catch (Exception padesException) {
            // On failure the unhashed bytes from transformToBytes are returned in place of a node.
            return envelopingSignatureTransform.transformToBytes(transformInput);
          }
        } else if (transformsArray[i] instanceof Base64Transform) {
          byte[] transformedData;
          Base64Transform base64Transform =
              (Base64Transform)transformsArray[i];

          transformedData = base64Transform.decode(data);

          return transformedData;
        } else if (transformsArray[i] instanceof CanonicalizationTransform) {
          CanonicalizationTransform encoder = (CanonicalizationTransform)transformsArray[i];

          try {
            Node nodeData;
            // An empty URI canonicalizes the whole owner document; otherwise the id is the URI
            // minus its first character, so "#obj1" looks up "obj1" in the owner document.
            if (fragmentDataURI.toString().equals("")) {
              nodeData = data.getOwnerDocument();
            } else {
              nodeData = XmlUtils.getElementById(fragmentDataURI.toString().substring(1),
                                                 data.getOwnerDocument());
            }

            // Returns on the first canonicalization transform, so transforms after it are never
            // applied.
            return encoder.canonicalize(nodeData);
          } catch (Exception e1) {
            e1.printStackTrace();
          }
        }
      }
    }

    // Fallback when no transform returned: the whole owner document for an empty URI, otherwise
    // the current node, with inclusive C14N without comments.
    Node canonicalInput;
    if (fragmentDataURI.toString().equals("") && data.getOwnerDocument() != null) {
      canonicalInput = data.getOwnerDocument();
    } else {
      canonicalInput = data;
    }
    return XmlUtils.canonicalize(CanonicalizationAlgorithm.C14N_OMMIT_COMMENTS, canonicalInput);
  }

  /**
   * Feeding counterpart of computeReferenceDigest: nothing is returned and the caller reads the
   * result from digester. Same-document data goes through processReference in feeding mode,
   * external data through openReferenceStream and hashStream with the digester, and supplied bytes
   * are fed unchanged.
   */
  public static void feedReferenceDigest(MessageDigest digester,
                                         Part part,
                                         Reference reference,
                                         byte[] dataWrapperSigString,
                                         VerifyingResultWrapper verifyingResultWrapper,
                                         VerifyingProperties vp)
      throws XMLSecurityException, ParserConfigurationException, SAXException,
             NoSuchFieldException, URISyntaxException, IOException,
             TransformerFactoryConfigurationError, TransformerException,
             NoSuchAlgorithmException, CryptoException {
    URI uri = reference.getURI();
    if (uri.toString().startsWith("") || uri.toString()
                                                            .equals("")) {
      processReference(part, reference, digester, false);
    } else if (uri.toString() != "" && dataWrapperSigString == null) {
      // identity comparison with the empty literal
      InputStream dataStream = openReferenceStream(uri, vp);
      // Same suppressed-close handling as in computeReferenceDigest, so a close failure never
      // hides the hashing failure.
      Throwable primaryFailure = null;
      try {
        hashStream(dataStream, reference, uri, digester);
      } catch (Throwable failure) {
        primaryFailure = failure;
        throw failure;
      } finally {
        if (dataStream != null) {
          if (primaryFailure != null) {
            try {
              dataStream.close();
            } catch (Throwable closeFailure) {
              primaryFailure.addSuppressed(closeFailure);
            }
          } else {
            dataStream.close();
          }
        }

      }

      if (verifyingResultWrapper != null) {
        verifyingResultWrapper.setSignedData(uri);
      }
    } else if (dataWrapperSigString != null) {
      // Supplied bytes are fed without any transform or canonicalization.
      digester.update(dataWrapperSigString);
    }

  }

  /**
   * Canonicalizes the subtree straight into digester through MessageDigestOutputStream, so no
   * intermediate byte array is built.
   */
  public static void feedCanonicalNode(MessageDigest digester, CanonicalizationAlgorithm canonicalizationAlgorithm,
                                       Node data)
      throws XMLSecurityException,
             UnsupportedEncodingException,
             NoSuchAlgorithmException {
    MessageDigestOutputStream canonicalDigestOutputStream =
        new MessageDigestOutputStream(digester);
    Canonicalizer canTransformer1 = XmlUtils.getCanonicalizer(canonicalizationAlgorithm);

    // When no canonicalizer exists for the algorithm the method returns silently and the digester
    // receives nothing.
    if (canTransformer1 == null) {
      return;
    }

    canTransformer1.canonicalizeSubtree(data, canonicalDigestOutputStream);
  }

  /**
   * Transform walk like digestNode, but every result is pushed into digester instead of returned.
   * Base64 data, a text child for the strings[12] algorithm, or canonicalization output end the
   * walk after one update; XPath and enveloped signature only replace data. Without an ending
   * transform, a non-empty URI streams the canonical node and an empty URI feeds the canonical
   * owner document.
   */
  public static void feedReferenceNode(MessageDigest digester, Reference reference, Node data)
      throws ParserConfigurationException,
             XMLSecurityException,
             UnsupportedEncodingException,
             NoSuchAlgorithmException,
             CryptoException {
    PublicProvider cryptoProvider = new PublicProvider();
    URI uri = reference.getURI();
    TransformChain transformChain = reference.getTransforms();

    if (transformChain != null && reference.getTransforms().getTransformList()
            .size() > 0) {
      Transform[] transformsArray = reference.getTransforms().getTransformArray();
      for (int i = 0; i < transformsArray.length; i++) {
        // Matches on strings[12], unlike digestNode and canonicalizeNode, which test strings[21]
        // here.
        if (transformsArray[i].getAlgorithm().equals(strings[12])) {
          NodeList rootChildNodes = data.getChildNodes();
          for (int j = 0; j < rootChildNodes.getLength(); j++) {
            Node rootChildNode = rootChildNodes.item(j);

            if (rootChildNode.getLocalName() == null) {
              String b64KeyString = rootChildNode.getNodeValue();
              byte[] keyData = cryptoProvider.b64ToBin(b64KeyString);
              digester.update(keyData);
              return;
            }
          }
        } else if (transformsArray[i] instanceof XPathTransform) {
          XPathTransform
              nodeSetTransform = (XPathTransform)transformsArray[i];
          try {
            data = nodeSetTransform.filter(data, reference);
          } catch (XPathExpressionException e) {
            e.printStackTrace();
          }
        } else if (transformsArray[i] instanceof CanonicalizationTransform) {
          CanonicalizationTransform encoder = (CanonicalizationTransform)transformsArray[i];
          try {
            // An empty URI canonicalizes the owner document; otherwise the element whose id is the
            // URI minus its first character.
            Node nodeData = uri.toString().equals("") ? data.getOwnerDocument()
                                : XmlUtils.getElementById(uri.toString().substring(1),
                                                          data.getOwnerDocument());
            byte[] hashedNodeData =
                encoder.canonicalize(nodeData);
            // The canonical bytes, not a hash, are recorded under a key built from strings[2], the
            // URI and strings[13].
            KeyInfoFactory.record(strings[2] + ((uri == null) ? "" : uri.toASCIIString()) + strings[13],
                                  hashedNodeData);
            digester.update(hashedNodeData);
            return;
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else if (transformsArray[i] instanceof EnvelopedSignatureTransform) {
          EnvelopedSignatureTransform envelopingSignatureTransform = (EnvelopedSignatureTransform)transformsArray[i];

          Node transformInput;
          if (uri.toString().equals("") && data.getOwnerDocument() != null) {
            transformInput = data.getOwnerDocument();
          } else {
            transformInput = data;
          }

          try {
            // If the enveloped transform throws, data is kept as it was and later transforms still
            // run.
            data = envelopingSignatureTransform.transform(transformInput);
          } catch (Exception padesException) {
            // the node is left unchanged
          }
        } else if (transformsArray[i] instanceof Base64Transform) {
          Base64Transform base64Transform =
              (Base64Transform)transformsArray[i];
          byte[] transformedData = base64Transform.decode(data);
          digester.update(transformedData);
          return;
        }
      }

    }

    // Any non-empty URI streams the canonical node into the digester and stops here.
    if (!uri.toString().equals("")) {
      feedCanonicalNode(digester, CanonicalizationAlgorithm.C14N_OMMIT_COMMENTS, data);
      return;
    }

    // From here the URI is empty, so the whole owner document is canonicalized into a byte array
    // and fed.
    byte[] canDigest;
    if (uri.toString().equals("")) {
      Node ownerDocument = data.getOwnerDocument();
      canDigest = XmlUtils.canonicalize(CanonicalizationAlgorithm.C14N_OMMIT_COMMENTS, ownerDocument);
    } else {
      canDigest = XmlUtils.canonicalize(CanonicalizationAlgorithm.C14N_OMMIT_COMMENTS, data);
    }

    digester.update(canDigest);
  }

  /**
   * Opens the external data for a reference. Order: entry of the ASiC-S archive; choice of a
   * matching reference wrapper; rebasing a relative URI on the dependencies folder; then dispatch
   * on scheme to a data buffer, HTTP, an absolute file, a resource beside the signature, or the
   * wrapper's location or value. The caller owns and must close the returned stream.
   */
  private static InputStream openReferenceStream(URI uri, VerifyingProperties vp)
      throws URISyntaxException, TransportException, IOException {
    if (vp.getSignatureType() != null && vp.getSignatureType().isASICSXAdES()) {
      // The archive is the signature file itself; the entry name is the reference URI with percent
      // escapes decoded using the charset named by strings[11].
      ZipFile signatureFileName = new ZipFile(vp.getSignatureFileURI().getPath());
      String filePath = URLDecoder.decode(uri.toString(), strings[11]);
      ZipEntry dataProvider = signatureFileName.getEntry(filePath);
      if (dataProvider != null) {
        // closing the entry's stream closes the archive too
        return new FilterInputStream(signatureFileName.getInputStream(dataProvider)) {
          // The finally block closes the archive even when closing the entry stream throws.
          @Override
          public void close() throws IOException {
            try {
              super.close();
            } finally {
              signatureFileName.close();
            }
          }
        };
      }
      // No entry under that name: the archive is closed and the other sources are tried.
      signatureFileName.close();
    }

    // A single wrapper is used whatever its key; with several, the first whose data key file name
    // equals the URI's raw path, ignoring case, wins; no match leaves it null.
    List referenceWrappers = vp.getReferenceWrappers();
    ReferenceWrapper referenceWrapper = null;
    if (referenceWrappers != null) {
      if (referenceWrappers.size() == 1) {
        referenceWrapper = (ReferenceWrapper)referenceWrappers.get(0);
      } else {
        for (ReferenceWrapper refWrapper : (List<ReferenceWrapper>)referenceWrappers) {
          if (uri.getRawPath().equalsIgnoreCase(CommonUtils
                                                      .getURIFileNameFromURI(URI.create(refWrapper
                                                                             .getDataKey())))) {
            referenceWrapper = refWrapper;
            break;
          }
        }
      }
    }

    // A relative URI is rebased by string concatenation with the folder; only the raw path is
    // kept, so query and fragment are dropped.
    if (vp.getDocumentDependenciesFolder() != null && !uri.isAbsolute()) {
      URI dependenciesFolder = vp.getDocumentDependenciesFolder();
      uri = new URI(dependenciesFolder.toString() + "" + uri.getRawPath());
    }

    // The scheme checks run in order, so a URI matching more than one predicate takes the first
    // branch.
    if (CommonUtils.isURIDataBuffer(uri)) {
      return DataReader
          .openDataStream(uri);
    } else if (CommonUtils.isURIHttp(uri)) {
      return DataReader.openHttpConnection(uri).getInputStream();
    } else if (CommonUtils.isURIFile(uri)) {
      if (uri.isAbsolute()) {
        return DataReader.openDataStream(uri);
      }

      // Without a wrapper carrying a location or a value, the file is looked up relative to the
      // signature file location.
      if (referenceWrapper == null
          || referenceWrapper.getDataLocation() == null && referenceWrapper.getDataValue() == null) {
        return openResourceStream(uri, vp.getSignatureFileLocation(), vp
            .getSignatureFileURI());
      }

      InputStream dataInputStream = null;
      URI dataLocation = referenceWrapper.getDataLocation();
      // Given the check above, a missing location here means the wrapper holds in-memory bytes,
      // which are served directly.
      if (dataLocation == null) {
        if (referenceWrapper.getDataValue() != null) {
          dataInputStream = new ByteArrayInputStream(referenceWrapper.getDataValue());
        }
        return dataInputStream;
      }

      if (CommonUtils.isURIHttp(dataLocation)) {
        return DataReader.openHttpConnection(dataLocation).getInputStream();
      }

      // Any non-HTTP location is opened through its path as a local file.
      return new FileInputStream(new File(dataLocation.getPath()));
    } else {
      // Schemes other than data buffer, HTTP and file resolve only through an HTTP location on the
      // wrapper; otherwise FileNotFoundException carries the strings[3] message.
      URI dataLocation = referenceWrapper.getDataLocation();
      if (dataLocation != null && CommonUtils.isURIHttp(referenceWrapper.getDataLocation())) {
        return DataReader.openHttpConnection(referenceWrapper.getDataLocation()).getInputStream();
      }

      throw new FileNotFoundException(strings[3]);
    }
  }

  /**
   * Opens a relative reference against the signature file's location. Without a base the URI is
   * opened as is; otherwise the resolved URI is tried over HTTP or as an existing local file, then
   * a path derived from the signature file URI. Exceptions inside are printed and swallowed, so
   * every failure ends in FileNotFoundException.
   */
  private static InputStream openResourceStream(URI uri, URI signatureFileResourcePath,
                                                URI signatureFileURI)
      throws TransportException, IOException {
    if (signatureFileResourcePath == null) {
      return DataReader.openDataStream(uri);
    }

    try {
      // Standard URI resolution: base "file:/sig/doc.xml" with "a.xml" yields "file:/sig/a.xml".
      URI basePath = signatureFileResourcePath.resolve(uri);
      if (CommonUtils.isURIHttp(basePath)) {
        return DataReader.openHttpConnection(basePath).getInputStream();
      }

      File model = new File(basePath.getPath());
      if (model.exists()) {
        Path initStreamPath = model.toPath();
        return Files.newInputStream(initStreamPath);
      }

      // Fallback resolves the signature file URI itself against the base and opens the local path
      // resolveLocalPath derives from it.
      if (signatureFileURI != null) {
        basePath = signatureFileResourcePath.resolve(signatureFileURI);
        Optional localPathFile = resolveLocalPath(basePath);
        if (localPathFile.isPresent()) {
          Path localPath = (Path)localPathFile.get();
          return Files.newInputStream(localPath);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    throw new FileNotFoundException(strings[14] + uri);
  }

  /**
   * Truncates the URI's ASCII form at the position lastIndexOf finds and returns that path if the
   * result names an existing file. A position of zero or less yields an empty Optional.
   */
  private static Optional<Path> resolveLocalPath(URI signatureFileURI)
      throws URISyntaxException, IOException {
    if (signatureFileURI == null) {
      return Optional.empty();
    }

    String uriWithoutFragment = signatureFileURI.toASCIIString();
    if (uriWithoutFragment == null) {
      return Optional.empty();
    }

    int posicionHaszu = uriWithoutFragment.lastIndexOf("");
    if (posicionHaszu <= 0) {
      return Optional.empty();
    }

    String tempString = uriWithoutFragment.substring(0, posicionHaszu);
    signatureFileURI = new URI(tempString);
    // new File(URI) throws IllegalArgumentException for URIs that are not absolute hierarchical
    // file URIs; the exception reaches the catch in openResourceStream.
    if (new File(signatureFileURI).exists()) {
      // The found path is logged to CryptoLogger and, with thread name and timestamp, to standard
      // output.
      CryptoLogger.log(strings[5] + signatureFileURI.getPath());
      System.out.println(strings[18] + Thread.currentThread().toString() + " " + (new Date()).toString()
                             + strings[17] + signatureFileURI.getPath());
      Path ps2 = Paths.get(signatureFileURI.getPath(), new String[0]);
      return Optional.of(ps2);
    } else {
      return Optional.empty();
    }
  }

  /**
   * Hashes or feeds the data of an external reference. Without transforms and without a URI
   * fragment the raw bytes are hashed, or fed in 4 MiB chunks; otherwise the stream is parsed as
   * XML, the fragment element or whole document is selected, and digestNode returns a hash or
   * canonicalizeNode produces bytes for digester. In feeding mode the return value is null.
   */
  private static byte[] hashStream(InputStream dataStream, Reference reference, URI uri, MessageDigest digester)
      throws XMLSecurityException, ParserConfigurationException, SAXException, IOException,
             NoSuchAlgorithmException, CryptoException {
    byte[] dataBytes = null;
    byte[] canonizedData = null;
    String digestTypeURI = reference.getDigestMethod().getAlgorithm();
    SupportedDigestAlgorithm digestAlgorithm = SupportedDigestAlgorithm.fromURI(digestTypeURI);

    // The URI is recorded before any hashing, so it is logged even when hashing later fails.
    KeyInfoFactory.record(uri.toASCIIString());

    try {
      if ((reference.getTransforms() == null || reference.getTransforms().getTransformList().isEmpty())
          && uri.getFragment() == null) {
        if (digester == null) {
          PublicProvider cryptoProvider = new PublicProvider();
          return cryptoProvider.hashMessage(dataStream, digestAlgorithm);
        }

        // 4194304 is 4 × 1024 × 1024 bytes, one 4 MiB read buffer per call.
        int bufferSize = 4194304;
        byte[] buffer = new byte[bufferSize];

        BufferedInputStream div = new BufferedInputStream(dataStream);
        int read;
        while ((read = div.read(buffer)) != -1) {
          digester.update(buffer, 0, read);
        }
        // dataBytes is still null here; the digest lives in the caller's digester.
        return dataBytes;
      }

      // Parsing consumes the whole stream; any transform or fragment forces XML interpretation of
      // the data.
      Document doc = XmlUtils.newDocumentBuilder()
          .parse(dataStream);

      if (doc != null) {
        Node referencedData = null;
        // For "doc.xml#obj1" getFragment gives "obj1", which is looked up as an element id.
        if (uri.getFragment() != null) {
          String transformedDocument = uri.getFragment();
          referencedData = XmlUtils.getElementById(transformedDocument, doc);
        }

        // A missing fragment or an id that matches nothing falls back to the whole document.
        if (referencedData != null) {
          if (digester != null) {
            canonizedData = canonicalizeNode(reference, referencedData);
          } else {
            dataBytes = digestNode(reference, referencedData, false);
          }
        } else if (digester == null) {
          dataBytes = digestNode(reference, doc, false);
        } else {
          canonizedData = canonicalizeNode(reference, doc);
        }

        // Returning mode ends here; feeding mode pushes the canonical bytes into the digester.
        if (digester == null) {
          return dataBytes;
        }
        digester.update(canonizedData);
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }

    return dataBytes;
  }

  static {
    // Unpacks the string table used by this class.
    String[] decoded = new String[23];
    // Each pass reads segments whose length comes from the character following the previous
    // segment and XORs every character with key combined with a mask picked by its position modulo
    // 7. After the first source is used up, a second source with its own key and first segment
    // length is processed, and lastPart stops the loop after it.
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char partLength = 'F';
    int position = -1;
    int key = 17;
    boolean lastPart = false;

    while (true) {
      position++;
      if (packed.isEmpty()) {
          break;
      }
      char[] chars = packed.substring(position, position + partLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0:
            mask = 20;
            break;
          case 1:
            mask = 61;
            break;
          case 2:
            mask = 31;
            break;
          case 3:
            mask = 26;
            break;
          case 4:
            mask = 83;
            break;
          case 5:
            mask = 69;
            break;
          default:
            mask = 125;
            break;
        }
        chars[index] = (char)(chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);

      // Segments fill decoded in reading order, so strings[n] is the n-th decoded segment; intern
      // returns the canonical instance.
      decoded[count++] = new String(chars).intern();
      position += partLength;
      if (position < packedLength) {
        partLength = packed.charAt(position);
        continue;
      }

      if (lastPart) {
        break;
      }

      packed = "";
      packedLength = "".length();
      partLength = '(';
      position = -1;
      key = 105;
      lastPart = true;
    }

    // Assigned exactly once, as the final static field requires, before any method can read it.
    strings = decoded;
  }
}
