// Stand-in for the Tapjoy SDK's action request (an ad service, not rebuilt).
package com.tapjoy;

public interface TJActionRequest
{
	String getRequestId();
}
