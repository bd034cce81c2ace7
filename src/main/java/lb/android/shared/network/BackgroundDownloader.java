package lb.android.shared.network;

import java.util.List;

import android.net.Uri;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.protocol.HttpContext;

public class BackgroundDownloader
{
	/**
	 * Shared by every request sent from this class. Changing it affects all later requests.
	 */
	public static HttpContext httpContext = null;
	
	/**
	 * Zero here makes AsynchronousSender use its 30000 ms defaults.
	 */
	private static int connectionTimeout = 0;
	private static int socketTimeout = 0;
	
	
	/**
	 * Method to send a POST request - this is required if longer requests
	 * are to be sent to the server (over 4k Bytes).
	 * 
     * @param url	url of where the php file is located
     * @param pairs List of POST key and value pairs to be sent
     * @param callback	the call back method once completed
     * @param action	holder to check which request this response is 
	 */
    public static void SendPostRequest(String url, List<NameValuePair> pairs, BackgroundDownloadListener callback,String action)
    {
    	//create the http post method
    	HttpPost hrpost = new HttpPost(url);

        try
        {
            // If encoding throws, the exception is dropped and the request still goes out with no
            // body.
            hrpost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
        }
        catch(Exception e) {}
        
        AsynchronousSender httpSender = new AsynchronousSender(hrpost, callback, action, httpContext);
        httpSender.setTimeout(connectionTimeout, socketTimeout);
        // Returns at once. The response arrives later on the sender's thread.
        httpSender.start();
    }
    
    /**
     * Method to send a post request but uses the abstract http entity.
     * This allows multiple entries of the same key to be set twice. Powerful method!
     * 
     * @param url		url of where the php file is located
     * @param entity 	the entity object which contains all the key and value
     * 					pairs of the post request
     * @param callback 	the call back method when the request has completed
     * @param action	holder to check which request this response is 
     */
    public static void SendPostRequest(String url, AbstractHttpEntity entity, BackgroundDownloadListener callback, String action)
    {
    	//create a http post request
    	HttpPost hrpost = new HttpPost(url);
        
    	try
    	{
    		hrpost.setEntity(entity);
    	}
        catch(Exception e) {}
        
        AsynchronousSender httpSender = new AsynchronousSender(hrpost, callback, action, httpContext);
        httpSender.setTimeout(connectionTimeout, socketTimeout);
        httpSender.start();
    }

    /**
     * This method is used in conjunction with the post request to allow
     * an array, in PHP such as "array[]=Value1&array[]=Value2" to be
     * sent to the server.
     * 
     * @param arrName the name of the array key
     * @param array	the items in the array
     * @return the string containing the php formatted array
     */
    public static String FormatArrayForPost(String arrName, List<Integer> array)
    {
        String returnWord = "";
        for(Integer s:array)
        {
            // Each element adds a trailing "&". For example, "ids" with [1, 2] gives
            // "ids[]=1&ids[]=2&", and an empty list gives "". The names and values are not
            // URL-encoded.
            returnWord += arrName + "[]=" + s + "&";
        }
        return returnWord;
    }
    
    /**
     * Sends a http request with the supplied variables set.
     * 
     * @param url			url to send request to
     * @param variables		the variables that are to be set
     * @param callback		call back method once complete
     * @param action		any actions to log the response
     */
    public static void SendRequest(String url, List<NameValuePair> variables, BackgroundDownloadListener callback,String action)
    {
    	String getAddon = "";
    	
    	//Create the get string
    	if (variables != null)
    	{
    		// A null list leaves the URL unchanged. An empty list still appends a bare "?" or "&".
    		for(int i=0; i<variables.size(); i++)
        	{
        		// Values are URL-encoded but names are not. Every pair ends with "&", so the query
        		// always ends in "&".
        		getAddon += variables.get(i).getName()+"="+Uri.encode(variables.get(i).getValue())+"&";
        	}
    		
    		// Joins with "?" when the URL has no query yet, otherwise with "&". For example,
    		// "p?x=2" plus a=1 gives "p?x=2&a=1&".
    		if (url.indexOf("?") == -1)
        		url += "?"+getAddon;
        	else
        		url += "&"+getAddon;
    	}
    	
    	HttpGet hrget = new HttpGet(url);

    	AsynchronousSender httpSender = new AsynchronousSender(hrget, callback, action, httpContext);
    	httpSender.setTimeout(connectionTimeout, socketTimeout);
        httpSender.start();
    }
    
    /**
     * Allows user to set the amount of time before the connection is deemed lost
     * and the socket closed.
     * 
     * @param connectionTimeout	timeout value to wait to connect to server
     * @param socketTimeout	timeout value to wait if socket is still open but no change
     */
    public static void setTimeout(int connectionTimeout, int socketTimeout)
    {
    	// Applies only to requests sent after this call. Zero keeps the 30000 ms defaults.
    	BackgroundDownloader.connectionTimeout = connectionTimeout;
    	BackgroundDownloader.socketTimeout = socketTimeout;
    }
    
}
