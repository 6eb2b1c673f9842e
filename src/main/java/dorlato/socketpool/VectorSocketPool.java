/*
 * Keeps one lazily created pool of connected java.net.Sockets to a host and port read from a
 * properties file, with TCP_NODELAY and SO_REUSEADDR set on each. The first getInstance call reads
 * the file, and only if that works is a VectorSocketQueue built that opens initConn sockets up
 * front; otherwise pool stays null and the other public methods return 0 or null or do nothing.
 * Takes reuse the last added socket first and open new ones only up to maxConn.
 */
package dorlato.socketpool;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class VectorSocketPool
{

  static final boolean debug = false;

  private static VectorSocketPool instance = null;

  private static String host = null;

  private static int port;

  private static int initConn;

  private VectorSocketQueue pool;

  private VectorSocketPool()
  {
    loadConfig();
  }

  private void applyProperties(Properties props)
    {
      host = props.getProperty("nbca.ip");
      port = Integer.parseInt(props.getProperty("nbca.port"));
      // initConn has to be set before the queue is built, because its constructor opens that many
      // sockets right away.
      initConn = Integer.parseInt(props.getProperty("nbca.initconn"));

      int max = Integer.parseInt(props.getProperty("nbca.maxconn"));

      pool = new VectorSocketQueue(max);
  }

  public static synchronized VectorSocketPool getInstance()
  {
    if (instance == null)
      {
	instance = new VectorSocketPool();
      }
    return instance;
  }

  private void loadConfig()
  {
    Properties props = new Properties();
    FileInputStream fis = null;
    try
      {
	fis = new FileInputStream("/etc/" + "BTW/" + "NBCA.Properties");
	props.load(fis);
	fis.close();
      }
    catch (Exception e)
      {
	// On any failure the stream is closed if it was opened, and the return skips applyProperties,
	// so pool stays null.
	if (fis != null)
	  {
	    try
	      {
		fis.close();
	      }
	    catch (IOException ignored)
	      {
	      }
	  }
	// return from constructor
	return;
      }
    applyProperties(props);
  }

  public int getActiveCount()
  {
    int result = 0;
    if (pool != null)
      {
	result = pool.getInUse();
      }
    return result;
  }

  public Socket getSocket(int msTimeOut)
  {
    Socket result = null;
    if (pool != null)
      {
	result = pool.acquire(msTimeOut);
      }
    return result;
  }

    /**
     * The socket goes back on the free list; takeSocket skips only null entries, so whatever is
     * released is handed out again as is.
     */
    public void releaseSocket(Socket socket)
    {
	if (pool != null)
	  {
	    pool.release(socket); 
	  }
    }

  public synchronized void closeAll()
  {
    if (pool != null)
      {
	pool.closeAll();
      }
  }

  /**
   * Never waits: returns null when nothing is free and maxConn sockets are out, or when a new
   * connect fails.
   */
  public Socket borrowSocket()
  {
    Socket socket = null;
    if (pool != null)
      {
	socket = pool.takeSocket();
      }
    return socket;

  }

  class VectorSocketQueue
  {
    private Vector freeSockets; // free connections
    private int maxConn; // max connections
    private int inUse;

    public VectorSocketQueue(int max)
    {
      freeSockets = new Vector();
      maxConn = max;
      fillPool();
    }

    /**
     * Failed connects add null entries, which takeSocket skips later. inUse starts at 0.
     */
    private void fillPool()
    {
      for (int i = 0; i < initConn; i++)
        {
          Socket socket;
          socket = createSocket();
          freeSockets.addElement(socket);
        }
        inUse = 0;
    }

    private Socket createSocket()
    {

      try
        {
          Socket socket;
          if (host == null)
            {
              socket = new Socket("192.168.77.77", 777);
            }
          else
            {
              socket = new Socket(host, port);
            }
          // Disables Nagle batching so small writes are sent at once; any failure here or in the
          // connect returns null.
          socket.setTcpNoDelay(true);
          socket.setReuseAddress(true);

          return (socket);
        }
      catch (Exception e)
        {
          return (null);
        }
    }

    /**
     * Example with maxConn 1, that socket out and msTimeOut 300: takeSocket returns null and wait
     * pauses until release's notifyAll or 300 ms. Woken at 100 ms, it retries because 100 is under
     * 300; with no release, null comes back.
     */
    public synchronized Socket acquire(long msTimeOut)
    {
      long stTime = new Date().getTime();
      long currentTime;
      do
        {

          Socket socket = takeSocket();
          if (socket != null)
            {
              return socket;
            }
          try
            {
              wait(msTimeOut);
            }
          catch (InterruptedException e)
            {
              // go and try again

            }
          currentTime = new Date().getTime();
        }
      while (currentTime - stTime < msTimeOut);
      ;
      return (null);
    }

    /**
     * Only idle sockets are closed and null entries are skipped; sockets handed out stay open and
     * inUse is not reset.
     */
    public synchronized void closeAll()
    {

      Enumeration en = freeSockets.elements();

      while (en.hasMoreElements())
        {
          try
            {
              Socket s = (Socket) en.nextElement();
              if (s != null)
                {
                  s.close();
                }
            }
          catch (IOException e)
            {
              e.printStackTrace();
            }
        }
      freeSockets.removeAllElements();
    }

    public synchronized void release(Socket socket)
    {
      // Put socket back on the free list
      freeSockets.addElement(socket);
      inUse--;
      // Wake up any threads that might be waiting for a free socket
      notifyAll();
    }

    /**
     * From [s1, null] it drops the null and recurses to return s1, each call removing one entry.
     * An empty list with inUse below maxConn, or maxConn 0, opens a new socket; inUse rises only
     * when one is actually obtained.
     */
    public synchronized Socket takeSocket()
    {

      Socket socket = null;
      if (freeSockets.size() > 0)
        {
          // Pick the last Socket in the Vector (LIFO ordering)
          socket = (Socket) freeSockets.remove(freeSockets.size() - 1);
            if (socket == null)
              return takeSocket();
        }
      else
        {
          // None available, so check if we can create a new one
          if ((maxConn == 0) || (inUse < maxConn))
            {
              socket = createSocket();
            }
          // Otherwise, we'll have to wait for a release
        }
      if (socket != null)
        {
          inUse++;
        }

      return (socket);
    }

      public int getInUse()
    {
      return inUse;
    }
  }

}
