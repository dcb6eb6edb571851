// Stand-in for Google Mobile Ads, which no registry here serves: only the members MainActivity calls.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd
{
	private FullScreenContentCallback callback;
	
	// Every load answers at once with an ad.
	public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback loadCallback)
	{
		loadCallback.onAdLoaded(new InterstitialAd());
	}
	
	public void setFullScreenContentCallback(FullScreenContentCallback callback)
	{
		this.callback = callback;
	}
	
	// The ad shows, counts its impression and is dismissed at once.
	public void show(Activity activity)
	{
		if (callback != null)
		{
			callback.onAdShowedFullScreenContent();
			callback.onAdImpression();
			callback.onAdDismissedFullScreenContent();
		}
	}
}
