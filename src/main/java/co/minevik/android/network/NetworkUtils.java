/*
 * Reports the current connection kind as a small integer, using the ConnectivityManager's active
 * network obtained through the context held by the FlightRecorder singleton. 0 means no connected
 * network, 1 Wi-Fi, 2 mobile data and 3 any other transport.
 */
package co.minevik.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.minevik.android.FlightRecorder;

public final class NetworkUtils {
    public static int TYPE_NONE = 0;
    private static int TYPE_WIFI = 1;
    private static int TYPE_MOBILE = 2;

    public static int getNetworkType() {
        int connectionType;

        NetworkInfo activeNetwork = getActiveNetworkInfo();
        boolean isConnected = isConnected(activeNetwork);

        // Returns TYPE_NONE for a missing active network, before activeNetwork is dereferenced
        // below.
        if (isConnected == false) {
            return TYPE_NONE;
        }

        switch (activeNetwork.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                connectionType = TYPE_WIFI;
                break;
            case ConnectivityManager.TYPE_MOBILE:
                connectionType = TYPE_MOBILE;
                break;
            default:
                // Any transport other than Wi-Fi or mobile maps to 3.
                connectionType = 3;
                break;
        }
        return connectionType;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        // The FlightRecorder instance must already hold a context, or this call cannot reach the
        // system service.
        ConnectivityManager connectivityManager = (ConnectivityManager) FlightRecorder.getInstance().context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    private static boolean isConnected(NetworkInfo info) {
        // A null active network, for example with no default network, counts as disconnected.
        return info != null && info.isConnected();
    }
}
