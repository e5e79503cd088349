/*
 * Holds one data target, either a URI or an in-memory buffer, plus optional input bytes and a
 * fragment taken from a data object or a URI. toStream picks where writes go from the URI's
 * scheme: a buffer for two table entries, otherwise a file at the URI path, or the constructor's
 * buffer when there is no URI. toBytes reads the buffer back afterwards, and closeStream, also run
 * from finalize, releases the stream. Scheme names come from a table decoded once in the static
 * initializer.
 */
package pl.com.galmelix.transport;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

import pl.com.galmelix.xml.tasks.DataObject;

/**
 * Generic dataStream class
 *
 */
public class OutputData {

    private URI uri = null;
    
    public boolean isURI() {
        return uri != null;
    }
    
    private ByteArrayOutputStream buffer = null;
    private OutputStream output = null;
    
    private byte[] inputData = null;
    private String fragment = null;       
    
    public OutputData() {
        
        // Without a URI, toStream hands out this buffer and toBytes reads it.
        buffer = new ByteArrayOutputStream();       
                  
    }
    
    public OutputData (DataObject dataObject) throws URISyntaxException {
        
    	// Inline binary data takes priority; only when it is absent is the data object's URI used.
    	if (
    	    dataObject.getBase64Binary() != null
    	) {              
            buffer = new ByteArrayOutputStream();
            setInputData(dataObject.getBase64Binary().getBinValue());
            setFragment(dataObject.getBase64Binary().getFragment());
            
        } else {                
            uri = dataObject.getURI().toURI();
                   
    	}      
        
    }    
    
    public OutputData (URI uri) {    
        
        this.uri = uri;
        
        // Only a URI with a fragment has its data read up front; if the read fails, the trace is
        // printed and inputData stays null.
        if (uri.getFragment() != null) {
            
            setFragment(uri.getFragment());
            
            try {                                
                setInputData(DataReader.readData(uri));
            }
            catch (TransportException e) {
                e.printStackTrace();
            }
            
        }
                
    }
    
    public OutputStream toStream () throws TransportException, IOException
    {
        if (
            isURI() 
                &&
            uri.getScheme() != null
                &&
            uri.getScheme().length() > 0
        ) {            
    
            // Schemes are compared case-insensitively against table entries 1 and 3.
            if (
                uri.getScheme().equalsIgnoreCase(schemes[1])
                    ||
                uri.getScheme().equalsIgnoreCase(schemes[3])
            ) {  
                //these schemes are written to an in-memory buffer
                buffer = new ByteArrayOutputStream();
                output = buffer;
                
            } else {
                // FileOutputStream creates or truncates the file at the URI's path.
                output = new FileOutputStream (uri.getPath());
            }
           
        } else if (
            uri != null
        ) {
            // Reached for a URI with a null or empty scheme, which is treated as a plain file
            // path.
            output = new FileOutputStream (uri.getPath());
        } else {
            output = buffer;
        }
        
        return output;
    }
    
    public byte[] toBytes () { 
        // For a URI outside server storage, the data went to a file, so null is returned instead
        // of buffer contents.
        if (isURI() && !isServerStorage()) {
            return null;
        } else {            
            return buffer.toByteArray();
        }
    }    
    
    public URI getURI() {
        
        return uri;
        
    }      
    
    public void closeStream () throws IOException {
        
        // Nulling after close makes repeated calls, including the one from finalize, do nothing.
        if (output != null) {            
           
            output.close();
            output = null;
        }
        
    }
    
    @Override
    protected void finalize() throws Throwable {
        
        closeStream();
        super.finalize();
        
    }
        
    public boolean isServerStorage() {
            
        // Table entries 0 and 2 are the receivers, so a null scheme yields false instead of
        // failing.
        if (
            isURI() 
                &&
            (
               schemes[0].equalsIgnoreCase(uri.getScheme()) 
                    ||
               schemes[2].equalsIgnoreCase(uri.getScheme())
            )
        ){
            return true;
        }
        
        return false;
    }        
    
    public byte[] getInputData () {
        return inputData;
    }
    
    public void setInputData (byte[] inputData) {
        this.inputData = inputData;
    }
    
    public String getFragment() {
        return fragment;
    }
    
    public void setFragment(String fragment) {
        this.fragment = fragment;
    }
        
    private static final String[] schemes;
    
    //scheme names are stored XOR-encoded in two length-prefixed blocks
    static {
        String[] decoded = new String[4];
        // The second block continues filling the table at the count the first block returns.
        int count = decodeBlock("", 4, 31, decoded, 0);
        decodeBlock("", 5, 12, decoded, count);
        schemes = decoded;
    }
    
    /**
     * A block holds entries back to back: the first has firstLength chars, and each later one is
     * preceded by one char giving its length. Each char is XORed with seed ^ keyAt(position in
     * entry); with seed 31, position 8 uses 31 ^ 51 = 44.
     */
    private static int decodeBlock (String block, int firstLength, int seed, String[] target, int count) {
        int pos = 0;
        int length = firstLength;
        while (true) {
            if (block.isEmpty()) {
                return count;
            }
            char[] chars = block.substring(pos, pos + length).toCharArray();
            int index = 0;
            do {
                chars[index] = (char) (chars[index] ^ (seed ^ keyAt(index)));
                index++;
            } while (index < chars.length);
            // Interning lets equal scheme strings share one instance.
            target[count++] = new String(chars).intern();
            pos += length;
            if (pos >= block.length()) {
                return count;
            }
            length = block.charAt(pos);
            pos++;
        }
    }
    
    /**
     * The key repeats every seven chars, so positions 0 and 7 both use 5.
     */
    private static int keyAt (int index) {
        switch (index % 7) {
            case 0:
                return 5;
            case 1:
                return 51;
            case 2:
                return 103;
            case 3:
                return 40;
            case 4:
                return 22;
            case 5:
                return 41;
            default:
                return 64;
        }
    }
}
