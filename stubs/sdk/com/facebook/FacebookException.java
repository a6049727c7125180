// Stand-in for the Facebook SDK's exception (sign-in is not rebuilt).
package com.facebook;

public class FacebookException extends RuntimeException
{
	public FacebookException(String message) { super(message); }
}
