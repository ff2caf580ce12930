/*
 * Holds one HTTP or WebSocket response for a request id. addHeader collects header values and sets
 * the chunked, content-length, keep-alive and multipart flags from them. Body bytes take one of
 * two paths: setBody stores a whole body, gunzipping it first when a gzip Content-Encoding header
 * is present, while addChunk appends pieces to a bounded queue. That queue exists only after
 * addHeader sees Transfer-Encoding or Content-Length, or after setAsyncMode, setStreamMode or
 * prepareWSResponseQueue is called, so one of these must come before addChunk. getResponseString
 * and getRawResponseData try the WebSocket queue, then the byte queue when their mode flags allow
 * it, and then fall back to the stored body.
 */
package com.adventnet.wms.nioclient.http;

import com.adventnet.wms.nioclient.websocket.WSData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

public class HttpResponse
{
    /**
     * Maps each header name to all of its values in arrival order. Keys are stored as given, so
     * getResponseHeader lookups are case-sensitive even though the flag checks in addHeader ignore
     * case.
     */
    private HashMap<String,ArrayList<String>> responseHeaders ;
    private byte[] body = null ;
    private boolean chunked = false;
    private ConcurrentLinkedQueue< byte[]> responseChunkQueue = null ;
    private ConcurrentLinkedQueue< WSData> wsResponseChunkQueue = null ;
    
    private int responsecode ;
    private String responsemessage;
    
    /**
     * Limit shared by both chunk queues: addChunk drops the oldest entry once a queue holds more
     * than this many. A value of -1 removes the limit.
     */
    private int maxChunkCount = 25 ;
    private boolean websocket = false ;
    private boolean streammode = false;
    /**
     * Becomes true only after both a keep-alive Connection header and a chunked or Content-Length
     * header have been seen, in either order.
     */
    private boolean keepalive = false ;
    private boolean hasContentLength = false ;
    private boolean hasKeepalive = false ;
    private boolean asyncmode = false ;
    private boolean multipart = false ;
    private Multipart multipartData ;
    private String reqId; 
    private static Logger logger = Logger.getLogger (HttpResponse.class.getName ());
    
    public HttpResponse(String reqId)
    {
        this.reqId = reqId ;
        
        responseHeaders = new HashMap<String, ArrayList<String>>();
    }
    
    public void setResponseChunkQueueLimit(int limit)
    {
        maxChunkCount = limit ;
    }
    
    public void setResponseCode(String responsecode)
    {
        // Integer.parseInt throws NumberFormatException when the status text is null or not
        // numeric.
        this.responsecode = Integer.parseInt (responsecode) ;
    }
    
    public int getResponseCode()
    {
        return this.responsecode ;
    }
    
    public void setResponseMessage(String responsemessage)
    {
        this.responsemessage = responsemessage ;
    }
    
    public String getResponseMessage()
    {
        return this.responsemessage ;
    }
    
    public void addHeader(String key, String value)
    {
        // A repeated header name appends to the existing list, so every value is kept.
        if (responseHeaders.containsKey (key))
        {
            ArrayList<String> list = responseHeaders.get (key) ;
            list.add (value) ;
        }
        else
        {
            ArrayList<String> list = new ArrayList<String>() ;
            list.add (value) ;
            responseHeaders.put (key,list);
        }
        
        if (key.trim ().equalsIgnoreCase ("transfer-encoding") && value.trim ().equalsIgnoreCase ("chunked"))
        {
            chunked = true ;
            // Each matching header replaces the queue with a new empty one, so any chunks queued
            // before that header are discarded.
            responseChunkQueue = new ConcurrentLinkedQueue<byte[]>() ;
        }
        if (key.trim ().equalsIgnoreCase ("content-length"))
        {
             responseChunkQueue = new ConcurrentLinkedQueue<byte[]>() ;
             hasContentLength = true;
        }
        if(key.trim ().equalsIgnoreCase("connection") && value.trim().equalsIgnoreCase("keep-alive"))
        {
            hasKeepalive = true ;
        }
        // This is checked after every header, so the order of the Connection and length headers
        // does not matter. Once set, the flag is never cleared.
        if(hasKeepalive && (chunked || hasContentLength) )
        {
            keepalive = true ;
        }
        if (key.trim ().equalsIgnoreCase ("content-type") && value.trim ().toLowerCase ().contains ("multipart"))
        {
            multipart = true ; 
        }
    }
    
    public boolean isKeepAliveEnabled()
    {
        return keepalive ;
    }
    
    public boolean isMultipart()
    {
        return multipart ;
    }
    
