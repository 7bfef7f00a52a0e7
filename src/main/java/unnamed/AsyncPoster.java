/*
 * Pings a server from its own thread and reports the outcome through public fields for whoever
 * waits on the shared lock. Over HTTP the request is a no-cache POST of a short block.
 * X-Online-Host is added with host when ServerConnection.wapProxy is not empty. A 200 reply is
 * needed to count as success.
 */
package unnamed;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

/**
 * Thread that POSTs ServerConnection.PING_PACKET to url. It notifies lock once on start and once
 * on end. Waiters read success and finished afterwards.
 */
public class AsyncPoster
    extends Thread
{
    public boolean success = false;
    public String url;
    public String host;
    public Object lock;
    /**
     * volatile so a thread polling it without holding the lock still sees the write made at the
     * end of run.
     */
    public volatile boolean finished = false;


    public boolean isSuccess()
    {
        return success;
    }


    public AsyncPoster(String url, String host, Object lock)
    {
        this.url = url;
        this.host = host;
        this.lock = lock;
    }


    public void run()
    {
        finished = false;

        StreamConnection conn = null;
        OutputStream out = null;

        // This first notify tells a waiter the thread is running before Connector.open, which may
        // block.
        synchronized (lock)
        {
            lock.notifyAll();
        }

        try
        {
            try
            {
                conn = (StreamConnection) Connector.open(url);

                // Non-HTTP connections skip the headers and count as successful once the write
                // returns.
                if (conn instanceof HttpConnection)
                {
                     HttpConnection http = (HttpConnection) conn;

                     http.setRequestMethod(HttpConnection.POST);
                     http.setRequestProperty("Accept", "*/*");
                     http.setRequestProperty("Content-Type", "application/octet-stream");
                     http.setRequestProperty("Cache-Control", "no-cache");
                     http.setRequestProperty("Connection", "Close");

                     if (! StringUtil.isEmpty(ServerConnection.wapProxy))
                     {
                         http.setRequestProperty("X-Online-Host", host);
                     }
                }

                out = ((OutputConnection) conn).openOutputStream();

                StreamUtil.writeShortBlock(out, ServerConnection.PING_PACKET);

                // success becomes true only after the write returns and, over HTTP, the server answers
                // 200. A failure while closing still resets it to false in the catch.
                success = !(conn instanceof HttpConnection) || ((HttpConnection) conn).getResponseCode() == HttpConnection.HTTP_OK;
            }
            finally
            {
                try
                {
                    if (out != null)
                    {
                        out.close();
                    }
                }
                finally
                {
                    if (conn != null)
                    {
                         conn.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            success = false;
        }

        // Also reached after a caught failure, so a waiter is woken a second time whether or not
        // the ping worked.
        synchronized (lock)
        {
            lock.notifyAll();
        }

        finished = true;
    }
}
