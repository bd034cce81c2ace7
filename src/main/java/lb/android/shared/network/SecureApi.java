package lb.android.shared.network;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import lb.android.shared.utils.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial") 
public class SecureApi
{
	//secureapi variables
	public static HttpContext httpContext = null;
	/**
	 * Must be set before sending. Every send method throws EmptyHashKeyException while it is
	 * empty, and isVerified uses it to rebuild the hash.
	 */
	public static String PRIVATE_HASH_KEY = "";
	
	private static MessageDigest digest;
	
	public static final String POST_HASHKEY = "hashkey";
	public static final String POST_HASHRESULT = "h_result";
	
	private static final SecureApi INSTANCE = new SecureApi();
	
	/**
     * Send a post request but first adds the secure signature before entering the send method.
     * 
     * @param url				url of where the php file is located
     * @param pairs 			List of POST key and value pairs to be sent
     * @param callback			the call back method once completed
     * @param action			holder to check which request this response is 
     * @throws EmptyHashKeyException		hash key isn't set, request can't be verified
     */
    public static void SendPostRequest(String url, List<NameValuePair> pairs, BackgroundDownloadListener callback, String action) throws EmptyHashKeyException 
    {
    	// Refuses to send until the key is set, so this path never sends a request without the
    	// added signature.
    	if (PRIVATE_HASH_KEY.equals(""))
    		throw new EmptyHashKeyException();
    	else
    		BackgroundDownloader.SendPostRequest(url, addSecureSignature(pairs), callback, action);
    }
    
    /**
     * Send a post request but in this method, the post pairs specified must be secure signatured already.
     * 
     * @param url 	the url of the server
     * @param entity	the entity which contains the post pairs
     * @param callback	the call back method when the request has completed
     * @param action	any actions to respond too
     * @throws EmptyHashKeyException 
     */
    public static void SendPostRequest(String url, AbstractHttpEntity entity, BackgroundDownloadListener callback, String action) throws EmptyHashKeyException 
    {
    	// This overload adds no signature. The entity must already carry the hashkey and h_result
    	// fields.
    	if (PRIVATE_HASH_KEY.equals(""))
    		throw new EmptyHashKeyException();
    	else
    		BackgroundDownloader.SendPostRequest(url, entity, callback, action);
    }
    
    /**
     * Sends a request to the specified url.
     * 
     * @param url	the url of the request
     * @param variables	the variables for the request
     * @param callback	the callback method which is to be called once request has finished
     * @param action	the action id
     * @throws EmptyHashKeyException	
     */
    public static void SendRequest(String url, List<NameValuePair> variables, BackgroundDownloadListener callback,String action) throws EmptyHashKeyException
    {
    	if (PRIVATE_HASH_KEY.equals(""))
    		throw new EmptyHashKeyException();
    	else
    		BackgroundDownloader.SendRequest(url, addSecureSignature(variables), callback, action);
    }
    
    /**
     * Allows developer to set how long timeouts are to wait.
     * 
     * @param connectionTimeout	how long to wait to connect with server
     * @param socketTimeout		how long to wait for server response
     */
    public static void setTimeout(int connectionTimeout, int socketTimeout)
    {
    	BackgroundDownloader.setTimeout(connectionTimeout, socketTimeout);
    }
    
    /**
     * This method verifies if a returned request is legit from the server or it is 
     * a hacked copy. If the request fails it is advised to show a "Connection failed"
     * message or a custom message. Be warned that when debugging, sometimes the key
     * may not be matched because breaks have been called or serialization has occurred.
     *  
     * @param response the response which is returned from the server (JSON)
     * @return true if equation can be verified, false otherwise
     */
    public static boolean isVerified(JSONObject response)
    {
    	boolean verify = false;
    	
    	if (response != null)
    	{
    		// A null response, a missing field (JSONException) or a missing algorithm all yield
    		// false.
    		try
        	{
        		String hashResult = response.getString(POST_HASHRESULT);
        		String hashKey = response.getString(POST_HASHKEY);
        		
        		// The expected hash is SHA-256 over the private key followed by the returned
        		// random string. It is hex-encoded and lowercased, so h_result must be lowercase
        		// hex to match.
        		String check = PRIVATE_HASH_KEY+hashKey;
        		
            	check = Utils.bin2hex(MessageDigest.getInstance("SHA-256").digest(check.getBytes()));
            	check = check.toLowerCase();
            	
            	// Empty fields are rejected even when the hashes are equal.
            	if (check.equals(hashResult) && !hashResult.equals("") && !hashKey.equals(""))
            		verify = true;
        	}
        	catch (JSONException | NoSuchAlgorithmException e) 
        	{
    			e.printStackTrace();
    		}	
    	}
    	
    	return verify;
    }
    
    /**
     * Adds a secure signature to the request and returns the new signature.
     * 
     * @param 	pairs the post request pair name value
     * @return	the same but now secure signature added onto array
     */
    public static List<NameValuePair> addSecureSignature(List<NameValuePair> pairs)
    {
    	// A new 32-character random string for each request. The signature is SHA-256 of the
    	// private key followed by this string, hex-encoded.
    	String randomKey = Utils.randomString(32);
    	String key = SecureApi.PRIVATE_HASH_KEY + randomKey;
    	
    	try 
		{
			digest = MessageDigest.getInstance("SHA-256");
		} 
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
		}
    	
    	// Adds both pairs to the given list in place and returns that same list. The list must
    	// therefore be modifiable, and the caller's list also gains the pairs.
    	pairs.add(new BasicNameValuePair(POST_HASHKEY,randomKey));
    	pairs.add(new BasicNameValuePair(POST_HASHRESULT,Utils.bin2hex(digest.digest(key.getBytes()))));
    	
    	return pairs;
    }
    
	/**
     * Custom exception when the hash key hasn't been set.
     */
    public static class EmptyHashKeyException extends Exception
    {
    	private static final long serialVersionUID = -643015460080845003L;
    }
    
    /**
     * Custom exception if the hash of the response doesn't match the returned hash.
     */
    public static class IncorrectResponse extends Exception
    {
    	private static final long serialVersionUID = -107585543823092631L;
    }
    
    /**
     * Custom exception which occurs when the user doesn't have permission
     * to modify the data on the server. (Admin or normal user also).
     */
    public static class UnauthorizedResponse extends Exception
    {
    	private static final long serialVersionUID = 2563281911611723552L;
    }
    
    /**
     * Custom exception when a connection timeout occurs.
     */
    public static class ConnectionTimeoutException extends Exception
    {
    	
    }
    
    /**
     * Custom exception when something goes wrong with the server.
     */
    public static class ApiResponseException extends Exception
    {
    	private static final long serialVersionUID = -3382261090957089576L;
		public int code;
    	public String msg;
    	/**
    	 * Stays null when built with the two-argument constructor.
    	 */
    	public JSONObject result = null;    	
    	public ApiResponseException(int code, String message)
    	{            
    		super(message);
    		this.code = code;      
    		this.msg = message;        
    	}
    	public ApiResponseException(int code, String message, JSONObject data)
    	{            
    		super(message);
    		this.code = code;      
    		this.msg = message;
    		this.result = data;
    	}

        /**
         * Returns msg, which holds the same message passed to super.
         */
        public @Override String getMessage()
        {
            return msg;
        }
    }
}
