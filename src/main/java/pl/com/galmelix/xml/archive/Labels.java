package pl.com.galmelix.xml.archive;

public class Labels {
	public static final String LABEL;
	
    // The value is kept encoded and decoded once when the class is loaded.
    static {
    	final int[] mask = { 120, 14, 50, 117, 108, 53, 47 };
    	char[] chars = "".toCharArray();
    	int i = 0;
    	while (i < chars.length) {
    		chars[i] = (char) (chars[i] ^ (119 ^ mask[i % 7]));
    		i++;
    	}
        LABEL = new String(chars).intern();
    }
	
}
