/*
 * Mutable holder for one scanned item. It stores a name, date, validity flag, JSS PKCS#7 signer
 * infos, issuer, raw content, digest, integer offsets and an insertion-ordered attribute map.
 * Getters and setters store and hand back the same array and map references, so the caller and the
 * record share them and a change made on either side shows on both. toString builds a summary from
 * table strings and skips the fields that are null.
 */
package pl.com.galmelix.crypto.common.utils;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;

public class ScanRecord {

    private String name;
    private Date date;
    /**
     * Defaults to false, so a record made with the no-arg constructor reads as invalid until
     * setValid is called.
     */
    private boolean valid = false;
    private org.mozilla.jss.pkcs7.SignerInfo[] signers = null;
    private String issuer;
    private String label = null;
    private byte[] content = null;
    private byte[] digest = null;
    private int[] offsets = null;
    /**
     * LinkedHashMap keeps insertion order. Putting an existing key replaces its value but keeps
     * the key's original position.
     */
    private java.util.LinkedHashMap<String, byte[]> attributes = new java.util.LinkedHashMap<String, byte[]>();

    private static final String[] decodedStrings;

    // Decodes the string table
    static {
        String[] strings=new String[9];
        int count=0;
        String encoded = "";
        int length=encoded.length();
        char chunkLength = 16;
        int key = 36;
        boolean lastPart = false;
        // Same scheme as the other tables: each chunk is XORed with the key and an idx % 7 mask,
        // and the char after the chunk gives the next length. A second part uses its own key and
        // starting length.
        for (int pos = -1; ;){
            pos++;
            if (encoded.isEmpty()) {
                break;
            }
            char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            int idx = 0;
            while (idx < chars.length){
                chars[idx] = (char)(chars[idx] ^ key
                        ^ (idx % 7 == 6 ? 1 : idx % 7 == 5 ? 98 : idx % 7 == 4 ? 27 : idx % 7 == 3 ? 36 : idx % 7 == 2 ? 53 : idx % 7 == 0 ? 115 : idx % 7 == 1 ? 121 : 0));
                idx++;
            }
            strings[count++] = new String(chars).intern();
            pos = pos + chunkLength;
            if (pos < length)
                chunkLength = encoded.charAt(pos);
            else if (!lastPart) {
                encoded = "";
                length = encoded.length();
                chunkLength = 2;
                // Set to -1 because the loop head increments pos before it is used.
                pos = -1;
                key = 4;
                lastPart = true;
            } else
                break;
        }
        decodedStrings = strings;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ScanRecord() {
    }

    /**
     * signers, issuer, content, digest, offsets and label stay null, and attributes starts as an
     * empty map.
     */
    public ScanRecord(String name, Date date, boolean valid) {
        this.date = date;
        this.name = name;
        this.valid = valid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public int[] getOffsets() {
        return offsets;
    }

    public void setOffsets(int[] offsets) {
        this.offsets = offsets;
    }

    public org.mozilla.jss.pkcs7.SignerInfo[] getSigners() {
        return signers;
    }

    public void setSigners(org.mozilla.jss.pkcs7.SignerInfo[] signers) {
        this.signers = signers;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public byte[] getDigest() {
        return digest;
    }

    public void setDigest(byte[] digest) {
        this.digest = digest;
    }

    @Override
    public String toString() {
        // Starts and ends with fixed table strings. The name, date, issuer and digest sections
        // appear only when non-null, while valid is always written. For example, a record built
        // with the no-arg constructor prints the start, the valid=false section and the end.
        StringBuilder sb = new StringBuilder(decodedStrings[4]);
        if (this.name != null)
            sb.append(decodedStrings[1] + name + decodedStrings[5]);
        if (this.date != null)
            sb.append(decodedStrings[6] + date + decodedStrings[7]);
        sb.append(decodedStrings[2] + valid + decodedStrings[7]);
        if (this.issuer != null)
            sb.append(decodedStrings[0] + issuer + decodedStrings[7]);
        if (this.digest != null)
            sb.append(decodedStrings[8] + Arrays.toString(digest));
        sb.append(decodedStrings[3]);
        return sb.toString();
    }

    /**
     * Returns the live map, not a copy, so the caller's edits change this record.
     */
    public java.util.LinkedHashMap<String, byte[]> getAttributes() {
        return attributes;
    }

    public void putAttribute(String key, byte[] value) {
        // A repeated key overwrites the earlier value.
        this.attributes.put(key, value);
    }
}
