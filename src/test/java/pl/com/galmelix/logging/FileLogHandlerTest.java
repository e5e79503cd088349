package pl.com.galmelix.logging;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.com.galmelix.logging.filter.LogContext;
import pl.com.galmelix.logging.formatter.FileFormatter;
import pl.com.galmelix.logging.handler.FileLogHandler;

class FileLogHandlerTest {

	@Test
	void recordLoggedThroughConfiguratorLandsInFile(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("sdk.log");
		LogContext context = new LogContext("file-handler-test");
		FileLogHandler handler = new FileLogHandler(file.toString(), false, context);
		handler.setEncoding("UTF-8");
		handler.setFormatter(new FileFormatter(context, Map.of("user", "tester")));

		// set up as the configurator does: add the handler, then hand on the buffered records
		Logger logger = LogConfigurator.getLogger();
		logger.addHandler(handler);
		LogConfigurator.flushBuffer();
		try {
			// The {0} in the text is filled with the message's name, which is why
			// SAVE_DOCUMENT_START is expected in its place.
			LogConfigurator.log2(Level.INFO, LogMessage.SAVE_DOCUMENT_START, "Document saved by the test: {0}");
		} finally {
			// The logger is shared, so the handler is taken off it here and is not left in place
			// for other tests; closing it lets the file be complete before it is read.
			logger.removeHandler(handler);
			handler.close();
		}

		String text = Files.readString(file, StandardCharsets.UTF_8);
		assertTrue(text.contains("Document saved by the test: SAVE_DOCUMENT_START"), text);
		// The level, then the context name in brackets.
		assertTrue(text.contains("INFO [file-handler-test]"), text);
		// Comes from the map given to the formatter.
		assertTrue(text.contains("(user=tester)"), text);
	}
}
