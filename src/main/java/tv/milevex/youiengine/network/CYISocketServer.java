/*
 * Serves line-based text requests on a port and forwards each line to native code together with
 * its socket, so native code can reply through _sendResponse. _start binds with address reuse and
 * starts a producer thread that accepts connections and a consumer thread that takes them one at a
 * time from a SynchronousQueue. Because of that queue, the producer blocks until the consumer is
 * ready for the next connection. Both threads loop while isRunning, which is true only while both
 * thread references are non-null. _stop nulls those references and closes the server socket, which
 * makes a blocked accept fail.
 */
package tv.milevex.youiengine.network;

import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

public class CYISocketServer extends ServerSocket
{
	public static final String LOG_TAG = "CYISocketServer";
	/**
	 * Has no capacity: put blocks until the consumer's poll receives the socket.
	 */
	private SynchronousQueue<Socket> mSocketQueue;
	private ConnectionProducerThread mProducer;
	private ConnectionConsumerThread mConsumer;
	private int m_nPort = 0;
	/**
	 * Opaque handle passed back unchanged on every native call.
	 */
	private long m_pNativePointer;
	
	public CYISocketServer(long pNativeObject, int nPort) throws IOException
	{
		mSocketQueue = new SynchronousQueue<Socket>();
		mProducer = null;
		mConsumer = null;
		m_nPort = nPort;
		m_pNativePointer = pNativeObject;
	}
	
	/**
	 * Logs and swallows the IOException so that cleanup paths need not handle it.
	 */
	public void close(Closeable closable)
	{
		try
		{
			closable.close();
		}
		catch (IOException ioe)
		{
			Log.e(LOG_TAG, "IOException thrown while closing: " + closable.toString());
			ioe.printStackTrace();
		}
	}
	
	public SynchronousQueue<Socket> getSocketQueue()
	{
		return mSocketQueue;
	}
	
	/**
	 * Empty lines, and any line arriving after stop, close the connection instead of reaching
	 * native code. After that, the consumer's next readLine on the closed socket fails, which ends
	 * that connection's loop.
	 */
	public void handleRequest(Socket connection, String request)
	{
		if(isRunning() && !request.isEmpty())
		{
			nativeHandleRequest(m_pNativePointer, connection, request);
		}
		else
		{
			close(connection);
		}
	}
	
	public boolean isRunning()
	{
		return mProducer != null && mConsumer != null;
	}
	
	public void _sendResponse(Socket connection, byte[] bytes) throws IOException
	{
		OutputStream out = connection.getOutputStream();
		out.write(bytes);
		out.flush();
	}
	
	/**
	 * Characters outside US-ASCII are encoded as the charset's replacement byte.
	 */
	public void _sendResponse(Socket connection, String response) throws IOException
	{
		_sendResponse(connection, response.getBytes("US-ASCII"));
	}
	
	/**
	 * Address reuse is set before bind, because the option only takes effect if it is set before
	 * binding.
	 */
	public void _start() throws IOException
	{
		setReuseAddress(true);
		bind(new InetSocketAddress(m_nPort));
		if(!isRunning())
		{
			mProducer = new ConnectionProducerThread(this);
			mConsumer = new ConnectionConsumerThread(this);
			mProducer.start();
			mConsumer.start();
		}
	}
	
	/**
	 * Making isRunning false lets both thread loops exit at their next check. Closing the socket
	 * unblocks the producer's pending accept.
	 */
	public void _stop()
	{
		if(isRunning())
		{
			mProducer = null;
			mConsumer = null;
		}
		close(this);		
	}
	
	private abstract class SocketServerThread extends Thread
	{
		private boolean m_bRunning = true;
		protected CYISocketServer mServer;
		
		public SocketServerThread(CYISocketServer server)
		{
			mServer = server;
		}
	}
	
	// Pulls connections from the server's socket queue and hands
	// every line read from each connection to the server as a request.
	private class ConnectionConsumerThread extends SocketServerThread
	{
		ConnectionConsumerThread(CYISocketServer server)
		{
			super(server);
		}
		
		/**
		 * The one-minute timeout lets the consumer re-check isRunning regularly. It returns null
		 * on timeout or interruption, and a socket that arrives after stop is closed here instead
		 * of being handled.
		 */
		private Socket getConnection()
		{
			Socket connection = null;
			try
			{
				connection = mServer.getSocketQueue().poll(1, TimeUnit.MINUTES);
			}
			catch (InterruptedException ignore)
			{
			}
			if(!mServer.isRunning() && connection != null)
			{
				mServer.close(connection);
				connection = null;
			}
			return connection;
		}
		
		/**
		 * Reads UTF-8 lines until end of stream and passes each one, in order and on this thread,
		 * to handleRequest, so only one connection is served at a time. Closing the reader also
		 * closes the socket's input stream and with it the socket.
		 */
		private void handleRequests(Socket connection)
		{
			BufferedReader bufferedReader = null;
			try
			{
				bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				
				while(true)
				{
					String request = bufferedReader.readLine();
					if(request == null)
					{
						break;
					}
					else
					{
						mServer.handleRequest(connection, request);
					}
				}
				
			}
			catch (IOException e)
			{
				Log.d("CYISocketServer#ConnectionConsumerThread", "IOException thrown while reading request from connection");
				e.printStackTrace();
			}
			if(bufferedReader != null)
			{
				mServer.close(bufferedReader);
			}
		}
		
		@Override
		public void run()
		{
			Socket connection = null;
			while(mServer.isRunning())
			{
				connection = getConnection();
				if(connection != null)
				{
					handleRequests(connection);
				}
			}
			// Closes the last connection taken, which handleRequests may already have closed.
			if(connection != null)
			{
				mServer.close(connection);
			}	
		}
	}
	
	private class ConnectionProducerThread extends SocketServerThread
	{
		ConnectionProducerThread(CYISocketServer server)
		{
			super(server);
		}
		
		/**
		 * Returns null on IOException, including the one raised when _stop closes the server
		 * socket.
		 */
		private Socket getConnection()
		{
			Socket connection = null;
			try
			{
				connection = mServer.accept();
			}
			catch (IOException ioe)
			{
				Log.d("CYISocketServer#ConnectionProducerThread", "IOException occured while accepting connections");
				ioe.printStackTrace();
			}
			return connection;
		}
		
		/**
		 * Retries put after an interruption for as long as the server runs. If the server is no
		 * longer running at the end, the connection is closed here.
		 */
		private void putConnectionInQueue(Socket connection)
		{
			boolean bConnectionInQueue = false;
			while(!bConnectionInQueue && mServer.isRunning())
			{
				try
				{
					mServer.getSocketQueue().put(connection);
					bConnectionInQueue = true;
				}
				catch (InterruptedException e)
				{
				}
			}
			if(!mServer.isRunning())
			{
				mServer.close(connection);
			}
		}
		
		@Override
		public void run()
		{
			Socket connection = null;
			while(mServer.isRunning())
			{
				connection = getConnection();
				if(connection != null)
				{
					putConnectionInQueue(connection);
				}
			}
		}
	}
	
	/**
	 * Receives the handle from the constructor, the socket as a plain Object to reply on, and the
	 * line without its terminator.
	 */
	public native void nativeHandleRequest(long pServerObject, Object pResponseHandlerObject, String request);
}
