// Stand-in for the Tapjoy SDK's placement (an ad service, not rebuilt): content loads, is shown
// and reports each step to the listener on the main thread.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TJPlacement
{
	private final String name;
	private final TJPlacementListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean contentReady = false;

	public TJPlacement(Context context, String name, TJPlacementListener listener)
	{
		this.name = name;
		this.listener = listener;
	}

	public String getName() { return name; }
	public boolean isContentReady() { return contentReady; }

	public void requestContent()
	{
		handler.post(new Runnable()
		{
			@Override public void run()
			{
				if(!Tapjoy.isConnected())
				{
					listener.onRequestFailure(TJPlacement.this, new TJError(-1, "not connected"));
					return;
				}
				listener.onRequestSuccess(TJPlacement.this);
				contentReady = true;
				listener.onContentReady(TJPlacement.this);
			}
		});
	}

	/**
	 * Never calls onContentDismiss, which the real placement sends when content closes.
	 */
	public void showContent()
	{
		if(!contentReady) return;
		contentReady = false;
		handler.post(new Runnable()
		{
			@Override public void run() { listener.onContentShow(TJPlacement.this); }
		});
	}
}
