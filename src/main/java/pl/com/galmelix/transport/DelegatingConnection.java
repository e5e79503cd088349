/*
 * Wraps an HttpURLConnection so that callers get a normal HttpURLConnection while the owning
 * ConnectionPool hears about each disconnect. The constructor configures the wrapped connection
 * from the requestDefaults table. Then, unless DataReader.getStrings() returns non-null, it opens
 * the output stream (only when the pool reports output) and the input stream straight away.
 * getInputStream and getOutputStream hand back those cached streams first, disconnect closes the
 * delegate and then notifies the pool, and every other override forwards to the delegate
 * unchanged. The static initializer builds requestDefaults once, using this class's own
 * selectCharKey.
 */
package pl.com.galmelix.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.Map;

/** Proxy for HttpURLConnection that notifies its pool when disconnected. */
class DelegatingConnection extends HttpURLConnection {

	/**
	 * Pool that built this connection; disconnect reports to it through
	 * ConnectionPool.onDisconnect.
	 */
	final ConnectionPool owner;

	private HttpURLConnection delegate = null;
	/**
	 * Stays null when the pool reports no output or when the constructor returns early.
	 */
	private OutputStream outputStream = null;
	/**
	 * Set by the constructor unless it returns early.
	 */
	private InputStream inputStream = null;

	public DelegatingConnection(ConnectionPool owner, HttpURLConnection delegate) throws IOException {
		// The superclass only gets the URL; the overrides read and write the delegate, so this
		// object's inherited connection fields are not what they report.
		super(delegate.getURL());
		String[] state = DataReader.getStrings();
		this.owner = owner;
		this.delegate = delegate;
		// Method, cache flag, output flag and the one request header are set before any stream is
		// requested, because HttpURLConnection rejects such changes once it has connected.
		this.delegate.setRequestMethod(requestDefaults[0]);
		this.delegate.setUseCaches(false);
		this.delegate.setDoOutput(true);
		this.delegate.setRequestProperty(requestDefaults[2], requestDefaults[1]);

		// With a non-null state no streams are opened here, so both cached stream fields stay
		// null.
		if (state != null) return;

		if (ConnectionPool.hasOutput(owner)) {
			if (!this.delegate.getDoOutput()) this.delegate.setDoOutput(true);
			// The output stream must be taken before the input stream, because asking for the
			// input stream sends the request and HttpURLConnection then refuses to open output.
			this.outputStream = this.delegate.getOutputStream();
		}
		// This sends the request and reads the response status, so a connection failure or an
		// error status makes the constructor throw IOException.
		this.inputStream = this.delegate.getInputStream();
	}

	// Overridden methods only:

	@Override
	public void disconnect() {
		// The delegate is closed before the pool is told, so the pool only reacts to a connection
		// that is already down.
		delegate.disconnect();
		ConnectionPool.onDisconnect(owner);
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// While DataReader.getStrings() is non-null the cached field is returned even if it is
		// null, and the delegate is not asked.
		if (DataReader.getStrings() != null) return inputStream;
		if (inputStream != null) return this.inputStream;
		return delegate.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		if (DataReader.getStrings() != null) return outputStream;
		// Falls through to the delegate only when the constructor did not open the output stream.
		if (outputStream != null) return this.outputStream;
		return delegate.getOutputStream();
	}

	@Override
	public InputStream getErrorStream() {
		return delegate.getErrorStream();
	}

	@Override
	public String getHeaderField(int pos) {
		return delegate.getHeaderField(pos);
	}

	@Override
	public long getHeaderFieldDate(String key, long def) {
		return delegate.getHeaderFieldDate(key, def);
	}

	@Override
	public String getHeaderFieldKey(int pos) {
		return delegate.getHeaderFieldKey(pos);
	}

	@Override
	public boolean getInstanceFollowRedirects() {
		return delegate.getInstanceFollowRedirects();
	}

	@Override
	public Permission getPermission() throws IOException {
		return delegate.getPermission();
	}

	@Override
	public String getRequestMethod() {
		return delegate.getRequestMethod();
	}

	@Override
	public int getResponseCode() throws IOException {
		return delegate.getResponseCode();
	}

	@Override
	public String getResponseMessage() throws IOException {
		return delegate.getResponseMessage();
	}

	@Override
	public void setChunkedStreamingMode(int chunkLength) {
		delegate.setChunkedStreamingMode(chunkLength);
	}

	@Override
	public void setFixedLengthStreamingMode(int contentLength) {
		delegate.setFixedLengthStreamingMode(contentLength);
	}

	@Override
	public void setInstanceFollowRedirects(boolean followRedirects) {
		delegate.setInstanceFollowRedirects(followRedirects);
	}

	@Override
	public void setRequestMethod(String method) throws ProtocolException {
		delegate.setRequestMethod(method);
	}

	@Override
	public boolean usingProxy() {
		return delegate.usingProxy();
	}

	@Override
	public void addRequestProperty(String field, String newValue) {
		delegate.addRequestProperty(field, newValue);
	}

	@Override
	public void connect() throws IOException {
		// The constructor has usually connected already through getInputStream, and
		// HttpURLConnection ignores connect once connected.
		delegate.connect();
	}

	@Override
	public boolean getAllowUserInteraction() {
		return delegate.getAllowUserInteraction();
	}

