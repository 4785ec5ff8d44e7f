/*
 * Reports online only when Android has an active network that is connected; having no active
 * network counts as offline. It needs AK.init first, since it reads AK.getContext.
 */
package com.evrovio.akula.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evrovio.akula.AK;

/**
 * Tells whether the device is online, from Android's ConnectivityManager.
 */
public class AKConnectivityManager {

	public boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) AK.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
