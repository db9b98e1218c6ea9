/*
 * Base for background network jobs: starting the thread calls run, which passes mContext to the
 * subclass's DoNetworkOperation.
 */
package com.norromex.picbeauty.share;

import android.content.Context;

public abstract class NetLayerBase extends Thread {
	
	public static String errstr = null;

	Context mContext = null;
	
	public Object activity;
	public String uriAPI;
	public String cookie = null;

	@Override
	public void run()
	{
		DoNetworkOperation(mContext);
	}
	
	public abstract void DoNetworkOperation(Context c);
}
