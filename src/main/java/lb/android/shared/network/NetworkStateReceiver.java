package lb.android.shared.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Receiver that gives update when ever the network state changes. 
 * Works for both Wi-Fi and Mobile networks.
 * 
 */
public class NetworkStateReceiver extends BroadcastReceiver
{

	private static final String TAG = "LostBytes";
	
	/**
	 * This flag only matters together with connected. The getters below combine the two.
	 */
	private boolean connectedWithWifi = false;
	private boolean connected = false;
	
	/*
	 * Network Listener Interface
	 */
	public interface OnNetworkChangeListener
	{
		/**
		 * On network change this method is called.
		 */
		public void onNetworkChange();
	}
	
	private OnNetworkChangeListener networkChangeListener = null;
	
	/**
	 * Constructor. Will check to see if we have an active wifi connection atm or not. 
	 * 
	 * @param context
	 */
	public NetworkStateReceiver(Context context)
	{
		try
		{
			ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(conn != null && conn.getActiveNetworkInfo() != null)
			{
		        connected = conn.getActiveNetworkInfo().isConnected();
				// Any non-Wi-Fi type counts as not Wi-Fi, and so is reported by connectedBy3g.
				connectedWithWifi = (conn.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) ? true : false;
				Log.d(TAG, "[NetworkStateReceiver] connection found: wifi=" + connectedWithWifi );
			}
			else
			{
				connected = false;
				connectedWithWifi = false;
				Log.d(TAG, "[NetworkStateReceiver] no connection");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			connected = false;
			connectedWithWifi = false;
			Log.d(TAG, "[NetworkStateReceiver] no connection");
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		// Other actions are ignored, and the listener is not called for them.
		if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
		{
			Log.d(TAG, "[NetworkStateReceiver] received: " + action);
			
			// The extra defaults to false, so a broadcast without it is treated as connected.
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
					Boolean.FALSE);
			
			ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE );
			NetworkInfo aNetworkInfo = conn.getActiveNetworkInfo();
			
			if(!noConnectivity)
			{
				Log.d(TAG, "[NetworkStateReceiver] connection found");
				// If the active network is neither mobile nor Wi-Fi, or is null, the Wi-Fi flag
				// keeps its previous value while connected becomes true.
				if(aNetworkInfo != null && aNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
				{
					connectedWithWifi = false;
					Log.d(TAG, "[NetworkStateReceiver] connection found: 3G Detected");
				}
				else if(aNetworkInfo != null && aNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
				{
					connectedWithWifi = true;
					Log.d(TAG, "[NetworkStateReceiver] connection found: WiFi Detected");
				}
				connected = true;
			}
			else
			{
				Log.d(TAG, "[NetworkStateReceiver] no connection");
				// On loss, the Wi-Fi flag is cleared only when the reported active network is
				// Wi-Fi. Since connected is false, the getters report no connection in either
				// case.
				if(aNetworkInfo != null && aNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
				{
					connectedWithWifi = false;
				}
				connected = false;
			}
			
			// call listener
			if(networkChangeListener != null)
			{
				// Called after the flags are updated, so the listener sees the new state.
				networkChangeListener.onNetworkChange();
			}
		}
	}
	
	/**
	 * Set a network change listener.
	 * 
	 * @param listener
	 */
	public void setOnNetworkChangeListener(OnNetworkChangeListener listener)
	{
		this.networkChangeListener = listener;
	}
	
	/**
	 * Returns true if connected.
	 * @return true if connected
	 */
	public boolean isConnected()
	{
		return connected;
	}
	
	/**
	 * Returns true if connected using a mobile network.
	 * @return true if connected using a mobile network
	 */
	public boolean connectedBy3g()
	{
		// Any connection not flagged as Wi-Fi is reported as mobile.
		return (connected && !connectedWithWifi);
	}
	
	/**
	 * Returns true if connected using a wifi connection.
	 * @return true if connected using wifi
	 */
	public boolean connectedByWifi()
	{
		return (connected && connectedWithWifi);
	}
}
