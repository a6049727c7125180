// Stand-in for the Facebook SDK's HttpMethod (sign-in is not rebuilt).
package com.facebook;

public enum HttpMethod
{
	GET, POST, DELETE
}
