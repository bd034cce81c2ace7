package lb.android.shared.network;

import org.apache.http.HttpResponse;

/**
 * Called from the sender's thread when a request has ended.
 */
public abstract class BackgroundDownloadListener
{
	/**
	 * action is handed back so one listener can tell its requests apart.
	 */
	public abstract void onResponseReceived(HttpResponse response, String action);

	public abstract void onResponseFailed(Exception e, String action);
}
