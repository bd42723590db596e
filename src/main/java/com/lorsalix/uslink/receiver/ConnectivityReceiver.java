/*
 * Turns connectivity broadcasts into a callback: when the connectivity action arrives, it reads
 * the current network type through NetworkUtils.getNetworkType and passes that number to the
 * listener given at construction, if one is set.
 */
package com.lorsalix.uslink.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lorsalix.uslink.common.api.NetworkUtils;

/**
 * 网络状态改变广播
 */

public class ConnectivityReceiver extends BroadcastReceiver {
    public NetworkChangeListener listener = null;

    public interface NetworkChangeListener {
        /**
         * networkType is the value returned by NetworkUtils.getNetworkType.
         */
        void onConnectivityChanged(int networkType);
    }

    public ConnectivityReceiver(NetworkChangeListener listener){
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling equals on the constant means an intent with a null action fails this test
        // instead of throwing, and the inner check runs only once it passes.
        if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                int networkType=NetworkUtils.getNetworkType(context);
                if(listener!=null){
                    listener.onConnectivityChanged(networkType);
                }
            }
        }
    }

}
