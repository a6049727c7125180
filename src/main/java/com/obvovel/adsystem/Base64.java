package com.obvovel.adsystem;

import android.support.annotation.NonNull;

/**
 * Base64 without line breaks, on top of android.util.Base64; input that is not Base64 throws.
 */
public class Base64
{
	@NonNull public static String encode(@NonNull byte[] data)
	{
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	@NonNull public static byte[] decode(@NonNull String data) throws Base64DecoderException
	{
		// android.util.Base64 reports bad input with IllegalArgumentException. It is rethrown as
		// the checked Base64DecoderException, so every caller has to handle it.
		try { return android.util.Base64.decode(data, android.util.Base64.DEFAULT); }
		catch(IllegalArgumentException ex) { throw new Base64DecoderException(ex.getMessage()); }
	}
}
