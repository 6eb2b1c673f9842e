package dorlato.socketpool;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Shared pool of sockets to the configured host and port. It is created on the first getInstance
 * call.
 */
public class SocketPool {

	static final boolean debug = true;

	private static SocketPool instance = null;

	private static String host = null;

	private static int port;

	public static int bufferSize;

	private FreeSocketPool pool;

	private SocketPool() {
		loadConfig();
	}

	private void applyProperties(Properties props) {
		host = props.getProperty("nbca.ip");
		port = Integer.parseInt(props.getProperty("nbca.port"));
		int max = Integer.parseInt(props.getProperty("nbca.maxconn"));
		bufferSize = Integer.parseInt(props
				.getProperty("nbca.buffer.size"));
		pool = new FreeSocketPool(max);
	}

	public static synchronized SocketPool getInstance() {
		if (instance == null) {
			instance = new SocketPool();
		}
		return instance;
	}

	/**
	 * The file is /etc/BTW/NBCA.Properties unless the system property nbca.properties names another.
	 * If the file cannot be opened or read, applyProperties is skipped and pool stays null.
	 * getSocket and borrowSocket then return null, and releaseSocket does nothing.
	 */
	private void loadConfig() {
		Properties props = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(System.getProperty("nbca.properties",
					"/etc/" + "/BTW/" + "NBCA.Properties"));
			props.load(fis);
			fis.close();
		} catch (Exception e) {
			// return from constructor
			return;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		applyProperties(props);
	}

	public Socket getSocket(int msTimeOut) {
		Socket result = null;
		if (pool != null) {
			result = pool.acquire(msTimeOut);
		}
		return result;
	}

	public synchronized void closeAll() {
		if (pool != null) {
			pool.closeAll();
		}
	}

	public void releaseSocket(Socket socket) {
		if (pool != null) {
			pool.release(socket);
		}
	}

	public Socket borrowSocket() {
		Socket socket = null;
		if (pool != null) {
			socket = pool.takeSocket();
		}
		return socket;

	}

	class FreeSocketPool {
		private Vector freeSockets; // free connections
		private int maxConn; // max connections
		private int inUse;

		public FreeSocketPool(int max) {
			freeSockets = new Vector();
			maxConn = max;
		}

		private Socket createSocket() {

			Socket socket = null;
			try {
				if (host == null) {
					socket = new Socket("192.168.77.77", 777);
				} else {
					socket = new Socket(host, port);
				}
				socket.setReceiveBufferSize(bufferSize);
				socket.setSendBufferSize(bufferSize);
				if (debug) {
					System.out.println(" make new socket");
				}
				return (socket);
			} catch (Exception e) {
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException ex) {
					}
				}
				return (null);
			}
		}

		/**
		 * Each wait can last the full msTimeOut, so an early wake-up stretches the total: with 500
		 * ms, a wake at 499 ms allows a second 500 ms wait. With msTimeOut 0 it blocks until
		 * notified, then returns null.
		 */
		public synchronized Socket acquire(long msTimeOut) {
			long stTime = new Date().getTime();
			long currentTime;
			do {

				Socket socket = takeSocket();
				if (socket != null) {
					return socket;
				}
				try {
					wait(msTimeOut);
				} catch (InterruptedException e) {
					// go and try again

				}
				currentTime = new Date().getTime();
			} while (currentTime - stTime < msTimeOut);
			;
			return (null);
		}

		/**
		 * Closes only idle sockets. Borrowed ones and inUse are left untouched.
		 */
		public synchronized void closeAll() {

			Enumeration en = freeSockets.elements();
			int count = 0;
			if (debug) {
				System.out.println(" Try to close all opened sockets");
			}
			while (en.hasMoreElements()) {
				try {
					Socket s = (Socket) en.nextElement();
					s.close();
					if (debug) {
						System.out.println("  socket" + count
								+ " is closed...");
						count++;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			freeSockets.removeAllElements();
		}

		public synchronized void release(Socket socket) {
			// Put socket back on the free list
			freeSockets.addElement(socket);
			inUse--;
			// Wake up any threads that might be waiting for a free socket
			notifyAll();
		}

		/**
		 * Closed sockets taken from the free list are dropped and the search repeats. inUse grows
		 * once per socket actually returned. A maxConn of 0 means no limit.
		 */
		public synchronized Socket takeSocket() {
			if (debug) {
				System.out.println(" freeSockets: " + freeSockets.size());
			}
			Socket socket = null;
			if (freeSockets.size() > 0) {
				// Pick the first Socket in the Vector to get FIFO ordering
				socket = (Socket) freeSockets.firstElement();
				freeSockets.removeElementAt(0);
				if (socket.isClosed())
					return takeSocket();
			} else {
				// None available, so check if we can create a new one
				if ((maxConn == 0) || (inUse < maxConn)) {
					socket = createSocket();
				}
				// Otherwise, we'll have to wait for a release
			}
			if (socket != null) {
				inUse++;
			}

			return (socket);
		}
	}

}
