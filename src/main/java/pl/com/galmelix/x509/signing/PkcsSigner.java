/*
 * Adds a countersignature to one signer of an existing PKCS#7 SignedData. counterSign decodes the
 * ContentInfo from the source and finds the signer by the configured id. buildDigestAttribute then
 * signs a hash of that signer's encrypted digest and stores the new SignerInfo among the signer's
 * unauthenticated attributes. Next the signing certificate is added, the new signature is
 * verified, and the modified structure is encoded to the target. counterSign stores the properties
 * in signingProperties before buildDigestAttribute reads them, so that order is required. Log
 * messages and attribute OIDs come from a string table decoded in the static initializer.
 */
package pl.com.galmelix.x509.signing;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.MessageFormat;

import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.SET;
import org.mozilla.jss.pkcs7.ContentInfo;
import org.mozilla.jss.pkcs7.SignedData;
import org.mozilla.jss.pkcs7.SignerInfo;

import pl.com.galmelix.asn1.ASN1Utils;
import pl.com.galmelix.crypto.common.utils.CryptoLogger;
import pl.com.galmelix.crypto.common.utils.CommonUtils;
import pl.com.galmelix.crypto.engine.texts.MessageManager;
import pl.com.galmelix.crypto.library.properties.SigningProperties;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.transport.DataReader;
import pl.com.galmelix.transport.DataWriter;
import pl.com.galmelix.transport.InputData;
import pl.com.galmelix.transport.OutputData;

public class PkcsSigner extends CmsSigner
{
	/**
	 * The countersignature covers the existing signer's signature value (its encrypted digest), as
	 * CMS countersignatures do, rather than the signed content.
	 */
	SignerInfo buildDigestAttribute(SignerInfo si) throws Exception
    {
        String str = CmsSigner.getPassword();
        byte[] content = si.getEncryptedDigest();
        
        // Hashes with the configured digest algorithm and signs that hash with the current signing
        // setup.
        SignerInfo aa = signContent(signingProperties.getPublicProvider().hashMessage(
                content, signingProperties.getDigestAlgorithm()), null);
        
        boolean found = false;
        
        SET attrs = si.getUnauthenticatedAttributes();
        int j=0;
        // Every attribute whose type matches the OID gets the new SignerInfo appended to its
        // values, so several matching attributes each receive it.
        while (j < attrs.size())
        {
            org.mozilla.jss.pkcs7.Attribute attr = (org.mozilla.jss.pkcs7.Attribute)attrs.elementAt(j);
            
            // With no password, the scan stops at once and found stays false, so a new attribute
            // is added below.
            if (str == null)
                break;
            
            if (attr.getType().equals(new OBJECT_IDENTIFIER(STRINGS[3])))
            {
                attr.getValues().addElement(aa);
                found = true;
            }
            
            j++;
        }
        
        // When no matching attribute exists, a new one holding a one-element SET with the
        // countersignature is added to the signer's attributes in place.
        if (!found)
        {
            SET psa = new SET();
            psa.addElement(aa);
            attrs.addElement
            (
                new org.mozilla.jss.pkcs7.Attribute(new OBJECT_IDENTIFIER(STRINGS[6]), psa)
            );
        }
        
        // Returned so the caller can verify the countersignature it just created.
        return aa;
    }
    
