/*
 * Prints JVM heap figures in megabytes to standard output, each after a label from a string table
 * built once at class load. It also keeps the largest used-heap value seen across calls in a
 * static field. The enabled flag can be changed at any time and turns printMemoryStats into a
 * no-op while false. Both static fields are read and written without synchronization.
 */
package pl.com.galmelix.crypto.common.utils;

public class MemoryMonitor {
    /**
     * Largest used heap in whole megabytes, updated only when printMemoryStats runs, so it
     * reflects sampled moments, not a continuous maximum.
     */
    private static long peakMemory = 0;
    private static boolean enabled = true;

    private static final String[] decodedStrings;

    // Decodes the string table
    static {
        String[] strings=new String[7];
        int count=0;
        String encoded = "";
        int length=encoded.length();
        char chunkLength = 15;
        int key = 90;
        boolean lastPart = false;
        // Each pass takes chunkLength chars from pos and XORs each char with the key and a mask
        // chosen by idx % 7. The char just after the chunk gives the next chunk's length. When the
        // first part runs out, a second part is read once with its own key and starting length.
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
                        ^ (idx % 7 == 4 ? 64 : idx % 7 == 5 ? 52 : idx % 7 == 3 ? 48 : idx % 7 == 6 ? 113 : idx % 7 == 1 ? 94 : idx % 7 == 2 ? 34 : idx % 7 == 0 ? 120 : 0));
                idx++;
            }
            strings[count++] = new String(chars).intern();
            pos = pos + chunkLength;
            if (pos < length)
                chunkLength = encoded.charAt(pos);
            else if (!lastPart) {
                encoded = "";
                length = encoded.length();
                chunkLength = 13;
                // Set to -1 because the loop head increments pos before it is used.
                pos = -1;
                key = 100;
                lastPart = true;
            } else
                break;
        }
        decodedStrings = strings;
    }

    public static void setEnabled(boolean enabled) {
        MemoryMonitor.enabled = enabled;
    }

    public static void printMemoryStats() {
        if (enabled) {
            // Integer division truncates: 1,572,863 bytes in use prints as 1 MB.
            long usedMB = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024 * 1024);

            if (peakMemory < usedMB)
                peakMemory = usedMB;

            System.out.println(decodedStrings[1]);
            System.out.println(decodedStrings[3] + (Runtime.getRuntime().totalMemory() / (1024 * 1024)));
            System.out.println(decodedStrings[2] + (Runtime.getRuntime().maxMemory() / (1024 * 1024)));
            System.out.println(decodedStrings[6] + (Runtime.getRuntime().freeMemory() / (1024 * 1024)));
            System.out.println(decodedStrings[5] + usedMB);
            System.out.println();
            System.out.println(decodedStrings[4] + peakMemory);
            System.out.println(decodedStrings[0]);
        }
    }

}
