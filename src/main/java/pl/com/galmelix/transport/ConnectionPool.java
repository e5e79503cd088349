package pl.com.galmelix.transport;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/** Keeps HTTP connections to one URL opened in advance, so that a request need not wait for its connection. */
public class ConnectionPool {

	private final URL url;
	private final int poolSize;
	private final boolean output;
	/**
	 * Synchronized, as worker threads add connections to it.
	 */
	private final List<HttpURLConnection> connections = Collections.synchronizedList(new LinkedList<HttpURLConnection>());
	/**
	 * workerCount and filling are only read and written while holding the pool's monitor.
	 */
	private int workerCount = 0;
	private boolean filling = false;

	/**
	 * @param url the address the connections go to
	 * @param poolSize how many opened connections the pool keeps
	 * @param output whether the connections open their output stream in advance too
	 */
	public ConnectionPool(URL url, int poolSize, boolean output) {
		this.url = url;
		this.poolSize = poolSize;
		this.output = output;
		// Starts a thread and returns without waiting, so the pool may still be empty afterwards.
		fill();
	}

	private void fill() {
		ConnectionWorker worker = new ConnectionWorker(this);
		// A daemon thread, so a pending fill never keeps the JVM from exiting.
		worker.setDaemon(true);
		worker.start();
	}

	HttpURLConnection openConnection() throws IOException {
		// The cast throws ClassCastException for a URL whose connection isn't HTTP.
		return new DelegatingConnection(this, (HttpURLConnection) url.openConnection());
	}

	static List<HttpURLConnection> getConnections(ConnectionPool pool) {
		return pool.connections;
	}

	static int getPoolSize(ConnectionPool pool) {
		return pool.poolSize;
	}

	static boolean hasOutput(ConnectionPool pool) {
		return pool.output;
	}

	static int getWorkerCount(ConnectionPool pool) {
		synchronized (pool) {
			return pool.workerCount;
		}
	}

	static void changeWorkerCount(ConnectionPool pool, int change) {
		synchronized (pool) {
			pool.workerCount += change;
		}
	}

	static boolean isFilling(ConnectionPool pool) {
		synchronized (pool) {
			return pool.filling;
		}
	}

	static void setFilling(ConnectionPool pool, boolean filling) {
		synchronized (pool) {
			pool.filling = filling;
		}
	}

	//a connection taken from the pool was closed: fill the pool up again
	static void onDisconnect(ConnectionPool pool) {
		pool.fill();
	}
}
