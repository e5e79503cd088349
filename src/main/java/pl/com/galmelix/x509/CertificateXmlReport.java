/*
 * Builds an XML report of certificate verification results. Entries collected by addEntry are each
 * turned into an element with text children for the subject and issuer names, serial, key usage,
 * UTC validity dates, Base64 certificate, module serial number, outcome flag and detail, and the
 * document is then serialized. All tag names come from a string table that the static initializer
 * decodes once. Each toXml call builds a fresh document from the current list.
 */
package pl.com.galmelix.x509;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.mozilla.jss.asn1.InvalidBERException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

import pl.com.galmelix.crypto.common.utils.DateUtils;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.ProviderException;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.DomBuilder;

public class CertificateXmlReport
{
    /**
     * Kept in insertion order, which is the order toXml emits them; addEntry appends without
     * checks, so a duplicate entry is reported twice.
     */
    private List<CertVerificationResult> entries = new ArrayList<CertVerificationResult>();
    
    public void addEntry(CertVerificationResult entry)
    {
        entries.add(entry);
    }

    private static final String[] STRINGS;

    // decodes the string table
    static
    {
        // Twelve slots, matching the indices 0 to 11 that toXml reads.
        String[] decoded = new String[12];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int segmentLength = 5;
        int seed = 21;
        boolean secondPart = false;
        int pos = -1;
        while (true)
        {
            pos++;
            // Stops the loop as soon as the current data string holds no characters, before any
            // substring is taken.
            if (data.isEmpty()) {
                break;
            }
            char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
            int index = 0;
            do
            {
                int mask;
                // The mask cycles through seven values by position, so index 9 uses the same mask
                // as index 2 (9 % 7 = 2).
                switch (index % 7)
                {
                    case 0: mask = 73; break;
                    case 1: mask = 38; break;
                    case 2: mask = 96; break;
                    case 3: mask = 17; break;
                    case 4: mask = 90; break;
                    case 5: mask = 102; break;
                    default: mask = 22; break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
                index++;
            }
            while (index < chars.length);
            // Interning lets equal decoded strings share one instance.
            decoded[count++] = new String(chars).intern();
            pos += segmentLength;
            if (pos < dataLength)
            {
                // The character right after a segment gives the next segment's length; the pos++
                // at the loop top then steps past that length character.
                segmentLength = data.charAt(pos);
                continue;
            }
            // The second data string is processed only once, with its own segment length and seed,
            // and then the loop ends.
            if (secondPart)
                break;
            data = "";
            dataLength = data.length();
            segmentLength = 20;
            seed = 15;
            secondPart = true;
            pos = -1;
        }
        STRINGS = decoded;
    }

    public String toXml() throws ParserConfigurationException, UnsupportedEncodingException, TransformerException, DOMException, ProviderException, InvalidBERException
    {
        DomBuilder xml = new DomBuilder(STRINGS[10]);
        
        generate:
        {
            // Fetched once before the loop and tested for each entry.
            AbstractXmlNode[] handlers = CodedException.getHandlers();
            
            for (CertVerificationResult pip: entries)
            {    
                KeyCertInfo certInfo = pip.getCertInfo();
                
                Element pipElem = xml.getDocument().createElement(STRINGS[6]);
                // Subject and issuer are written in their extended RFC 2253 string form.
                pipElem.appendChild(xml.createTextElement(STRINGS[9], certInfo.getCertDecoded().getInfo().getSubject().
                        getExtendedInterpretedRFC2253()));
                pipElem.appendChild(xml.createTextElement(STRINGS[11], certInfo.getCertDecoded().getInfo().getIssuer().
                        getExtendedInterpretedRFC2253()));
                pipElem.appendChild(xml.createTextElement(STRINGS[2], certInfo.getSerial()));
                pipElem.appendChild(xml.createTextElement(STRINGS[8], certInfo.getKeyUsage()));
                // Both validity dates are formatted in UTC, so the report does not depend on the
                // local time zone.
                pipElem.appendChild(xml.createTextElement(STRINGS[4], DateUtils.formatDateUtc(
                        certInfo.getValidityNotBefore())));
                pipElem.appendChild(xml.createTextElement(STRINGS[7], DateUtils.formatDateUtc(
                        certInfo.getValidityNotAfter())));
                // A new provider is created for each entry to Base64-encode the raw certificate
                // bytes.
                pipElem.appendChild(xml.createTextElement(STRINGS[1], 
                        new PublicProvider().binToB64(certInfo.getCert())));
                pipElem.appendChild(xml.createTextElement(STRINGS[5], certInfo.getModuleSerialNumber()));
                pipElem.appendChild(xml.createTextElement(STRINGS[0], Boolean.toString(pip.isOk())));
                pipElem.appendChild(xml.createTextElement(STRINGS[3], pip.getDetail()));
                
                // A non-null handlers array leaves the labeled block at once, so the element just
                // built is dropped and no later entry is processed.
                if (handlers != null)
                    break generate;
                
                xml.appendToRoot(pipElem);
            }
        } // generate
        
        // Serializes whatever was appended, whether the loop finished or left early.
        return xml.toXmlString();
    }
}
