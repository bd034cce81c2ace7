/*
 * Runs one HTTP request on its own thread with a DefaultHttpClient and reports the outcome to a
 * listener, tagged with the caller's action string. A constructor stores the request, listener,
 * action and optional HttpContext, and start() then runs run(). run() applies the timeout fields
 * to the client before executing, so setTimeout must be called before start().
 */
package lb.android.shared.network;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class AsynchronousSender extends Thread
{

	public final static int CONNECTION_TIMEOUT = 30000;
	public final static int SOCKET_TIMEOUT = 30000;
	
	protected final DefaultHttpClient httpClient;
    protected HttpUriRequest request;
    protected BackgroundDownloadListener listener;
    protected String action;
    protected HttpContext localContext = null;
    /**
     * Connection timeout in milliseconds; run() also uses it as the wait for a pooled connection.
     */
    private int connectionTimeout = CONNECTION_TIMEOUT;
    private int socketTimeout = SOCKET_TIMEOUT;

    protected AsynchronousSender(HttpUriRequest request, BackgroundDownloadListener listener, String action, HttpContext localContext)
    {
    	httpClient = new DefaultHttpClient();
    	this.action = "";
    	this.init(request, listener, action, localContext);
    }
    
    protected AsynchronousSender(HttpUriRequest request, BackgroundDownloadListener listener, String action)
    {
    	httpClient = new DefaultHttpClient();
    	this.action = "";
    	this.init(request, listener, action, null);
    }
    
    /**
     * Shared by both constructors; a null context makes run() execute the request without one.
     */
    private void init(HttpUriRequest request, BackgroundDownloadListener listener, String action, HttpContext context)
    {
        this.request = request;
        this.listener = listener;
        this.action = action;
        this.localContext = context;
    }

    public void run() 
    {
    	// Timeouts are read here on the worker thread, so later setTimeout calls do not affect a
    	// request already running.
    	final HttpParams httpParameters = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, connectionTimeout);	//timeout to connect
		HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);				//timeout to be treated as ended
		ConnManagerParams.setTimeout(httpParameters, connectionTimeout);				//timeout getConnection
		httpClient.setParams(httpParameters);
    	
        try 
        {
        	HttpResponse response;
        	
        	if (localContext != null)
        		response = httpClient.execute(request, localContext);
        	else
        		response = httpClient.execute(request);
        	// The listener is called on this background thread, not on the thread that started the
        	// sender.
        	if (listener != null) listener.onResponseReceived(response, action);  
        }
        catch (Exception e) 
        {
        	// Any exception, timeouts included, goes to onResponseFailed; with a null listener the
        	// outcome is dropped.
        	e.printStackTrace();
        	if (listener != null) listener.onResponseFailed(e, action);
        }
    }
    
    /**
     * Set timeout parameters in ms.
     * 
     * @param connectionTimeout			timeout to connect
     * @param socketTimeout				timeout to be treated as ended
     */
    public void setTimeout(int connectionTimeout, int socketTimeout)
    {
    	//set time out
    	this.connectionTimeout = (connectionTimeout == 0) ? CONNECTION_TIMEOUT : connectionTimeout;
    	// Zero means default, so setTimeout(0, 5000) gives a 30000 ms connect timeout and a 5000
    	// ms socket timeout.
    	this.socketTimeout = (socketTimeout == 0) ? SOCKET_TIMEOUT : socketTimeout;	
    }
}
