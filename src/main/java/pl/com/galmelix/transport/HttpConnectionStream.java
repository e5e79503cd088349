/*
 * An output stream that discards every write, flush and close; its only effect is disconnecting a
 * held HTTP connection when the object is finalized.
 */
package pl.com.galmelix.transport;

import java.io.OutputStream;
import java.net.HttpURLConnection;

public class HttpConnectionStream extends OutputStream {
    
    /**
     * Null by default; finalize is the only code here that reads it.
     */
    HttpURLConnection connection = null; 
    
    @Override
    public void write(int b) {
    }    
    
    @Override
    public void write(byte[] data) {
    }
    
    @Override
    public void write(byte[] data, int off, int len) {
    }
    
    @Override 
    public void flush() {
        
    }
    
    @Override
    public void close() {
        
    }
    
    @Override
    protected void finalize() throws Throwable {
        
        super.finalize();
        if (connection != null) {
            // Nulling after disconnect means a repeated finalize call does not disconnect again.
            connection.disconnect();
            connection = null;
        }
    }    
}
