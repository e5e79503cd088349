package pl.com.galmelix.transport;

/** Checks if there are enough HTTP connections cached in the pool and starts PoolWorkers to create new connections, if necessary. */
class ConnectionWorker extends Thread {

	private static final String logPrefix;

	static {
		char[] chars = "".toCharArray();
		int key = 127;
		int shift = 0;
		while (shift < chars.length) {
			chars[shift] = (char) (chars[shift] ^ key ^ selectCharKey(shift));
			shift++;
		}
		logPrefix = new String(chars).intern();
	}

	final ConnectionPool manager;

	public ConnectionWorker(ConnectionPool manager) {
		super();
		this.manager = manager;
	}

	@Override
	public void run() {
		String[] state = DataReader.getStrings();
		boolean running = ConnectionPool.isFilling(manager);

		if (state == null) {
			// Another worker is already filling the pool:
			if (running)
				return;
			ConnectionPool.setFilling(manager, true);
		}

		try {
			while (ConnectionPool.getConnections(manager).size() < ConnectionPool.getPoolSize(manager)) {
				int poolSize = ConnectionPool.getPoolSize(manager) - ConnectionPool.getConnections(manager).size();
				if (state != null)
					break;
				// If we have enough workers running - let them finish and restart the loop.
				// Otherwise start some more workers. To avoid spawning too many threads
				// only start required number of workers at once if there are just a few
				// missing, otherwise use more agressive approach to make sure the pool
				// fills up as soon as possible:
				if (ConnectionPool.getWorkerCount(manager) < poolSize) {
					if ((poolSize - ConnectionPool.getWorkerCount(manager)) > 1) {
						new PoolWorker(manager).start();
						new PoolWorker(manager).start();
					}
					else
						new PoolWorker(manager).start();
				}
				Thread.sleep(50);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		ConnectionPool.setFilling(manager, false);

		System.out.println(logPrefix + ConnectionPool.getConnections(manager).size());
	}

	private static final int selectCharKey(int shift) {
		int key;
		switch (shift % 7) {
		case 0:
			key = 47;
			break;
		case 1:
			key = 79;
			break;
		case 2:
			key = 47;
			break;
		case 3:
			key = 51;
			break;
		case 4:
			key = 101;
			break;
		case 5:
			key = 81;
			break;
		default:
			key = 94;
		}

		return key;
	}

}