    public void prepareWSResponseQueue()
    {
        websocket = true ;
        // Switches the readers to the frame queue. This must run before addChunk(WSData), which
        // has no queue until then.
        wsResponseChunkQueue = new ConcurrentLinkedQueue<WSData>() ;
    }

    public boolean isGZIPEncoded() 
    {
        // Like the checks in addHeader, the name is matched ignoring case. Only its first value is
        // compared.
        for(String key : responseHeaders.keySet())
        {
            if(key.trim ().equalsIgnoreCase("content-encoding") && getResponseHeader(key).equalsIgnoreCase("gzip"))
            {
                return true;
            }
        }
        return false;
    }
    
    public void setBody(byte[] data)
    {
    	try 
    	{
    		// Decompression copies 1024-byte blocks into a growing buffer. data is replaced only
    		// after the whole stream has been read. If the bytes are not valid gzip, the exception
    		// is logged and the undecoded bytes are stored instead.
    		if(isGZIPEncoded())
    		{
    			ByteArrayInputStream bais = new ByteArrayInputStream(data);
    			GZIPInputStream stream = new GZIPInputStream(bais);
    			ByteArrayOutputStream baos = new ByteArrayOutputStream();
    			byte[] arr = new byte[1024];
    			int c = -1;
    			while((c = stream.read(arr)) != -1)
				{
    				baos.write(arr, 0, c);
				}
    			stream.close();
    			data = baos.toByteArray();
    		}
		} 
    	catch(Exception ex) 
		{
    		logger.log(Level.INFO,"Exception in setBody : "+this+", reqid:"+reqId,ex);
		}
        this.body = data;
    }
    
    public void addChunk(byte[] data)
    {
    	// The size is read before adding, so the queue can settle at maxChunkCount+1 entries. With
    	// the default of 25, adds 1 to 26 fill it to 26. On the 27th add it finds 26, which is
    	// over 25, so it polls the oldest entry and then adds, leaving 26.
    	int size = responseChunkQueue.size() ;
        if(maxChunkCount != -1 && size > maxChunkCount)
        {
            responseChunkQueue.poll();
            //responsequeue size exceed, older element dequeued.
            logger.log(Level.WARNING,"NIO-HTTP :: Response queue size exceeded :: Older element dequeued :: this:{0}, iswebsocket:{1}, queueSize:{2}, maxChunkCount:{3}, reqid:{4}",new Object[]{this,websocket,size,maxChunkCount,reqId});
        }
        this.responseChunkQueue.add (data);
    }
    public void addChunk(WSData wsData)
    {
        // Uses the same limit rule as the byte queue, applied to WebSocket frames.
        if(maxChunkCount != -1 && wsResponseChunkQueue.size() > maxChunkCount)
        {
            wsResponseChunkQueue.poll();
            //responsequeue size exceed, older element dequeued.
            logger.log(Level.WARNING,"NIO-WS :: Response queue size exceeded :: Older element dequeued :: this:{0}, iswebsocket:{1}, queueSize:{2}, maxChunkCount:{3}, reqid:{4}",new Object[]{this,websocket,wsResponseChunkQueue.size(),maxChunkCount,reqId});
        }
        this.wsResponseChunkQueue.add (wsData);
    }
    
    public HashMap<String,ArrayList<String>> getResponseHeaders()
    {
        return this.responseHeaders ;
    }
    
    public String getResponseHeader(String key)
    {
        if(responseHeaders.containsKey (key))
        {
            // Returns only the first value, and the name must match the stored key exactly.
            return responseHeaders.get (key).get (0);
        }
        return null ;
    }

    public boolean isResponseHeaderContains(String key)
    {
        if(responseHeaders.containsKey (key) && responseHeaders.get (key).size() > 0)
        {
            return true ;
        }
        return false ;
    }
    
    public ArrayList<String> getResponseHeaders(String key)
    {
        return this.responseHeaders.get (key);
    }
  
    /**
     * Consuming read: each call removes one queued entry, so repeated calls walk through the
     * queue. Once the queue is empty, or the mode uses no queue, the whole body is decoded as
     * UTF-8, and that same body is returned on every later call.
     */
    public String getResponseString( )
    {
        try
        {
            if(websocket)
            {
                WSData wsData = wsResponseChunkQueue.poll ();
                if(wsData != null)
                {
                    return new String(wsData.getData (),"UTF-8");
                }
            }
            // Async mode counts here, although getRawResponseData checks only the chunked and
            // stream flags.
            if(chunked || asyncmode || streammode)
            {
                byte[] data = responseChunkQueue.poll();
                if(data != null)
                {
                    return new String(data,"UTF-8");
                }
            }
        }
        catch(Exception ex)
        {
        	logger.log(Level.INFO,"Exception in getResponseString : "+this+", reqid:"+reqId,ex);
        }
        
        try
        {
            if(body == null)
            {
                return null;
            }
            return new String(body,"UTF-8");
        }
        catch(Exception ex)
        {
        	logger.log(Level.SEVERE,"Exception in parse body : "+this+", reqid:"+reqId,ex);
        }
        return null;
    }
    
