package pl.com.galmelix.logging;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import pl.com.galmelix.crypto.engine.texts.TextResolver;
import pl.com.galmelix.logging.filter.LogContext;
import pl.com.galmelix.logging.formatter.FileFormatter;
import pl.com.galmelix.logging.formatter.UriFormatter;
import pl.com.galmelix.logging.handler.BaseLogHandler;
import pl.com.galmelix.logging.handler.BufferedLogHandler;
import pl.com.galmelix.logging.handler.FileLogHandler;
import pl.com.galmelix.logging.handler.UriLogHandler;
import pl.com.galmelix.xml.tasks.LogParams;

/**
 * The Class LogConfigurator.
 */
public class LogConfigurator {


  /** Encoded configuration strings. */
  private static final String[] settings;

  static {
    String[] decoded = new String[7];
    int count = decodeStrings("", '\u000f', 67, decoded, 0);
    decodeStrings("", '\u0005', 4, decoded, count);
    settings = decoded;
  }

  /** The disabled. */
  private static boolean disabled = false;

  /** The logger. */
  private static Logger logger;

  /** The params. */
  private static Map<String, String> params;

  /** The buffer handler. */
  private static BufferedLogHandler bufferHandler;

  /** Static Field initialization */
  static {
    bufferHandler = new BufferedLogHandler();
  }

  /**
   * Decodes the length-prefixed entries of an encoded block into the target array.
   *
   * @param data the encoded block
   * @param firstLength the length of the first entry
   * @param key the block key
   * @param target the array receiving the decoded entries
   * @param offset the first index to fill
   * @return the index after the last filled entry
   */
  private static int decodeStrings(String data, int firstLength, int key, String[] target, int offset) {
    int[] mask = {57, 112, 7, 109, 117, 43, 28};
    int count = offset;
    int length = firstLength;
    int pos = 0;
    while (true) {
      if (data.isEmpty()) {
        return count;
      }
      char[] chars = data.substring(pos, pos + length).toCharArray();
      int i = 0;
      do {
        chars[i] = (char) (chars[i] ^ (key ^ mask[i % 7]));
        i++;
      } while (i < chars.length);
      target[count++] = new String(chars).intern();
      pos += length;
      if (pos >= data.length())
        return count;
      // each following entry is preceded by its length
      length = data.charAt(pos);
      pos++;
    }
  }

  /**
   * Gets the params.
   *
   * @return the params
   */
  public static Map<String, String> getParams() {
    return params;
  }

  /**
   * Disable.
   *
   * @param logger the logger
   */
  public static synchronized void disable(Logger logger) {
    LogConfigurator.logger = null;
    LogConfigurator.disabled = true;
  }

  /**
   * Gets the logger.
   *
   * @return the logger
   */
  public static synchronized Logger getLogger() {
    if (disabled)
      return logger;

    if (logger != null)
      return logger;

    logger = Logger.getLogger(LogConfigurator.class.getName());
    logger.setUseParentHandlers(false);
    logger.addHandler(bufferHandler);

    return logger;
  }

  /**
   * Configure.
   *
   * @param params the paramsMap
   * @param context the context
   * @throws SecurityException the security exception
   * @throws IOException Signals that an I/O exception has occurred.
   */
  public static void configure(LogParams params, LogContext context)
      throws SecurityException, IOException {
    if (disabled)
      return;

    URI logURI = params.getLogURI();
    LogConfigurator.params = params.getParams();
    if (logURI.getScheme().equalsIgnoreCase(settings[4]) || logURI.getScheme().equalsIgnoreCase(settings[5]))
      addUriHandler(logURI, context);
    else if (logURI.getScheme().equalsIgnoreCase(settings[2])) {
      File target = new File(logURI);

      File file = null;

      // if a directory was given, log into it
      if (target.isDirectory())
        file = target;

      // otherwise log into the directory of the given file
      if (file == null)
        file = target.getParentFile();

      addFileHandler(file, context);
    }
  }

  /**
   * Adds the file handler.
   *
   * @param file the file
   * @param context the context
   * @throws SecurityException the security exception
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private static void addFileHandler(File file, LogContext context)
      throws SecurityException, IOException {
    SimpleDateFormat fileDateFormat = new SimpleDateFormat(settings[0]);
    String fileDate = fileDateFormat.format(new Date());
    String fileName = String.format(settings[1], fileDate);
    String path = new File(file, fileName).getPath();

    BaseLogHandler handler = new FileLogHandler(path, false, context);

    handler.setEncoding(settings[3]);
    handler.setFormatter(new FileFormatter(context, params));

    // remove previous handler
    removeHandlersOfType(handler);

    // add new handler
    getLogger().addHandler(handler);
    flushBuffer();
  }

  /**
   * Adds the uri handler.
   *
   * @param uri the uri
   * @param context the context
   * @throws SecurityException the security exception
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private static void addUriHandler(URI uri, LogContext context)
      throws SecurityException, IOException {
    BaseLogHandler handler = new UriLogHandler(uri, context);

    handler.setEncoding(settings[6]);
    handler.setFormatter(new UriFormatter(context, params));

    // remove previous handler
    removeHandlersOfType(handler);

    // add new handler
    getLogger().addHandler(handler);

    // flush log buffer
    flushBuffer();
  }

  /**
   * Removes the handlers of type.
   *
   * @param handler the new handlers of type
   */
  private static synchronized void removeHandlersOfType(BaseLogHandler handler) {
    for (Handler h : getLogger().getHandlers()) {
      if (h.getClass().equals(handler.getClass()))
        if ((h instanceof BaseLogHandler))
          if (((BaseLogHandler) h).getContext() == handler.getContext())
            getLogger().removeHandler(h);
    }
  }

  /**
   * Flush buffer.
   */
  public static synchronized void flushBuffer() {
    if (bufferHandler != null) {
      for (Handler h : getLogger().getHandlers()) {
        if ((h instanceof BufferedLogHandler)) {
          List<LogRecord> records = ((BufferedLogHandler) h).getRecords();

          getLogger().removeHandler(h);

          for (LogRecord r : records) {
            getLogger().log(r);
          }

          h.close();
        }
      }

      bufferHandler = null;
    }
  }

  /**
   * Logs the parameters of a message under the given message key.
   *
   * @param level the level
   * @param msg the message
   * @param k the message key
   */
  public static void log2(Level level, LogMessage msg, String k) {
    if (disabled)
      return;

    getLogger().log(level, k, msg.getParameters());
  }

  /**
   * Logs the parameters of a message under the key resolved from the message name.
   *
   * @param level the level
   * @param msg the message
   */
  public static void logWithKey(Level level, LogMessage msg) {
    if (disabled)
      return;

    String k = TextResolver.resolve(msg.name());

    getLogger().log(level, k, msg.getParameters());
  }

}
