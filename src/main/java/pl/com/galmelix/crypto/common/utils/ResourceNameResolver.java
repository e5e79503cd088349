/*
 * Maps a URI to a resource name. It takes the last path segment and looks it up, lowercased, in a
 * ResourceBundle loaded once at class load. When the key is absent, it builds a name from a prefix
 * in the string table plus the uppercased segment.
 */
package pl.com.galmelix.crypto.common.utils;

import java.net.URI;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResourceNameResolver {

    private static ResourceBundle bundle;
    private static final String[] decodedStrings;

    // Decodes the string table and loads the resource bundle
    static {
        String[] strings=new String[3];
        String encoded = "";
        int length = encoded.length();
        int count = 0;
        char chunkLength = 36;
        for (int pos = -1; ;){
            pos++;
            if (encoded.isEmpty()) {
                break;
            }
            char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            int idx = 0;
            while (idx < chars.length){
                chars[idx] = (char)(chars[idx] ^ 106
                        ^ (idx % 7 == 5 ? 59 : idx % 7 == 2 ? 37 : idx % 7 == 6 ? 109 : idx % 7 == 3 ? 90 : idx % 7 == 1 ? 127 : idx % 7 == 4 ? 120 : idx % 7 == 0 ? 62 : 0));
                idx++;
            }
            strings[count++] = new String(chars).intern();
            pos = pos + chunkLength;
            if (pos < length)
                chunkLength = encoded.charAt(pos);
            else
                break;
        }
        decodedStrings = strings;
        // getBundle throws MissingResourceException when no bundle is found, which makes class
        // initialization fail and leaves the class unusable.
        bundle = ResourceBundle.getBundle(decodedStrings[0]);
    }

    public static String resolveResourceName(URI uri) {
        // getPath returns null for opaque URIs, so a hierarchical URI is required.
        String uriString = uri.getPath();
        int lastIndexOf = uriString.lastIndexOf("");
        // If nothing matches, lastIndexOf gives -1 and the whole path is kept as the segment.
        String simpleName = uriString.substring((lastIndexOf + 1), uriString.length());


        try {
            // A path equal to this literal, ignoring case, is looked up under a fixed key from the
            // table instead of its last segment.
            if(uri.getPath().equalsIgnoreCase(""))
                simpleName= decodedStrings[2];
            // Keys are lowercased before lookup, so bundle keys must be stored in lowercase to
            // match.
            String resourceName = bundle.getString(simpleName.toLowerCase());
            return resourceName;
        } catch (MissingResourceException e) {
            // fall back to the generated name below
        }

        // Fallback name: table prefix, then the uppercased segment, then a literal suffix.
        return decodedStrings[1]+simpleName.toUpperCase()+"";
    }
}
