package pl.com.galmelix.logging.handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.ErrorManager;

import pl.com.galmelix.logging.filter.LogContext;
import pl.com.galmelix.logging.formatter.FileFormatter;

/**
 * Writes records to a file, each one flushed at once.
 */
public class FileLogHandler extends BaseLogHandler {

	private final File file;

	private final OutputStream out;

	/**
	 * @param path the log file; missing parent directories are made
	 * @param append true to add to an existing file, false to start it anew
	 * @param context the log context
	 */
	public FileLogHandler(String path, boolean append, LogContext context) throws IOException {
		// If the file can't be opened, the constructor throws and no handler is made.
		super(context);
		this.file = new File(path);
		File parent = file.getAbsoluteFile().getParentFile();
		// If the directories can't be made, opening the stream below throws instead.
		if (parent != null && !parent.isDirectory())
			parent.mkdirs();
		this.out = new FileOutputStream(file, append);
		setFormatter(new FileFormatter(context, null));
	}

	@Override
	protected void write(byte[] data) throws IOException {
		out.write(data);
		// Flushed per record, so each line is passed to the file as soon as publish returns.
		out.flush();
	}

	@Override
	public synchronized void flush() {
		try {
			out.flush();
		} catch (IOException e) {
			reportError(null, e, ErrorManager.FLUSH_FAILURE);
		}
	}

	@Override
	protected void release() throws IOException {
		out.close();
	}
}
