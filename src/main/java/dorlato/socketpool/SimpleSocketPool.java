/*
 * Opens a fresh java.net.Socket to the configured host and port on every request rather than
 * reusing idle ones. getInstance creates the single instance, whose constructor reads a properties
 * file and, when that works, sets host, port and bufferSize and builds an empty SimpleSocketQueue;
 * if it fails, pool stays null and getSocket and borrowSocket return null. getSocket retries
 * through acquire until its timeout, and releaseSocket closes the socket itself instead of handing
 * it to the queue.
 */
package dorlato.socketpool;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class SimpleSocketPool
{

    static final boolean debug = false;

    private static SimpleSocketPool instance = null;

    private static String host = null;

    private static int port;

    public static int bufferSize;

    private SimpleSocketQueue pool;

    private int basePort;

    private int maxPort;

    private SimpleSocketPool()
    {
        loadConfig();
    }

    private void applyProperties(Properties props)
    {
        host = props.getProperty("nbca.ip");
        port = Integer.parseInt(props.getProperty("nbca.port"));

        int max = Integer.parseInt(props.getProperty("nbca.maxconn"));
        basePort = port;
        maxPort = port + max;

        bufferSize = Integer.parseInt(props
                .getProperty("nbca.buffer.size"));
        // The queue starts empty; nothing is opened until a socket is asked for.
        pool = new SimpleSocketQueue(max);
    }

    public static synchronized SimpleSocketPool getInstance()
    {
        if (instance == null)
          {
            instance = new SimpleSocketPool();
              }
        return instance;
    }

    private void loadConfig()
    {
	Properties props = new Properties();
	FileInputStream fis = null;
	try
	    {
		fis = new FileInputStream("/etc/" + "/BTW/" + "NBCA.Properties");
		props.load(fis);
		fis.close();
	    }
	catch (Exception e)
	    {
		// return from constructor
		return;
	    }
	finally
	    {
		// The finally block also runs before the early return in the catch, so the stream is
		// closed on every path; after the earlier close in the try, this second close has no
		// effect.
		if (fis != null)
		    {
			try
			    {
				fis.close();
			    }
			catch (IOException e)
			    {
				e.printStackTrace();
			    }
		    }
	    }
	applyProperties(props);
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

    public synchronized void closeAll()
    {
        if (pool != null)
          {
            pool.closeAll();
          }
    }

    /**
     * The queue is never told, so its freeSockets and inUse stay unchanged; a close failure is
     * only printed.
     */
    public void releaseSocket(Socket socket)
    {
        // Sockets are not reused here, so just close it
        if (socket != null)
          {
            try
              {
                socket.close();
              }
            catch (Exception e)
              {
                e.printStackTrace();
              }
        }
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

    class SimpleSocketQueue
{
    private Vector freeSockets; // free connections

    private int maxConn; // max connections

    private int inUse;

    public SimpleSocketQueue(int max)
    {
        freeSockets = new Vector();
        maxConn = max;
    }

    private Socket createSocket()
	{
	    try
		{
		    // A null host means nbca.ip was absent, so a fixed fallback address and port are used;
		    // any connect failure is printed and becomes null.
		    return host == null
			? new Socket("192.168.77.77", 777)
			: new Socket(host, port);
		}
	    catch (Exception e)
		{
		    e.printStackTrace();
		    return null;
		}
	}

    /**
     * takeSocket ignores maxConn, so null here only means the connect failed. The loop then waits
     * and retries until msTimeOut passes. With msTimeOut 0 it makes a single attempt.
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
			    // Guarded because wait(0) would block until some notify instead of not waiting; a
			    // positive timeout pauses before each retry.
			    if (msTimeOut > 0)
				{
				    wait(msTimeOut);
				}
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
     * Closes only sockets on the free list, which fills only through release; each close failure
     * is printed and the rest are still closed.
     */
    public synchronized void closeAll()
	{
	    Enumeration en = freeSockets.elements();
	    
	    while (en.hasMoreElements())
		{
		    try
			{
			    Socket s = (Socket)en.nextElement();
			    s.close();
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
    
    public synchronized Socket takeSocket()
	{
	    // No pooling: always open a new socket
	    return createSocket();
	}
}
}
