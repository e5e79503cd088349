/*
 * Opens one connection through its pool on a daemon thread and adds it to the pool's shared list;
 * the pool's worker count rises when the worker is built and falls when run ends, even on failure.
 */
package pl.com.galmelix.transport;

/** Opens one connection and puts it into its pool. */
class PoolWorker extends Thread {

	final ConnectionPool pool;

	PoolWorker(ConnectionPool pool) {
		super();
		this.pool = pool;
		setDaemon(true);
		ConnectionPool.changeWorkerCount(pool, 1);
	}

	@Override
	public void run() {
		try {
			ConnectionPool.getConnections(pool).add(pool.openConnection());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ConnectionPool.changeWorkerCount(pool, -1);
		}
	}
}
