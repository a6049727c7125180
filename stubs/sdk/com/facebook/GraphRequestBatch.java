// Stand-in for the Facebook SDK's GraphRequestBatch (sign-in is not rebuilt): sends its requests
// one after another on one background thread.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class GraphRequestBatch
{
	private final List<GraphRequest> requests = new ArrayList<>();

	public boolean add(GraphRequest request) { return requests.add(request); }
	public boolean isEmpty() { return requests.isEmpty(); }

	/**
	 * Each request goes as its own HTTP call in turn, unlike the Facebook SDK, which sends a batch
	 * as one call.
	 */
	public void executeAsync()
	{
		final List<GraphRequest> batch = new ArrayList<>(requests);
		new Thread(new Runnable()
		{
			@Override public void run()
			{
				for(GraphRequest request : batch) request.executeAndPost();
			}
		}).start();
	}
}