    public void counterSign(InputData src, OutputData trg, SigningProperties setup)
            throws PasswordException, Exception
    {
        CryptoLogger.log(MessageManager.getMessage(STRINGS[5]));
        
        String str = CmsSigner.getPassword();
        
        // Must be set before buildDigestAttribute, which reads the provider and digest algorithm
        // from this field.
        signingProperties = setup;
        
        ContentInfo ci = null;
        
        CryptoLogger.log(MessageManager.getMessage(STRINGS[4]));
        
        InputStream is = null;
        
        // The stream is closed in finally and close errors are ignored, so a decoding exception is
        // the one that propagates.
        try
        {
            is = DataReader.openStream(src);
            
            ci = (ContentInfo)ASN1Util.decode(ContentInfo.getTemplate(), is);
        }
        finally
        {
            if (is != null)
                try{is.close();}catch (Exception ex){}
        }
        
        // Throws ClassCastException if the source content is not SignedData.
        SignedData sd = (SignedData)ci.getInterpretedContent();
        
        CryptoLogger.log(MessageManager.getMessage(STRINGS[2]));
        
        CryptoLogger.log(MessageManager.getMessage(STRINGS[0]));
        
        // Selects the signer to countersign by the id from the properties.
        SignerInfo si = findSignerInfo(sd, setup.getCounterSignatureSigId());
        
        SignerInfo aa = buildDigestAttribute(si);
        
        SET certSet = sd.getCertificates();
        
        // Adds the countersigner's certificate so that readers of the output can find the key to
        // check the new signature.
        certSet.addElement(setup.getKeyCertInfo().getCertDecoded());
        
        // Checks the new countersignature against the SignedData before anything is written.
        verifySignature(sd, (org.mozilla.jss.pkcs7.SignerInfo) aa);
        
        // Copies the countersigned signer's authenticated attributes into the result object.
        if (str == null || signingResult != null)
            signingResult.setAttributes(ASN1Utils.toAttributeSet(si.getAuthenticatedAttributes(), si));
        
        // The signer and its attribute SET were changed in place, so wrapping the same SignedData
        // carries the countersignature into the output.
        ContentInfo co = new ContentInfo(sd);
        
        // The begin and end notifications with code 2 bracket the output step.
        notifyBeginAction(2);
        
        // When a password is present and the target is not a URI, the structure is encoded
        // straight into the target stream with no URI handling.
        if (str != null && !trg.isURI())
        {
            co.encode(trg.toStream());
        }
        else
        {
            if (str != null)
                CryptoLogger.log(MessageManager.getMessage(STRINGS[7]));
            
            OutputStream os = trg.toStream();
            
            // If encoding fails, the stream is closed and the error rethrown; on success it is
            // closed after the optional write below.
            try
            {
                co.encode(os);
            }
            catch(Exception e)
            {
                os.close();
                throw e;
            }
            
            // Pushes the target's bytes to its URI when the target is server storage, or when no
            // password is present.
            if (str == null || trg.isServerStorage())
                DataWriter.writeData(trg.getURI(), trg.toBytes());
            
            os.close();
            
            // Logs the destination in its display form.
            String describeUri = MessageFormat.format(
                    MessageManager.getMessage(STRINGS[1]), 
                    CommonUtils.uriToDisplay(trg.getURI()));
            
            CryptoLogger.log(describeUri);
            
            if (str == null)
                co.encode(trg.toStream());
        }
        
        notifyEndAction(2);
    }
    
    /**
     * Wraps both URIs in transport objects and delegates to the stream-based overload.
     */
    public void counterSign(URI uriSrc, URI uriTrg, SigningProperties setup)
        throws PasswordException, Exception
    {
        InputData idSrc = new InputData(uriSrc);
        OutputData odTrg = new OutputData(uriTrg);

        counterSign(idSrc, odTrg, setup);
    }

    private static final String[] STRINGS;

    // decodes the string table
    static
    {
        String[] decoded = new String[8];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int segmentLength = 24;
        int seed = 87;
        boolean secondPart = false;
        int pos = -1;
        while (true)
        {
            pos++;
            if (data.isEmpty()) {
                break;
            }
            char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
            int index = 0;
            do
            {
                int mask;
                switch (index % 7)
                {
                    case 0: mask = 113; break;
                    case 1: mask = 101; break;
                    case 2: mask = 17; break;
                    case 3: mask = 124; break;
                    case 4: mask = 122; break;
                    case 5: mask = 123; break;
                    default: mask = 14; break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
                index++;
            }
            while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            pos += segmentLength;
            if (pos < dataLength)
            {
                segmentLength = data.charAt(pos);
                continue;
            }
            if (secondPart)
                break;
            data = "";
            dataLength = data.length();
            segmentLength = 20;
            seed = 56;
            secondPart = true;
            pos = -1;
        }
        STRINGS = decoded;
    }
}
