// Stand-in for Google Mobile Ads, which no registry here serves: only the members MainActivity calls.
package com.google.android.gms.ads;

public class AdError
{
	private final String message;
	
	public AdError(String message)
	{
		this.message = message;
	}
	
	@Override
	public String toString()
	{
		return message;
	}
}
