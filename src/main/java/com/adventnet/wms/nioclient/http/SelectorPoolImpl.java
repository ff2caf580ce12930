/*
 * Spreads outgoing non-blocking socket connections over a fixed set of selector threads. init
 * opens one Selector per thread and starts each thread. connect opens a channel, applies buffer
 * and no-delay options, and hands the channel to the next thread in round-robin order. Each thread
 * queues registrations in a Vector and performs them itself at the top of its loop, so register is
 * called by the selecting thread between select calls. Ready keys then pass connect completion
 * (with an SSL handshake when needed) and read/write readiness to ContextManager, and failures
 * close the key; init must run before connect or getDebugInfo.
 */
package com.adventnet.wms.nioclient.http;

import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.nioclient.util.NIOCommonUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SelectorPoolImpl extends SelectorPool {

    /**
     * Index of the thread that receives the next connection. connect keeps it in the range 0 to
     * selectorcount-1.
     */
    private int scnt = 0;
    private int selectorcount ;
    public SelectorProcessor[] selectorarr ;
    /**
     * Milliseconds each select call waits; the same value is passed to every SelectorProcessor.
     */
    private int activeselectiontimeout = 1 ;
    
    private static Logger logger =Logger.getLogger(SelectorPoolImpl.class.getName());

    public SelectorPoolImpl(int selectorcount) {
        this.selectorcount = selectorcount ;
    }
    public SelectorPoolImpl(int selectorcount, int activeselectiontimeout) {
        this.selectorcount = selectorcount ;
        this.activeselectiontimeout = activeselectiontimeout ;
    }

    @Override
    public void init() throws IOException{
        selectorarr = new SelectorProcessor[ selectorcount ] ;
        for(int i =0;i< selectorcount;i++){
            selectorarr[i] = new SelectorProcessor( Selector.open(),i,activeselectiontimeout);
            selectorarr[i].start();
            System.out.println("Read SelectorProcessor "+ i +" Initialized And Started");
        }
        System.out.println("SelectorProcessorPool :: Read SelectorProcessors :: "+scnt+" Initialized");
    }

    /**
     * synchronized so that concurrent callers each advance scnt once and never read the same slot.
     */
    @Override
    public synchronized void connect(InetAddress ipAddr, int port, String scope, HttpRequest request,long connecttimeout,int sendbuffersize,int receivebuffersize) throws IOException {
    	SocketChannel sc = null ;
    	try
    	{
    		sc = SocketChannel.open() ;
    		sc.configureBlocking(false);
    		NIOCommonUtil.addMIRegisterPortStats(port,"internal",scope);
    		// On a non-blocking channel, connect usually returns before the connection completes.
    		// Completion is detected later through OP_CONNECT in handleKey.
    		sc.connect( new InetSocketAddress( ipAddr, port ) ) ;
    		// -1 leaves the operating system's default buffer size in place.
    		if(sendbuffersize != -1)
    		{
    			sc.socket().setSendBufferSize(sendbuffersize) ;
    		}
    		if(receivebuffersize != -1)
    		{
    			sc.socket().setReceiveBufferSize(receivebuffersize) ;
    		}
                if(NioConfManager.isTcpNoDelayEnabled()){
                    sc.socket().setTcpNoDelay(true);
                }
    		request.setSocketChannel(sc);
    		// Deadline in epoch milliseconds. registerSocketChannels hands it to
    		// ConnectTimeOutListener when the key is created.
    		request.setConnectExpireTime(System.currentTimeMillis()+connecttimeout);
    		try
    		{
            	selectorarr[ scnt ].register( sc , request ,false) ;
    		} catch(ArrayIndexOutOfBoundsException ex)
    		{
            	// If the index is ever out of range, the channel goes to the first thread instead
            	// of failing the connection.
            	selectorarr[0].register( sc , request, false) ;
    		}
        	// Example: with 3 selectors, scnt runs 0, 1, 2, 0, so successive connections land on
        	// threads 0, 1, 2, 0.
        	scnt++ ;
        	scnt = scnt % selectorcount;
    	}
    	catch(IOException ioe)
    	{
    	    try
    	    {
        		// On an IOException the channel is closed quietly, and the original exception is
        		// rethrown to the caller.
        		if(sc!=null && sc.isOpen()) 
        		{
        			sc.close();
        		}
    	    }
    	    catch(Exception e1){}
        	throw ioe;
    	}
    }
    
    @Override
    public String getDebugInfo(boolean details){
        // Writes one block per selector: the thread name, the full key set when details is true,
        // the key count and the thread state.
        StringBuilder sbuilder = new StringBuilder();
        for(int i =0;i< selectorcount;i++){
            sbuilder.append(selectorarr[i].getName()+"\r\n");
            if(details) sbuilder.append(selectorarr[i].getKeys()+"\r\n");
            sbuilder.append(selectorarr[i].getKeySize()+"\r\n");
            Thread.State  state = selectorarr[i].getThreadState();
            sbuilder.append("State - "+ state.name() +"\r\n");
            sbuilder.append("\r\n");
        }
        return sbuilder.toString();
    }

    class SelectorProcessor extends Thread
    {

        private Selector selector ;
        private int timeout = 1 ;
        /**
         * Pending registrations, each held as channel, request and tunnel flag. connect's caller
         * fills it, this thread drains it, and each Vector call is synchronized on its own.
         */
        private Vector<Object[]> channelRegVector = new Vector<Object[]>();

        public SelectorProcessor(Selector s, int cnt,int timeout)
        {
            super("SelectorProcessor-"+cnt);
            selector = s ;
            this.timeout = timeout;
        }

        public void register(SocketChannel sc, HttpRequest request,  boolean tunnel)
        {
            // connect always passes tunnel as false.
            Object[] channelDetArr = new Object[]{ sc , request,  tunnel} ;
            channelRegVector.add(channelDetArr);
        }

        private void registerSocketChannels()
        {
        	if(channelRegVector == null)
        	{
        		return;
        	}
            // Drains entries in FIFO order. Each entry is removed before it is used, so a failing
            // entry is logged and skipped rather than retried forever.
            while(channelRegVector.size() > 0)
            {
            	try
            	{
                    Object[] channelDetArr = channelRegVector.firstElement() ;
                    channelRegVector.removeElement(channelDetArr) ;
                    SocketChannel channel = (SocketChannel) channelDetArr[0] ;
                    HttpRequest request = (HttpRequest)channelDetArr[1];
                    boolean tunnel = (Boolean) channelDetArr[2];
                    SelectionKey key = null ;
                    // New connections wait for OP_CONNECT and are tracked for a connect timeout.
                    // Tunnel channels go straight to read and write interest with no timeout
                    // entry.
                    if( ! tunnel )
                    {
                    	key = channel.register( selector , SelectionKey.OP_CONNECT );
                    	request.setSelectionKey(key) ;
                    	ConnectTimeOutListener.TRACKER.touch(request.getReqid(), request.getConnectExpireTime(),key) ;
                    }
                    else
                    {
                    	key = channel.register( selector , SelectionKey.OP_WRITE  | SelectionKey.OP_READ) ;
                    	request.setSelectionKey(key) ;
                    }
                    // The request becomes the key's attachment, which handleKey and the error
                    // handling in run read back.
                    key.attach(request);
            	} catch(Exception exp) {
            	    logger.log(Level.INFO,"Exception ", exp);
            	}
            }
        }

        public String getKeys(){
            return selector.keys().toString();
        }

        public String getKeySize(){
            return "" + selector.keys().size() ;
        }

        public Thread.State getThreadState(){
            return this.getState();
        }

        public int getTimeout(){
            return timeout;
        }

		@Override
        public void run() 
        {
        	// i counts loop passes modulo 25. When it is 0, which is once every 25 passes, the
        	// thread sleeps 1 ms after select.
        	int i=0;
            while( true )
            {

                try
                {
                	registerSocketChannels() ;
                	// Waits at most timeout ms, so queued registrations are picked up at least
                	// that often. A timeout of 0 would block until a key is ready.
                	selector.select(timeout);
                    if(i == 0)
                    {
                        try 
                        {
                            Thread.sleep(1);
                        } catch (Exception e) {}
                    }
                    Set<SelectionKey> selectedKeys = selector.selectedKeys();
                    Iterator<SelectionKey> it = selectedKeys.iterator() ;
                    while(it.hasNext())
                    {
                        SelectionKey key = it.next() ;
                        // The key is removed from the selected set before handling; otherwise the
                        // selector would report it again after the next select.
                        it.remove();
                        try
                        {
                            handleKey(key);
                        }
                        catch(IOException e)
                        {
                        	// An IOException from handleKey closes the request and then the key.
                        	// Every other exception is swallowed so the thread keeps looping.
                        	try
                        	{
                            HttpRequest obj = (HttpRequest)key.attachment();
                            obj.close() ;
                        	} 
                        	catch(Exception ei)
                        	{
                        		
                        	}
                            NIOCommonUtil.safeClose( key ) ;
                        } catch(NullPointerException e) { 
                        } catch(RuntimeException rex){
                        	System.out.println("Runtime Exception ");
                        } catch(Exception e) { 

                        }
                    }
                    i++;
                    i = (i % 25);
                } catch(Exception e) { }
            }
        }

        private void handleKey( SelectionKey key ) throws IOException
        {
        	HttpRequest request = (HttpRequest)key.attachment();
            // A key with no attachment has no request to notify, so it is only closed.
            if( request == null )
            {
                NIOCommonUtil.safeClose(key);
                return;
            }
            try
            {
                if(key.isConnectable() )
                {
                	try 
                	{
                		SocketChannel sc =  (SocketChannel)key.channel();
                		// true means the connection is established. false means it is still
                		// pending, so OP_CONNECT interest is restored and the key is seen again.
                		if( sc.finishConnect() )
                		{
                			request.setInternalRedirectRequest(false);
                			// For SSL, interest becomes read plus write and a handshake step runs.
                			// The connect event (1) is dispatched only once doHandshake reports
                			// completion. Plain connections get event 1 at once and then read
                			// interest only.
                			if(  request.isSSL())
                			{
                				if( ! request.isHSDone() ) {
                					// Registering an already-registered channel with the same
                					// selector updates that key's interest set and returns the
                					// same key.
                					key = sc.register( selector, SelectionKey.OP_WRITE | SelectionKey.OP_READ );
                					key.attach( request ) ;
                					boolean status = request.doHandshake( key ) ;
                					if( status )
                					{
                						request.setHSDone();
                						ContextManager.dispatchNetEventProcess(request.getContext(),request,1);
                					}
            					}
            				}
                			else 
                			{
                				ContextManager.dispatchNetEventProcess(request.getContext(),request,1);
                			    key = sc.register(selector, SelectionKey.OP_READ) ;
            					key.attach(request) ;
                			}
            			} 
            			else 
            			{
            				request.changeInterestOps( SelectionKey.OP_CONNECT );
            			}

                	} 
                	catch(Exception ex) 
                	{
                		// On a failed connect, the timeout entry is removed and the context gets
                		// event -1. The key is then closed and detached so the request cannot be
                		// reached through it again.
                		ConnectTimeOutListener.TRACKER.remove(request.getReqid(), request.getConnectExpireTime(), key) ;
                		ContextManager.processEventDispatcher(request.getContext(), request, -1,true);
                		if(key!=null) { 
                		NIOCommonUtil.safeClose(key);
                		key.attach(null);
                		}
                		return ;
                	}
                }
                if( key.isReadable() || key.isWritable() )
                {
                    int readyOps = key.readyOps();
                    if(readyOps != 0 && readyOps != -1)
                    {
                    	// Interest is cleared before dispatch so this selector does not select the
                    	// key again while the dispatched work runs.
                    	request.changeInterestOps(0);
	                    ContextManager.dispatchNetDataProcess(request.getContext(), key, readyOps,request.isHighPriority());
	                }
                 }
            } catch(CancelledKeyException cke)
            {
                // A cancelled key sends event -5 and closes the key without rethrowing.
                ContextManager.dispatchNetEventProcess(request.getContext(),request,-5);
                NIOCommonUtil.safeClose(key);
            }
            catch(Exception ies){
                // Other failures do the same, then rethrow so run can also close the request when
                // the failure is an IOException.
                ContextManager.dispatchNetEventProcess(request.getContext(),request,-5);
                NIOCommonUtil.safeClose(key);
                String exceptionMsg = ies.getMessage();
                if(exceptionMsg != null && exceptionMsg.contains("Inbound closed")){
                    System.out.println("IOException Inbound closed "+exceptionMsg);
                }
                throw ies;
            }
        }
    }
}
