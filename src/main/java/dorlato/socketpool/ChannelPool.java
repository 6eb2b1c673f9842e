/*
 * Keeps one lazily created pool of connected NIO SocketChannels to a host and port read from a
 * properties file. On the first getInstance call, the constructor reads the file. Only if that
 * works does applyProperties resolve the address and build a ChannelQueue, which opens initConn
 * channels up front; otherwise pool stays null and the other public methods return 0 or null or do
 * nothing. ChannelQueue guards its free list and inUse count with its own monitor, and release
 * wakes threads waiting in acquire.
 */
package dorlato.socketpool;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class ChannelPool
{

  static final boolean debug = false;

  private static ChannelPool instance = null;

  private static InetSocketAddress address;

  private static String host = null;

  private static int port;

  private static int initConn;

  private ChannelQueue pool;

  private ChannelPool()
  {
    loadConfig();
  }

  private void applyProperties(Properties props)
  {
    host = props.getProperty("nbca.ip");
    port = Integer.parseInt(props.getProperty("nbca.port"));

    try
      {
        // A resolve failure is only printed; address is left as it was and setup goes on.
        address = new InetSocketAddress(InetAddress.getByName(host), port);
      }
    catch (Exception e)
      {
        e.printStackTrace();
      }
    initConn = Integer.parseInt(props.getProperty("nbca.initconn"));

    int max = Integer.parseInt(props.getProperty("nbca.maxconn"));

    // This comes last because the ChannelQueue constructor opens initConn channels at once,
    // reading host, address and initConn.
    pool = new ChannelQueue(max);
  }

  public static synchronized ChannelPool getInstance()
  {
    // Synchronized so that concurrent first calls create only one pool and read the file once.
    if (instance == null)
      {
        instance = new ChannelPool();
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
        // On any open or load failure the stream is closed if it was opened, and the early return
        // skips applyProperties, leaving pool null.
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

  public SocketChannel getChannel(int msTimeOut)
  {
    SocketChannel result = null;
    if (pool != null)
      {
        result = pool.acquire(msTimeOut);
      }
    return result;
  }

  public void releaseChannel(SocketChannel channel)
  {
    if (pool != null)
      {
        pool.release(channel);
      }
  }

  /**
   * Never waits: returns null when nothing is free and maxConn channels are out, or when a new
   * connect fails.
   */
  public SocketChannel borrowChannel()
  {
    SocketChannel channel = null;
    if (pool != null)
      {
        channel = pool.takeChannel();
      }
    return channel;

  }

  public synchronized void closeAll()
  {
    if (pool != null)
      {
        pool.closeAll();
      }
  }

  /**
   * Idle channels sit in a Vector used as a stack; inUse counts channels handed out and not yet
   * released, and maxConn 0 means no cap.
   */
  class ChannelQueue
  {
    private Vector freeChannels; // free connections
    private int maxConn; // max connections
    private int inUse;

    public ChannelQueue(int max)
    {
      freeChannels = new Vector();
      maxConn = max;
      fillPool();
    }

    private SocketChannel openChannel()
    {
      SocketChannel sc = null;

      try
        {
          if (host != null)
            {
                // only hand out the channel once it is connected
                SocketChannel opened = SocketChannel.open();
                try
                  {
                    opened.connect(address);
                  }
                catch (Exception e)
                  {
                    // Closes the unconnected channel before the outer catch turns the failure into
                    // a null result.
                    opened.close();
                    throw e;
                  }
                sc = opened;
            }
        }
      catch (Exception e)
        {
        }
      return sc;
    }

    /**
     * Failed opens add null entries, which takeChannel skips. inUse starts at 0.
     */
    private void fillPool()
    {
      for (int i = 0; i < initConn; i++)
        {
          SocketChannel channel;
          channel = openChannel();
          freeChannels.addElement(channel);
        }
      inUse = 0;
    }

    /**
     * wait gives up this queue's monitor so release can run, and its notifyAll wakes the waiter to
     * retry. Example: msTimeOut 500 with the cap reached; a release at 200 ms wakes it, 200 is
     * under 500, and the retry gets the channel. With no release, null comes back after about 500
     * ms.
     */
    public synchronized SocketChannel acquire(long msTimeOut)
    {
      long stTime = new Date().getTime();
      long currentTime;
      do
        {

          SocketChannel channel = takeChannel();
          if (channel != null)
            {
              return channel;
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

    public synchronized void closeAll()
    {

      Enumeration en = freeChannels.elements();

      while (en.hasMoreElements())
        {
          try
            {
              SocketChannel s = (SocketChannel) en.nextElement();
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
      freeChannels.removeAllElements();
    }

    public synchronized void release(SocketChannel channel)
    {
      // Put socket back on the free list
      freeChannels.addElement(channel);
      inUse--;
      // Wake up any threads that might be waiting for a free socket
      notifyAll();
    }

    /**
     * Each recursion removes one entry, so it ends: from [ch, null] it drops the null, then
     * returns ch. A new channel is opened only when the list is empty; with maxConn 2 and inUse 2
     * it returns null without trying.
     */
    public synchronized SocketChannel takeChannel()
    {

      SocketChannel channel = null;
      if (freeChannels.size() > 0)
        {
          // Pick the last channel in the Vector (LIFO ordering)
          channel = (SocketChannel) freeChannels.remove(freeChannels.size() - 1);
          if (channel == null)
            return takeChannel();
        }
      else
        {
          // None available, so check if we can create a new one
          if ((maxConn == 0) || (inUse < maxConn))
            {
              channel = openChannel();
            }
          // Otherwise, we'll have to wait for a release
        }
      if (channel != null)
        {
          inUse++;
        }

      return (channel);
    }

    public int getInUse()
    {
      return inUse;
    }
  }

}
