package dorlato.socketpool;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;

/**
 * Shared pool that opens nbca.initconn sockets up front and hands them out in FIFO order.
 */
public class LinkedSocketPool
{

  static final boolean debug = false;

  private static LinkedSocketPool instance = null;

  private static String host = null;

  private static int port;

  private static int initConn;

  private LinkedSocketQueue pool;

  private LinkedSocketPool()
  {
    loadConfig();
  }

  private void applyProperties(Properties props)
    {
      host = props.getProperty("nbca.ip");
      port = Integer.parseInt(props.getProperty("nbca.port"));
      initConn = Integer.parseInt(props.getProperty("nbca.initconn"));

      int max = Integer.parseInt(props.getProperty("nbca.maxconn"));

      pool = new LinkedSocketQueue(max);
  }

  public static synchronized LinkedSocketPool getInstance()
  {
    if (instance == null)
      {
	instance = new LinkedSocketPool();
      }
    return instance;
  }

  /**
   * The file is /etc/BTW/NBCA.Properties unless the system property nbca.properties names another.
   * The c:/ file is tried only when that file does not exist. Any other read error, or a
   * failure of the fallback, leaves pool null.
   */
  private void loadConfig()
  {
    Properties props = new Properties();
    FileInputStream fis = null;
    try
      {
	fis = new FileInputStream(System.getProperty("nbca.properties", "/etc/" + "BTW/" + "NBCA.Properties"));
	props.load(fis);
	fis.close();
      }
    catch (FileNotFoundException fnfe)
      {
	try
	  {
	    fis = new FileInputStream("c:/" + "NBCA.Properties");
	    props.load(fis);
	    fis.close();
	  }
	catch (Exception e)
	  {
	    // return from constructor
	    return;
	  }
      }
    catch (Exception e)
      {
	// return from constructor
	return;
      }
    finally
      {
	if (fis != null)
	  {
	    try
	      {
		fis.close();
	      }
	    catch (IOException e)
	      {
	      }
	  }
      }
    applyProperties(props);
  }

  /**
   * 0 when no configuration was loaded.
   */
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
      pool.closeAll();
  }

  public Socket borrowSocket()
  {
    Socket socket = null;
    if (pool != null)
      {
	socket = pool.takeSocket();
      }
    return socket;

  }

  class LinkedSocketQueue
  {
    private LinkedList freeSockets; // free connections
    private int maxConn; // max connections
    private int inUse;

    public LinkedSocketQueue(int max)
    {
      freeSockets = new LinkedList();
      maxConn = max;
      fillPool();
    }

    /**
     * A failed connect puts null on the list, and takeSocket skips such entries later. inUse
     * starts at 0, since these sockets are idle until taken.
     */
    private void fillPool()
    {
      for (int i = 0; i < initConn; i++)
        {
          Socket socket;
          socket = createSocket();
          freeSockets.addLast(socket);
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
          return (socket);
        }
      catch (Exception e)
        {
          return (null);
        }
    }

    /**
     * wait releases the monitor so release can add a socket and notify. Each wait may run the full
     * msTimeOut, so the total can approach twice that. With msTimeOut 0 it blocks until notified,
     * then returns null.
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
     * Closes only idle sockets. Borrowed ones and inUse are untouched.
     */
    public synchronized void closeAll()
    {

        Socket [] sockets = (Socket [])freeSockets.toArray(new Socket[0]);
        for(int i = 0, n = sockets.length; i < n; i++ ){
            if (sockets[i] == null) continue;
            try {
                sockets[i].close();        
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
  
      freeSockets.clear();
    }

    public synchronized void release(Socket socket)
    {
      // Put socket back on the free list
      freeSockets.addLast(socket);
      inUse--;
      // Wake up any threads that might be waiting for a free socket
      notifyAll();
    }

    /**
     * Unlike SocketPool, a closed socket on the list is still handed out. Only null entries are
     * skipped.
     */
    public synchronized Socket takeSocket()
    {

      Socket socket = null;
      if (freeSockets.size() > 0)
        {
          // Pick the first Socket in the list to get FIFO ordering
          socket = (Socket) freeSockets.removeFirst();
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
