/*
 * Keeps one plain TCP or TLS connection to a broker for a single camera's gateway, writing framed
 * requests and parsing framed replies. connect() opens the socket, writes a registration frame and
 * calls start(), which schedules a reader task every 100 ms and a request sender every second. The
 * reader rebuilds frames byte by byte (start byte, 12 header bytes, data, end byte) and passes
 * each complete frame to a cached pool that runs processResponseMessage, which updates the camera
 * matching the frame's sensor address. Outgoing requests go through enqueueRequest, then
 * sendNextMessage, send and the synchronized sendMessage. Read, write and state failures go to
 * notifyOfConnectionLost, which calls reconnect (disconnect then connect) and reports outcomes on
 * connectionEventQueue.
 */
package com.welsanix.service;

import android.util.Log;

import com.welsanix.R;
import com.welsanix.application.WelsanixApplication;
import com.welsanix.model.Camera;
import com.welsanix.model.GatewayRequestMessage;
import com.welsanix.model.VueGateway;
import com.welsanix.model.gateway.VueGatewayProxy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class SimpleBrokerClient
{	
	//	service socket variables
    private String host;
    private int port;
    /**
     * Unbounded queue of outgoing requests; sendNextMessage removes the head only after it has
     * been written.
     */
    private BlockingQueue<GatewayRequestMessage> requestQueue;
    /**
     * connect failures and failed reconnects post false here, and notifyOfConnectionLost posts
     * true after a reconnect attempt while keepAlive is set.
     */
    public BlockingQueue<Boolean> connectionEventQueue;
    /**
     * reconnect takes this flag with compareAndSet, so only one caller at a time runs disconnect
     * and connect.
     */
    private AtomicBoolean _reconnecting;
    /**
     * Only shutdown clears this; once it is cleared, notifyOfConnectionLost stops posting true
     * events.
     */
    private AtomicBoolean keepAlive;
    /**
     * Stops start() from scheduling the reader and sender twice; connect clears it for each new
     * socket and start sets it after scheduling.
     */
    private AtomicBoolean _socketRunning;


    private Socket socket;
    private SSLSocket sslSocket;
    private OutputStream os;
    private InputStream is;
    /**
     * Loop flag for the reader: connect sets it, disconnect and shutdown clear it, and every
     * scheduled reader run checks it before and during reading.
     */
    private AtomicBoolean running;
    private VueGateway gateway;
    /**
     * Set once a registration frame is written; until then sendNextMessage resends the
     * registration instead of sending queued requests.
     */
    private boolean hasRegistered;
    private Camera myCamera;
    /**
     * _threadpool runs the reader, _responsePool the per-frame handlers and _requestPool the queue
     * sender; disconnect and shutdown shut all three down and connect recreates them.
     */
    private ScheduledExecutorService _threadpool;
    private ExecutorService _responsePool;
    private ScheduledExecutorService _requestPool;
    private boolean isSSL = false;
    /**
     * Frame being parsed, allocated when the last length byte arrives: 13 header bytes, the data,
     * then the end byte.
     */
    private byte[] _recvData;
    /**
     * Data length declared in header bytes 9-12 of the frame being parsed.
     */
    private int _fetchLen;
    /**
     * Position the next incoming byte takes in the frame; 0 means the parser is waiting for a
     * start byte.
     */
    private int _bufPos;
    private WelsanixSSLSocketFactory sslsocketfactory;
    private SoftReference<byte[]> _buf = new SoftReference<byte[]>(new byte[13]);
    private Thread _shutdownHook;
    
    public SimpleBrokerClient(String host,
            int port, 
            VueGateway welsanixGateWay, 
            Camera camera,
            boolean isSSL)
    {
		this.host = host;
		this.port = port;
		this.isSSL = isSSL;
		this.gateway = welsanixGateWay;
		this.myCamera = camera;
		
		//	the command queue
        this.requestQueue = new LinkedBlockingQueue<GatewayRequestMessage>();
        
        //	a place for incoming notifications of socket events
        this.connectionEventQueue = new LinkedBlockingQueue<Boolean>();
		this._reconnecting = new AtomicBoolean();
		this._reconnecting.set(false);
		this.keepAlive = new AtomicBoolean();
		this.keepAlive.set(true);
		this._socketRunning = new AtomicBoolean();
		this._socketRunning.set(false);
		this.running = new AtomicBoolean();
		this.running.set(false);
		this._threadpool = Executors.newScheduledThreadPool(3);
		this._responsePool = Executors.newCachedThreadPool();
		this._requestPool = Executors.newScheduledThreadPool(2);
		this.hasRegistered = false;
		this._fetchLen = 0;
		this._bufPos = 0;
		
		// Makes sure the pools and socket are released when the process exits, even if no one
		// calls disconnect() or shutdown(); shutdown() removes it again.
		Runtime.getRuntime().addShutdownHook(_shutdownHook = new Thread() 
		{
		  @Override
		  public void run() 
		  {
			  if(_threadpool != null)
				  _threadpool.shutdownNow();
			  if(_responsePool != null)
				  _responsePool.shutdownNow();
			  if(_requestPool != null)
				  _requestPool.shutdownNow();
			  try {disconnect(false);} catch (ServiceException e) {} 
		  }
		});
    }

    /**
     * Reports whether the socket chosen by isSSL is closed, so true means disconnected.
     */
    public boolean socketDisconnect()
    {
        if(isSSL)
            return sslSocket.isClosed();
        return socket.isClosed();
    }
    
    /**
     * Opens, configures and handshakes a TLS socket, then registers and starts the tasks in the
     * same way as the plain branch of connect.
     */
    private void connectSSL(boolean notifyCamera) throws ServiceException
    {
        try 
        { 
            // An open, connected socket makes this a no-op, so no new registration is sent.
            if(sslSocket == null || sslSocket.isClosed() || !sslSocket.isConnected())
            {    
                this.hasRegistered = false;
                this.sslsocketfactory = new WelsanixSSLSocketFactory(null);
                 // With the strict verifier the server certificate must match host.
                 sslsocketfactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
                 sslSocket = (SSLSocket) sslsocketfactory.createSocket(host,port);
                 sslSocket.setKeepAlive(true);
                 // A read with no data within TIMEOUT_MILLISECONDS throws SocketTimeoutException,
                 // which the reader treats as a lost connection.
                 sslSocket.setSoTimeout(WelsanixApplication.TIMEOUT_MILLISECONDS);
                 sslSocket.setTcpNoDelay(true);
                 sslSocket.setUseClientMode(true);
                 // The handshake runs here, so a TLS failure reaches the IOException handler below
                 // rather than the first write.
                 sslSocket.startHandshake();
                
                os = sslSocket.getOutputStream();
                is = sslSocket.getInputStream();
                running.set(true);
                // Cleared so that start() schedules tasks for this new socket.
                this._socketRunning.set(false);    
                Log.d("WelsanixApplication", "SimpleBrokerClient connected SSL ..." + myCamera.getName());
                
        		// disconnect and shutdown shut the pools down, and a shut-down executor rejects
        		// new tasks, so they must be replaced before start().
        		if (_threadpool.isShutdown())
        		{
        			this._threadpool = Executors.newScheduledThreadPool(3);	
        		}
        		if (_responsePool.isShutdown())
        		{
        			this._responsePool = Executors.newCachedThreadPool();
        		}	
        		if (_requestPool.isShutdown())
        		{
        			this._requestPool = Executors.newScheduledThreadPool(2);
        		}

    			
                // The registration is written before the tasks start; if the write fails,
                // hasRegistered stays false and the request sender retries it.
                sendRegistration(this.myCamera);
                start();
                if(notifyCamera)
                    this.myCamera.socketConnected();
            }
        }    
        catch (UnknownHostException unknownHost) 
        { 
            // The failure is posted to connectionEventQueue and then rethrown to the caller.
            this.connectionEventQueue.add(false);
            Log.d("WelsanixApplication", "SimpleBrokerClient connect, unknownhostexception....", unknownHost);
            throw new ServiceException("UnknownHostException");
        } 
        catch (IOException ioException) 
        { 
            this.connectionEventQueue.add(false);
            Log.v("WelsanixApplication", "SimpleBrokerClient connect, ioexception....", ioException);
            throw new ServiceException("IOException");
        } 
        catch (NoSuchAlgorithmException e)
        {
            Log.d("WelsanixApplication", "SimpleBrokerClient connect, NoSuchAlgorithmException....", e);
        }
        catch (KeyManagementException e)
        {
            Log.d("WelsanixApplication", "SimpleBrokerClient connect, KeyManagementException....", e);
        }
        catch (KeyStoreException e)
        {
            Log.d("WelsanixApplication", "SimpleBrokerClient connect, KeyStoreException....", e);
        }
        catch (UnrecoverableKeyException e)
        {
         
            Log.d("WelsanixApplication", "SimpleBrokerClient connect, UnrecoverableKeyException....", e);
        }
    }
    
	/**
	 * Opens the socket chosen by isSSL if none is open, then registers, starts the tasks and
	 * optionally tells the camera; failures post false and throw ServiceException.
	 */
	public void connect(boolean notifyCamera) throws ServiceException
	{
        if(isSSL)
        {
            connectSSL(notifyCamera);
        }
        else
        {
    		Log.v("WelsanixApplication", "SimpleBrokerClient connect...." + myCamera.getName());
    		try 
    		{ 
    		    if(socket == null || socket.isClosed() || !socket.isConnected())
    		    {			
    		        this.hasRegistered = false;
    		        socket = new Socket(host, port);
    		        socket.setKeepAlive(true);
    		        socket.setTcpNoDelay(true);
    		        socket.setSoTimeout(WelsanixApplication.TIMEOUT_MILLISECONDS);
    		        os = socket.getOutputStream();
    		        is = socket.getInputStream();
    		        running.set(true);
    		        this._socketRunning.set(false);    
    		        Log.d("WelsanixApplication", "SimpleBrokerClient connected non-SSL ..." + myCamera.getName());
    		      
    		  		if (_threadpool.isShutdown())
    		  		{
    		  			this._threadpool = Executors.newScheduledThreadPool(3);	
    		  		}
    				if (_responsePool.isShutdown())
    				{
    	    			this._responsePool = Executors.newCachedThreadPool();
    				}

    				if (_requestPool.isShutdown())
    				{
    	    			this._requestPool = Executors.newScheduledThreadPool(2);
    				}

    		        sendRegistration(this.myCamera);
    		        
    				start();
    				if(notifyCamera)
    					this.myCamera.socketConnected();
    		    }
    		}    
    		catch (UnknownHostException unknownHost) 
    		{ 
    			this.connectionEventQueue.add(false);
    			Log.d("WelsanixApplication", "SimpleBrokerClient connect, unknownhostexception....", unknownHost);
    			throw new ServiceException("UnknownHostException");
    		} 
    		catch (IOException ioException) 
    		{ 
    			this.connectionEventQueue.add(false);
    			Log.d("WelsanixApplication", "SimpleBrokerClient connect, ioexception....", ioException);
    			throw new ServiceException("IOException");
    		} 
        }
	}

   
    /**
     * Stops the tasks and closes the streams and socket, then resets the registration state;
     * unlike shutdown it leaves keepAlive and the shutdown hook in place.
     */
    public void disconnect(boolean notifyCamera) throws ServiceException
    {
    	
        try 
        { 
            // Cleared first so a running reader loop stops after its current read.
            running.set(false);

            if(_threadpool != null)
            {
                try { this._threadpool.shutdownNow();}catch(Exception ex) {}
            }

            if(_responsePool != null)
            {
                try { this._responsePool.shutdownNow();}catch(Exception ex) {}
            }
            
            if(_requestPool != null)
            {   
            	try { this._requestPool.shutdownNow();}catch(Exception ex) {}
            }

            if(this.is != null)
                this.is.close();
        
            if(this.os != null)
                this.os.close();
    
            if(isSSL)
            {
	            if(sslSocket != null)
	            {
	                sslSocket.close();
	                sslSocket.shutdownInput();
	                sslSocket.shutdownOutput();
	                sslSocket = null;        
	            }
            }
            else
            {
	            if(socket != null)
	            {
	                socket.close();
	                socket.shutdownInput();
	                socket.shutdownOutput();
	                socket = null;        
	            }
            }

            this._socketRunning.set(false);
            hasRegistered = false;
            if(notifyCamera)
            {
                myCamera.connectionLost();
            }
        }
        catch (Exception e) 
        { 
            if(e != null && e.getMessage() != null)
                Log.d("SOCKET", e.getMessage());
        }
    }

	/**
	 * Final teardown: besides stopping tasks and closing both sockets whatever isSSL says, it
	 * clears keepAlive and removes the shutdown hook; the camera is not notified.
	 */
	public void shutdown() throws Exception
	{
		try 
		{ 
			running.set(false);
			keepAlive.set(false);
			// removeShutdownHook throws IllegalStateException once the JVM is already shutting
			// down, so that case is ignored.
			try { Runtime.getRuntime().removeShutdownHook(_shutdownHook); } catch (IllegalStateException e) {}
			if(_threadpool != null)
				_threadpool.shutdownNow();
			
			if(_responsePool != null)
				_responsePool.shutdownNow();
			
			if(_requestPool != null)
				_requestPool.shutdownNow();
			
			if(this.is != null)
				this.is.close();
			
			if(this.os != null)
				this.os.close();

			if(sslSocket != null)
			{
				sslSocket.close();
				sslSocket.shutdownInput();
				sslSocket.shutdownOutput();
				sslSocket = null;
			}
			
			if(socket != null)
			{
				socket.close();
				socket.shutdownInput();
				socket.shutdownOutput();
				socket = null;
			}

			this._socketRunning.set(false);
			hasRegistered = false;
			
		}
		catch (Exception e) 
		{ 
			Log.d("SOCKET", e.getMessage());
		}
	}

	/**
	 * Returns true only if this call ran both disconnect and connect without an exception; a call
	 * made while another reconnect runs returns false at once.
	 */
	public boolean reconnect()
	{
		boolean result = false;
		if(this._reconnecting.compareAndSet(false, true))
		{
			try 
			{
				// disconnect(true) tells the camera the connection was lost and connect(true)
				// tells it the socket is connected again.
				disconnect(true);
				connect(true);
				running.set(true);
				this._reconnecting.set(false);
				result = true;				
			} 
			catch (Exception e) 
			{ Log.d("reconnect", e.getMessage());
				this._reconnecting.set(false);
				// The flag is released before the failure is posted, so a later call can try
				// again.
				connectionEventQueue.add(false);
			}
		}
		return result;
	}
	
	
    /**
     * Handles a lost connection from any task: it resets registration, tells the camera, logs an
     * analytics event, points host and port at the proxy's broker and reconnects.
     */
    private void notifyOfConnectionLost()
    {
    	// While the app is in the background nothing happens here, and the scheduled tasks keep
    	// calling this on their next ticks.
    	if(!WelsanixApplication.getInstance().isWelsanixInBackground)
    	{
	    	this.hasRegistered = false;
	    	myCamera.connectionLost();
	    	WelsanixApplication.getInstance().trackGenericEvent(R.string.kEventFailedDroppedConnection);
	    	try 
	    	{
		    	VueGatewayProxy proxy = this.myCamera.getVueGatewayProxy();
		    	// With no proxy the method returns before reconnecting and posts no event.
		    	if (proxy == null)
		    	{
		    		return; 
		    	}
		    	this.host = proxy.brokerIPAddress;
		    	this.port = proxy.brokerPort;
		    	// A ServiceException here skips reconnect but still reaches the keepAlive event
		    	// below.
		    	WelsanixApplication.getInstance().getGatewayService().createUserGatewaySwfConnection(myCamera.getGatewayId());
		    	reconnect();
	    	}
	    	catch (ServiceException e)
	    	{
	    		Log.d("WelsanixApplication", "notifyOfConnectionLost error", e);
	    	}

    		// true is posted whatever reconnect returned, as long as shutdown has not run.
    		if(keepAlive.get())
    			connectionEventQueue.add(true);
    	}
    }

    /**
     * Schedules the reader and request sender on the current pools, once per socket.
     */
    private void start()
    {
        Runnable command = new Runnable()
        {
            public void run()
            {
		  		
                // After disconnect or shutdown clears running, each tick returns without touching
                // the socket.
                if(running.get())
                {	
		  			if(isSSL)
		  			{
	          			if (sslSocket.isClosed() ||
	          				!sslSocket.isConnected() ||
	          				sslSocket.isOutputShutdown() ||
	          				sslSocket.isInputShutdown() ||
	          				!running.get())
	          			{
	          				Log.d("sslSocket", "********Disconnected" + myCamera.getName());
    						notifyOfConnectionLost();			  					
		  					return;
	          			}
		  			}
		  			else
		  			{
	          			if (socket.isClosed() ||
		  					!socket.isConnected() ||
		  					socket.isOutputShutdown() ||
	          				socket.isInputShutdown() ||
	          				!running.get())
		  			    {
		  			        Log.d("Socket", "********Disconnected" + myCamera.getName());
							notifyOfConnectionLost();
							return;
		  			    }
		  			}
		  			
	  				// Each run wraps the socket stream in a new 8192-byte buffer and closes it on
	  				// the exit paths below.
	  				BufferedInputStream bis = null;
            		try 
            		{
                        int b = 0;
                        
                        if(isSSL)
	  						bis = new BufferedInputStream(sslSocket.getInputStream(), 8192);
	  					else
	  						bis = new BufferedInputStream(socket.getInputStream(), 8192);
            		
	                	// Parser state (_bufPos, _fetchLen) is reset in the finally block below,
	                	// so each run starts a fresh frame. The local reference keeps the header
	                	// buffer from being cleared during the run.
	                	final byte[] header = new byte[13];
	                	_buf = new SoftReference<byte[]>(header);
	                	while (running.get())
        	            {	
        	                // read() blocks up to the socket timeout and returns -1 once the peer
        	                // has closed the stream.
        	                b = bis.read();
        	                if(b == -1)
        	                	break;
				            if(b < 0)
        	            	{
        	            		continue;
        	            	}
        	            	// index of the current byte within the message
        	            	int pos = _bufPos;
        	            	switch(pos)
        	            	{
        	            	case 0:
        	            		{
        	            			// Any byte other than the start byte is dropped here, which
        	            			// lets the parser resynchronise after a bad frame.
        	            			if(b == 171)
        	            			{	
        	            				try
        	            				{
        	    	                		_buf.get()[_bufPos++] = (byte) b;
        	            				}
        	            				catch(Exception ex)
        	            				{
        	            					_buf = new SoftReference<byte[]>(new byte[13]);
        	            					_buf.get()[_bufPos] = (byte) b;
        	            				}
        	            			}
        	            		}
        	            		break;
        	            	default:
        	            		{
        	            			// Positions 1-12 fill the header; later positions go into
        	            			// _recvData, which the length check allocates at position 12.
        	            			if(_bufPos < 13)
        	            				header[_bufPos] = (byte) b;
        	            			else
        	            				_recvData[_bufPos] = (byte) b;
        	            			_bufPos++;
        	            			// bytes 3-5 must carry the expected header values
        	            			if(
	        	            				(pos == 3) && (b != 0)
	        	            				||
	        	            				(pos == 4) && (b != 34)
	        	            				||
	        	            				(pos == 5) && (b != 38)
	        	            			)
        	            			{
        	            				// The partial frame is dropped and parsing waits for a new
        	            				// start byte; positions 3-5 are where send() writes the
        	            				// top three bytes of the gateway MAC.
        	            				_bufPos = 0;
        	            				continue;
        	            			}
        	            			
        	            			// bytes 9-12 hold the big-endian data length
        	            			if(pos == 9)
        	            				_fetchLen = (b << 24);
        	            			else if(pos == 10)
        	            				_fetchLen += (b << 16);
        	            			else if(pos == 11)
        	            				_fetchLen += (b << 8);
    								else if(pos == 12)
    								{
    									_fetchLen += b;
	        	            			
    									// Lengths above 32768 are rejected, and a first length
    									// byte of 128 or more makes the value negative through the
    									// sign bit, which is rejected too.
    									if(_fetchLen < 0 || _fetchLen > (1 << 15))
    									{
    										_bufPos = 0;
    										_fetchLen = 0;
    										continue;
    									}
    									
    									// The array holds the header, the data and the end byte;
    									// for a length of 4 it has 18 bytes, with data at 13-16
    									// and the end byte at 17.
    									_recvData = new byte[_fetchLen + 13 + 1];
    									System.arraycopy(header, 0, _recvData, 0, header.length);
        	            			}
        	            			
        	            			
        	            			// A frame is complete at position 13 + length; for length 4
        	            			// that is position 17, and for length 0 it is position 13.
        	            			if (pos >= 13 + _fetchLen)
        	            			{    
	        	                		_bufPos = 0;
	        	                		
	        	                		// A frame whose final byte is not the end byte is dropped,
	        	                		// and the reset above has already restarted the search.
	        	                		if(b == 174)
	            				        {
	            				        	// The handler gets this finished frame, whatever the
	            				        	// reader does next.
	            				        	final byte[] frame = _recvData;
	            				        	// The cached pool can run several handlers at once, so
	            				        	// frames may be processed out of order.
	            				        	_responsePool.submit(new Runnable() 
        	    			                {
        	    			                    public void run() 
        	    			                    {
        	    			                    	processResponseMessage(frame);
	            				        	}
        	    			                });
	            				        
	            				        }
	            				        else
		        	                		continue;
	            				        	
	        	            		}
        	            		}
        	            		break;
        	            	}
        	            }
	                	// Closing the buffered stream also closes the socket's input stream, and
	                	// that closes the socket, so the check below then fails and reports the
	                	// connection as lost.
	                	if(b == -1 && bis != null)
	                	{
	                		try
	                		{
	                			bis.close();
	                		}
	                		catch (IOException ex)
	                		{
	                			
	                		}
	                	}	                
	                	
                		// The loop can also end because running was cleared while the socket
                		// stayed open; that run just returns, and the next tick starts a new
                		// frame.
                		if(isSSL)	
    					{
		                	if (sslSocket != null && !sslSocket.isClosed() &&
		                		sslSocket.isConnected() &&
		                		!sslSocket.isInputShutdown())
		                	{
		                		return;
		                	}
    					}
			  			else
			  			{
		                	if (socket != null && !socket.isClosed() &&
		                		socket.isConnected() &&
		                		!socket.isInputShutdown())
		                	{
		                		return;
		                	}
			  			}

	                	if(bis != null)
	                	{
		                	try
		                	{
		                		bis.close();
		                	}
		                	catch (IOException ex)
		                	{
		                		
		                	}
	                	}
                		notifyOfConnectionLost();
                		return;
                		
            		}
                	catch(SocketTimeoutException ste)
                	{
                		if(bis != null)
                		{
		                	try
		                	{
		                		bis.close();
		                	}
		                	catch (IOException ex)
		                	{
		                		
		                	}
                		}
                		notifyOfConnectionLost();
                		return;
                	}
            		catch (IOException ioException) 
                    {   
 	                	Log.d("RUNNING SOCKET:" + myCamera.getName() + "(" +  Thread.currentThread().getName() + ")", ioException.getMessage());
 	                	if(bis != null)
 	                	{
		                	try
		                	{
		                		bis.close();
		                	}
		                	catch (IOException ex)
		                	{
		                		
		                	}
 	                	}
                		// shutdown clears keepAlive, so the following notifyOfConnectionLost posts
                		// no true event.
                		try{shutdown();}catch(Exception ex){}
                    	notifyOfConnectionLost();
                    	return;
                    } 
					finally
	              	{
	              		_fetchLen = 0;
	              		_bufPos = 0;
	              	}
                }
            }
            
        };
        Runnable requestProcessor = new Runnable()
        {
            public void run()
            {
            	sendNextMessage();
            }
        };

        if(!this._socketRunning.get())
        {
        	// Fixed-rate runs of one task never overlap: while a reader run is still inside its
        	// read loop, the next tick waits until it returns.
        	_threadpool.scheduleAtFixedRate(command, 1, 100, TimeUnit.MILLISECONDS);
        	_requestPool.scheduleAtFixedRate(requestProcessor, 0, 1, TimeUnit.SECONDS);
            this._socketRunning.set(true);
        }
    }
	
	/**
	 * Queues a request for the one-second sender; it goes out only after registration has
	 * succeeded.
	 */
	public void enqueueRequest(GatewayRequestMessage grm)
	{
		if(requestQueue == null)
		{
			requestQueue = new LinkedBlockingQueue<GatewayRequestMessage>();
		}			
		try
		{	
			// The queue is unbounded, so put does not wait for space.
			requestQueue.put(grm);
		} 
		catch (InterruptedException e)
		{
	        Log.d("WelsanixApplication", "Error enqueuing request to socket", e);
		}
	}
	
	/**
	 * Sends at most one frame per call: the head request if registered, otherwise a new
	 * registration.
	 */
	public void sendNextMessage()
	{
		// With an empty queue the method returns before checking registration, so a failed
		// registration is retried only after a request has been queued.
		if(requestQueue == null || requestQueue.size() < 1)
		{
			return;
		}
		if (isSSL)
		{
	  		if (sslSocket.isOutputShutdown())
	  		{
	  			notifyOfConnectionLost();
	  			return;
	  		}
  		}
  		else
  		{
  	  		if (socket.isOutputShutdown())
	  		{
	  			notifyOfConnectionLost();
	  			return;
	  		}
  		}

	  		
		if (this.hasRegistered)
		{
	    	try 
	    	{
	    		// The message is removed from the queue only after send() succeeds, so a request
	    		// that fails or throws stays queued for the next run.
	    		GatewayRequestMessage grm = requestQueue.peek();
	    		if(grm != null)
	    		{
		            if (send(grm.type, grm.id, grm.data))
		            	requestQueue.remove();
	    		}
	    	}
	    	catch (Exception ex)
	    	{
				notifyOfConnectionLost();
			}
		}
		else
		{
			// The queued request waits for a later tick after registration succeeds.
			sendRegistration(this.myCamera);
		}
	}

	/**
	 * The payload is the sensor address as 4 bytes (the low 32 bits of getSensorAddress) followed
	 * by the session GUID's bytes in the default charset, sent as a REGISTRATION frame with device
	 * id 1.
	 */
	public void sendRegistration(Camera camera)
	{
        ByteArrayOutputStream rbaos = new ByteArrayOutputStream();
        DataOutputStream rdos = new DataOutputStream(rbaos);
        
        try
        {
	            rdos.writeInt((int)camera.getSensorAddress());
	            
	            rdos.write(WelsanixApplication._sessionGuid.getBytes());
        }
        catch (IOException ex)
        {
 
        }
        finally
        {
	        if (rbaos != null)
	        {
	        	try
	        	{
	        		rbaos.close();
	        	}
	        	catch (IOException ex)
	        	{
	        	}
	        }
	        if (rdos != null)
	        {
	        	try
	        	{
	        		rdos.close();
	        	}
	        	catch (IOException ex)
	        	{
	        	}
	        }
        }
        // hasRegistered is only ever set here, and only after a successful write.
        boolean succ = send(Msg.REGISTRATION, 1, rbaos.toByteArray());
        if (succ)
        {
        	hasRegistered = true;
        }
	}
	
	/**
	 * Builds and writes one frame. It returns false if building or writing the frame fails; write
	 * errors are reported as a lost connection inside sendMessage().
	 */
	private boolean send(int mType, int devId, byte[] data)
	{
        // Frame size is 14 bytes plus the data: for example 8 data bytes give a 22-byte frame, and
        // null data gives 14 bytes with length 0.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
        	dos.write(171);						// start byte: 171
            // write(int) keeps only the low 8 bits, so type and device id values above 255 wrap.
            dos.write(mType);												// type
            dos.write(devId);												// device id
            // Bits 32-47 of the MAC go in as two bytes, then the low 32 bits, so positions 3-8
            // carry six MAC bytes.
            dos.writeShort((int)(this.gateway.MacAddress >>> 32)); // mac
            dos.writeInt((int)(this.gateway.MacAddress & 0xffffffff)); // mac
            if (data != null)
            {
            	dos.writeInt(data.length);										// length
            	dos.write(data);												// data block
            }
            else
            {
            	dos.writeInt(0);										// length
            }
            dos.write(174);						// end byte: 174
            if (!sendMessage(baos.toByteArray()))
            	return false;
        }
        catch (IOException ex)
        {
        	return false;
        }
        finally
        {
	        if (baos != null)
	        {
	        	try
	        	{
	        		baos.close();
	        	}
	        	catch (IOException ex)
	        	{
	        	}
	        }
	        if (dos != null)
	        {
	        	try
	        	{
	        		dos.close();
	        	}
	        	catch (IOException ex)
	        	{
	        	}
	        }
        }
		return true;
	}
	

	/**
	 * Writes straight away, skipping both the queue and the registration check; a null message
	 * counts as success.
	 */
	public boolean sendImmediateMessage(GatewayRequestMessage grm)
	{	
		boolean succ = true;
		if (grm != null)
		{
			succ = send(grm.type, grm.id, grm.data);
		}
        return succ;
	}

	/**
	 * Synchronized so frames from the sender pool, registration and immediate sends do not
	 * interleave on the stream.
	 */
	public synchronized boolean sendMessage(byte[] msg)
	{
        try 
        {         	
        	if(isSSL)
        	{
				// A missing stream on a socket whose output is still open counts as a lost
				// connection.
				if(os == null && sslSocket != null && !sslSocket.isOutputShutdown())
				{
					notifyOfConnectionLost();
					return false;
				}            
        	}
        	else
        	{
				if(os == null && socket != null && !socket.isOutputShutdown())
				{
					notifyOfConnectionLost();
					return false;
				}
        	}
        		
        	// A new buffer per call is flushed so the whole frame goes to the socket in one write;
        	// it is not closed, because that would close the socket stream.
        	BufferedOutputStream bos = new BufferedOutputStream(os);
            bos.write(msg);
            bos.flush();
        }
		catch (SocketException se)
		{
			Log.d("WelsanixApplication", "SocketException Sending Message " + se.getMessage());
			notifyOfConnectionLost();
			return false;
		}
        catch (IOException ioe) 	//	service communication error
        {
        	Log.d("WelsanixApplication", "IOException Sending Message " + ioe.getMessage());
			notifyOfConnectionLost();
			return false;
        }
        return true;
	}
	
    /**
     * Applies one complete frame to a camera and returns its type byte; frames parsed by the
     * reader start at the start byte, so index 1 holds the type.
     */
    public int processResponseMessage(byte[] response)
    {
    	int msgType = response[1] & 0xff;
    	// A frame under 17 bytes carries fewer than 3 data bytes and no full sensor address, so
    	// only the type is returned.
    	if(response.length < 17)
    	{
    		return msgType;
    	}
    	long sensorAddress = getSensorAddress(response);
    	// An unknown or missing address falls back to this client's camera.
    	Camera _camera = WelsanixApplication.getInstance().getCameraBySensorAddress(sensorAddress);
    	
    	if(_camera == null)
		{
			_camera = myCamera;
		}
    	
		switch (msgType)
		{
			case Msg.QUERYIMAGEDATA:
				{
					try
					{
						// The image starts after the 4-byte sensor address at offset 17, so its
						// length is the declared data length minus 4.
						_camera.setFastLastImageData(response, 17, getMsgDataLen(response) - 4);
						_camera.setReceivedImages(_camera.getReceivedImages() + 1);						
						_camera.setLastImageTime(System.currentTimeMillis());
						_camera.snapShotResponse();
						break;
					}
					catch(Exception ex)
					{
						// a failed image falls through to the lighting change
					}
				}
			case Msg.LIGHTINGCHANGE:
				_camera.setLightingChange(true);
				_camera.lightingChanged();
				break;
			case Msg.SENSORSTATUSCHANGED:
				// set the sensor status byte
				if(response.length > 17)
					_camera.setSensorStatus(response[17], response);
				break;
			case Msg.SCHEDULER_STATUS:
				_camera.handleScheduleMessage(msgType, response);
				break;
			case Msg.GETSENSORINFO:
				// Index 27 is the last byte read, so shorter frames are ignored.
				if(response.length <= 27)
					break;
	    		_camera.set_batteryLevel(getBatteryBars(_camera, response[24]));
	    		_camera.setRSSILevel(getRSSIPercentage(response[26]));
				if (!_camera.isEventInProgress())
				{

					_camera.setSensorStatus(response[27], response);
				}
				// Bytes 18-21 form the version, big-endian.
				int version = ((response[18] & 0xff) << 24);
				version = version | ((response[19] & 0xff) << 16);
				version = version | ((response[20] & 0xff) << 8);
				version = version | ((response[21] & 0xff) << 0);
				_camera.setVersion(version);
				_camera.snapShotResponse();
				break;
			default:
				break;
		}
		
        return msgType;
    }
	
	/**
	 * Reads bytes 13-16 as an unsigned 32-bit value; for example FF 00 00 01 gives the int
	 * -16777215, hex "ff000001" and 4278190081.
	 */
	private long getSensorAddress(byte[] ba)
	{	
		int _id = ((ba[13] & 0xff) << 24);
		_id = _id | ((ba[14] & 0xff) << 16);
		_id = _id | ((ba[15] & 0xff) << 8);
		_id = _id | ((ba[16] & 0xff) << 0);
		
		String idHex= Integer.toHexString(_id);
		
		long sensorAddress = Long.parseLong(idHex, 16);
		return sensorAddress;
	}
	
    /**
     * The raw signed byte is returned, so values above 127 come back negative.
     */
    private int getRSSIPercentage (byte r)
    {
    
        return r;
	
    }
	
    /**
     * Returns 0 to 3 bars; for GEN_2, 170 gives 265 (1 bar), 180 gives 280 (2 bars), 185 gives 288
     * (3 bars) and 167 gives 260, which returns 0, while other generation types keep 347 and get 3
     * bars.
     */
    private int getBatteryBars(Camera _camera, byte b)
    {
    	int v = 347;
    	switch(_camera.getGenType())
		{
			case GEN_1:
			{
				// Counts down from 347: for example, 180 gives 180/234*100 = 76, so 347 - 76 = 271,
				// which is 1 bar; 30 gives 335, which is 3 bars.
				v = 347 - (int) (((b & 0xff)/ 234.0) * 100);
				break;
			}
			case GEN_2:
			{
				v =   (int) (.0156 * ((b & 0xff)) * 100);
				if (v <= 260 )
				{
					return 0;
				}
				break;
			}
		}

    	// Above 287 is 3 bars, 279 to 287 is 2 bars and anything else is 1.
    	return (v > 278) ? ((v > 287) ? 3: 2) : 1;
    }

    final static String HEXES = "0123456789ABCDEF";

    /**
     * Writes each byte as two uppercase hex digits; for example the bytes 0x3C and 0x05 give
     * "3C05", and null input gives null.
     */
    public static String getHex(byte[] raw)
    {
        if (raw == null)
            return null;

        final StringBuilder hex = new StringBuilder(2 * raw.length);
        for (final byte b : raw)
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));

        return hex.toString();
    }	

    /**
     * Reads the big-endian data length from header bytes 9-12, the same bytes the reader uses for
     * _fetchLen.
     */
    public static int getMsgDataLen(byte[] d)
    {
        int len;
        len  = (d[9] & 0xff) << 24;
        len += (d[10] & 0xff) << 16;
        len += (d[11] & 0xff) << 8;
        len += (d[12] & 0xff);

        return len;
    }
    
    public Socket getSocket(){ return this.socket;}
    public SSLSocket getSSLSocket(){ return this.sslSocket;}
    public Object getVueGateway(){ return this.gateway;}
    public int getVueGatewayId(){ return this.gateway.id;}
}