    /**
     *
     * @param removeResponse ->> peek if false.
     */
    public String getResponseString(boolean removeResponse)
    {
    	// true delegates to the consuming form. false uses peek, so the same head entry comes back
    	// until something removes it.
    	if(removeResponse)
    	{
    		return getResponseString();
    	}
    	
    	try
    	{
            if(websocket)
            {
            	WSData wsData = wsResponseChunkQueue.peek();
		        if(wsData != null)
		        {
		        	return new String(wsData.getData (),"UTF-8");
		        }
            }
    		if(chunked || asyncmode || streammode)
    		{
    			byte[] data = responseChunkQueue.peek();
    			if(data != null)
    			{
    				return new String(data,"UTF-8");
    			}
    		}
    	} 
    	catch(Exception ex)
    	{
    		logger.log(Level.INFO,"Exception in getResponseString : "+this+", reqid:"+reqId,ex);
    	}
    	
    	try
    	{
            if(body == null)
            {
                return null;
            }
            return new String(body,"UTF-8");
    	} 
    	catch(Exception ex)
    	{
    		logger.log(Level.INFO,"Exception in getResonse String :: "+this+", reqid:"+reqId,ex);
    	}
    	return null ;
    }

    /**
     * For the body path this returns the field's own array, not a copy.
     */
    public byte[] getRawResponseData( )
    {
        if(websocket)
        {
            WSData wsData = wsResponseChunkQueue.poll ();
            if(wsData != null)
            {
                return wsData.getData ();
            }
        }
        if(chunked || streammode)
        {
            byte[] data = responseChunkQueue.poll ();
            if(data != null)
            {
                return data ;
            }
        }
        return body ;
    }

    public boolean isChunked()
    {
        return chunked;
    }
    
    public boolean isChunkAvailable() 
    {
        try
        {
            // Chooses the queue by mode. If that queue was never created, the resulting
            // NullPointerException is caught and reported as no chunk available.
            int size = websocket?wsResponseChunkQueue.size ():responseChunkQueue.size ();
            if(size > 0)
            {
                return true;
            }
            return false ;
        }
        catch(Exception ex)
        {
            return false ;
        }
    }
    
    public void setAsyncMode( )
    {
        // The guard makes a second call keep the existing queue and its chunks. A later chunked or
        // Content-Length header still replaces the queue through addHeader.
        if( ! asyncmode)
        {
            asyncmode = true ;
            responseChunkQueue = new ConcurrentLinkedQueue<byte[]>() ;
        }
    }
    
    public void setStreamMode( )
    {
        if( ! streammode)
        {
            streammode = true ;
            responseChunkQueue = new ConcurrentLinkedQueue<byte[]>();
        }
    }
    
    /**
     * In stream or async mode body bytes are queued as they arrive instead of set as the body.
     */
    public boolean isStreamOrAsyncMode( )
    {
        return streammode || asyncmode ;
    }
    
    public boolean isBodyEmpty( )
    {
    	return (body == null || body.length == 0);
    }
    
    /**
     * Unlike the other readers, this has no body fallback and no mode check: it polls whichever
     * queue matches the websocket flag, so null means that queue is empty.
     */
    public byte[] getCompleteRawData( )
    {
        if(websocket)
        {
           WSData wsData =  wsResponseChunkQueue.poll ();
           return wsData != null ? wsData.getData () : null;
        }
        else
        {
            return responseChunkQueue.poll ();
        }
    }
    
    /**
     * Consuming read of the next whole frame object. Outside WebSocket mode it logs the attempt
     * and returns null.
     */
    public WSData getWebsocketFrame()
    {
        if(websocket)
        {
           return  wsResponseChunkQueue.poll ();
        }
        logger.log(Level.INFO,"trying to get the websocket frame data in non-websocket connection :: this:{0}, iswebsocket:{1}, reqid:{2}",new Object[]{this,websocket,reqId});
        return null;
    }
    
    void setMultipartData(Multipart multipart)
    {
        multipartData = multipart ;
    }
    
    public Multipart getMultipartData()
    {
        return multipartData ;
    }
}
