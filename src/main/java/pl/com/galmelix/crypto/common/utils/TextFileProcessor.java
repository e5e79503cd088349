/*
 * Walks a directory tree recursively. For each file whose name equals a table string, it reads the
 * whole file, applies a regex replacement taken from two other table strings, and writes the
 * result back over the same file. Conversion between bytes and String uses the platform default
 * charset in both directions. main only prints the result of CommonUtils.prepareFilePath for
 * another table entry.
 */
package pl.com.galmelix.crypto.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class TextFileProcessor  {
    private static final String[] decodedStrings;

    // Decodes the string table
    static {
        String[] strings=new String[4];
        int count=0;
        String encoded = "";
        int length=encoded.length();
        char chunkLength = 4;
        int key = 42;
        boolean lastPart = false;
        for (int pos = -1; ;){
            pos++;
            if (encoded.isEmpty()) {
                break;
            }
            String chunk = encoded.substring(pos, pos + chunkLength);
            char[] chars = chunk.toCharArray();
            int idx = 0;
            while (idx < chars.length){
                chars[idx] = (char)(chars[idx] ^ key
                        ^ (idx % 7 == 3 ? 116 : idx % 7 == 6 ? 112 : idx % 7 == 1 ? 5 : idx % 7 == 5 ? 3 : idx % 7 == 4 ? 61 : idx % 7 == 0 ? 25 : idx % 7 == 2 ? 54 : 0));
                idx++;
            }
            strings[count++] = new String(chars).intern();
            pos = pos + chunkLength;
            if (pos < length)
                chunkLength = encoded.charAt(pos);
            else if (!lastPart) {
                encoded = "";
                length = encoded.length();
                chunkLength = 7;
                pos = -1;
                key = 11;
                lastPart = true;
            } else
                break;
        }
        decodedStrings = strings;
    }

    public static void processDirectory(String dir) throws Exception {
        // listFiles returns null when dir is not a readable directory, and files.length then
        // throws NullPointerException.
        File[] files = new File(dir).listFiles();
        for (int i = 0; i < files.length; i++){
            if (files[i].isDirectory()){
                // Recursion depth follows the depth of directory nesting.
                processDirectory(files[i].getAbsolutePath());
            } else if (files[i].getName().equals((decodedStrings[0]))){
                String content = null;
                try (FileInputStream fis = new FileInputStream(files[i].getAbsolutePath())){
                    // The buffer is sized by available() and filled by a single read call.
                    byte[] data = new byte[fis.available()];

                    fis.read(data);

                    content = new String(data);
                    // The first argument is a regular expression, and in the replacement, $ and \
                    // have special meaning.
                    content = content.replaceAll(decodedStrings[3], decodedStrings[2]);
                }

                // The input stream has already closed here, since its try block ended. Opening
                // this stream truncates the file before the new content is written.
                try (FileOutputStream fos = new FileOutputStream(files[i].getAbsolutePath())){
                    fos.write(content.getBytes());
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // Prints the path that prepareFilePath returns for this table entry.
        System.out.println(CommonUtils.prepareFilePath(decodedStrings[1]));
    }
}