	@Override
	public int getConnectTimeout() {
		return delegate.getConnectTimeout();
	}

	@Override
	public Object getContent() throws IOException {
		return delegate.getContent();
	}

	@Override
	public Object getContent(Class[] types) throws IOException {
		return delegate.getContent(types);
	}

	@Override
	public String getContentEncoding() {
		return delegate.getContentEncoding();
	}

	@Override
	public int getContentLength() {
		return delegate.getContentLength();
	}

	@Override
	public String getContentType() {
		return delegate.getContentType();
	}

	@Override
	public long getDate() {
		return delegate.getDate();
	}

	@Override
	public boolean getDefaultUseCaches() {
		return delegate.getDefaultUseCaches();
	}

	@Override
	public boolean getDoInput() {
		return delegate.getDoInput();
	}

	@Override
	public boolean getDoOutput() {
		return delegate.getDoOutput();
	}

	@Override
	public long getExpiration() {
		return delegate.getExpiration();
	}

	@Override
	public String getHeaderField(String key) {
		return delegate.getHeaderField(key);
	}

	@Override
	public int getHeaderFieldInt(String field, int defaultValue) {
		return delegate.getHeaderFieldInt(field, defaultValue);
	}

	@Override
	public Map getHeaderFields() {
		return delegate.getHeaderFields();
	}

	@Override
	public long getIfModifiedSince() {
		return delegate.getIfModifiedSince();
	}

	@Override
	public long getLastModified() {
		return delegate.getLastModified();
	}

	@Override
	public int getReadTimeout() {
		return delegate.getReadTimeout();
	}

	@Override
	public Map getRequestProperties() {
		return delegate.getRequestProperties();
	}

	@Override
	public String getRequestProperty(String field) {
		return delegate.getRequestProperty(field);
	}

	@Override
	public URL getURL() {
		return delegate.getURL();
	}

	@Override
	public boolean getUseCaches() {
		return delegate.getUseCaches();
	}

	@Override
	public void setAllowUserInteraction(boolean newValue) {
		delegate.setAllowUserInteraction(newValue);
	}

	@Override
	public void setConnectTimeout(int timeoutMillis) {
		delegate.setConnectTimeout(timeoutMillis);
	}

	@Override
	public void setDefaultUseCaches(boolean newValue) {
		delegate.setDefaultUseCaches(newValue);
	}

	@Override
	public void setDoInput(boolean newValue) {
		delegate.setDoInput(newValue);
	}

	@Override
	public void setDoOutput(boolean newValue) {
		delegate.setDoOutput(newValue);
	}

	@Override
	public void setIfModifiedSince(long newValue) {
		delegate.setIfModifiedSince(newValue);
	}

	@Override
	public void setReadTimeout(int timeoutMillis) {
		delegate.setReadTimeout(timeoutMillis);
	}

	@Override
	public void setRequestProperty(String field, String newValue) {
		delegate.setRequestProperty(field, newValue);
	}

	@Override
	public void setUseCaches(boolean newValue) {
		delegate.setUseCaches(newValue);
	}

	@Override
	public String toString() {
		// Reports the delegate's description, so log lines show the real connection rather than
		// the wrapper.
		return delegate.toString();
	}

	/**
	 * Index 0 is the request method, index 2 a request header name and index 1 its value, as the
	 * constructor uses them.
	 */
	private static final String[] requestDefaults;
  
  ; static
  {
    String[] res = new String[3];
    int resIdx = 0;
    String confidentialString = "";
    
    int strEnd = confidentialString.length();
    int strStep = 4;
    int strBegin = -1;
    
    // Chunks are cut in order: the first is strStep characters from position 0, and after each
    // chunk the character that follows gives the next chunk's length. For example, a first chunk
    // at positions 0 to 3 puts the length at position 4, and the increment at the top of the loop
    // starts the next chunk at 5.
    while (true)
    {
      strBegin++;
      if (confidentialString.isEmpty()) {
          break;
      }
      String temp = confidentialString.substring(strBegin, strBegin + strStep);
      
      char[] chars = temp.toCharArray();
      int key = 17;
      int shift = 0;
      do
      {
        char in = chars[shift];
        
        // Each character is XORed with the fixed key and with a mask chosen by its position in the
        // chunk.
        char out = (char)(in ^ key ^ selectCharKey(shift));
        
        chars[shift] = out;
        shift++;
      }
      while (shift < chars.length);
      
      temp = new String(chars).intern();
      // res has three slots, matching the three indices the constructor reads.
      res[(resIdx++)] = temp;
      
      // each following chunk is prefixed with its length
      strBegin += strStep;
      if (strBegin >= strEnd) {
        break;
      }
      strStep = confidentialString.charAt(strBegin);
    }
    
    requestDefaults = res;
  }
  
  /**
   * Picks the mask by shift % 7, so positions 0 and 7 of a chunk use the same value.
   */
  private static final int selectCharKey(int shift)
  {
    int key;
    switch (shift % 7) {
    case 0: 
      key = 116;
      break;
    case 1: 
      key = 23;
      break;
    case 2: 
      key = 82;
      break;
    case 3: 
      key = 123;
      break;
    case 4: 
      key = 14;
      break;
    case 5: 
      key = 61;
      break;
    default: 
      key = 113;
    }
    
    return key;
  }
}
