package did.chicapps.littlemix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receiver for {@link ConnectivityManager#CONNECTIVITY_ACTION} that records whether a network is connected
 */
public class ConnectivityChecker extends BroadcastReceiver {

	// Connected until told otherwise
	private static volatile boolean available = true;

	/**
	 * Is a network connected?
	 */
	public static boolean isAvailable() {
		return available;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		available = info != null && info.isConnected();
	}
}
