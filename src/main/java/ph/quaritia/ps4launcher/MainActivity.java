/*
 * Runs a full-screen launcher home screen driven by keys or a game controller. It lays a looping
 * background video and an optional per-app background image under an AndEngineView, and forwards
 * key presses, volume changes and lifecycle events to that view. Other screens report back through
 * onActivityResult: picked images are scaled, cropped and written to app storage under the name of
 * the highlighted package or user, and the view's shared static lists are updated and saved with
 * ArrayListMethods. The chosen language is read from the USERDATA_GOLD preferences and applied
 * before the layout is inflated. Interstitial ads load once Mobile Ads has initialized and are
 * shown at most once every 30 calls to ShowInterstitial.
 */
package ph.quaritia.ps4launcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity implements Constants
{    
	private AudioManager audioManager;
	private Bitmap AppIconBitmap;
	private Bitmap BackgroundBitmap;
	private InterstitialAd mInterstitialAd;
	private RelativeLayout relativeLayout;
	private ImageView imageView;
	private SharedPreferences sharedSettings;
	private SharedPreferences.Editor sharedEditor;
	/**
	 * Package most recently chosen by the user, re-read from the "selected_application" preference
	 * whenever a result arrives.
	 */
	private String SelectedApplication = "";
	private String SelectedLanguage;
	/**
	 * Set at the end of each onCreate, so it points at the latest activity and is null until the
	 * first onCreate has finished.
	 */
	private static MainActivity instance;
	private AndEngineView mAndEngineView;
	private VideoView videoView;
	/**
	 * True while a volume key is held down; runnable reads it to decide whether to keep hiding the
	 * volume bar.
	 */
	private Boolean VolumePressed = false;
	private String SelectedTheme = "";
	/**
	 * Crash handler that was installed before the launcher's own; the launcher's handler calls it
	 * after writing the log.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	/**
	 * Counts ShowInterstitial calls since the last ad was shown or the last reload.
	 */
	int AdsCounter = 0;
	/**
	 * Created during construction on the main thread, so runnable runs there and may touch the
	 * view.
	 */
	final Handler handler = new Handler();
	
	// Keeps hiding the volume overlay every 3 seconds until a volume key is pressed
	final Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Once onKeyDown sets the flag, the next run stops the loop; onKeyUp clears it and
			// reposts, so the loop starts again after release.
			if (VolumePressed)
			{
				handler.removeCallbacks(this);
			}
			else
			{
				handler.postDelayed(this, 3000);
				mAndEngineView.VolumeBackground.setVisible(false);
			}
		}
	};
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Appends the stack trace of an uncaught exception to files/Error.log, which the options
		// panel offers to send, then hands on to the handler that was there before the launcher's.
		defaultHandler = (instance == null) ? Thread.getDefaultUncaughtExceptionHandler() : instance.defaultHandler;
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {
				try {
					// Opened in append mode, so traces build up across crashes until request code
					// 1300 deletes the file.
					FileWriter writer = new FileWriter(new File(getFilesDir(), "Error.log"), true);
					writer.write(Log.getStackTraceString(throwable));
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (defaultHandler != null) {
					defaultHandler.uncaughtException(thread, throwable);
				}
			}
		});
		
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// The first ad request waits until the SDK reports that it has initialized.
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
				LoadInterstitial();
			}
		});
        
		UpdateUI();
		
		// Runs before setContentView, so the layout's strings are taken from the saved language's
		// resources.
		loadSavedData();
		
		setContentView(R.layout.main);
		
		relativeLayout = (RelativeLayout) findViewById(R.id.mainlayout);
		mAndEngineView = (AndEngineView) findViewById(R.id.surface);
		
		audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		
		videoView = (VideoView) findViewById(R.id.videoview);
        // An android.resource URI with the raw resource id plays the video bundled in the APK.
        Uri video = Uri.parse("android.resource://" + getPackageName() +"/"+ R.raw.background);
        videoView.setVideoURI(video);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {            
            @Override
            public void onPrepared(MediaPlayer mp) {                
                // Looping is set here because the MediaPlayer only exists once preparation is
                // done.
                mp.setLooping(true);
            }
        });
        videoView.requestFocus();
        videoView.start();
        videoView.setVisibility(View.VISIBLE);
        
        imageView = (ImageView) findViewById(R.id.imageview);
        // The per-app background stays hidden until ChangeApplicationBackground shows it.
        imageView.setVisibility(View.INVISIBLE);
      
        instance = this;
	}
	
	/**
	 * Requests one interstitial and, when it loads, stores it in mInterstitialAd with a callback
	 * that clears the field once the ad is dismissed or fails to show. A failed load also leaves
	 * the field null, which makes the next ShowInterstitial call request another ad.
	 */
	public void LoadInterstitial()
	{
		AdRequest adRequest = new AdRequest.Builder().build();
		
		InterstitialAd.load(this,getString(R.string.addUnit), adRequest,
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
						mInterstitialAd = interstitialAd;
						Log.i("TAG", "onAdLoaded");
						
						mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
							@Override
							public void onAdClicked() {
								// Called when a click is recorded for an ad.
								Log.d("TAG", "Ad was clicked.");
							}
							
							@Override
							public void onAdDismissedFullScreenContent() {
								// Called when ad is dismissed.
								// Set the ad reference to null so you don't show the ad a second time.
								Log.d("TAG", "Ad dismissed fullscreen content.");
								mInterstitialAd = null;
							}
							
							@Override
							public void onAdFailedToShowFullScreenContent(AdError adError) {
								// Called when ad fails to show.
								Log.e("TAG", "Ad failed to show fullscreen content.");
								// With the field cleared, the next ShowInterstitial call requests
								// a new ad.
								mInterstitialAd = null;
							}
							
							@Override
							public void onAdImpression() {
								// Called when an impression is recorded for an ad.
								Log.d("TAG", "Ad recorded an impression.");
							}
							
							@Override
							public void onAdShowedFullScreenContent() {
								// Called when ad is shown.
								Log.d("TAG", "Ad showed fullscreen content.");
							}
						});
					}
					
					@Override
					public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
						// Handle the error
						Log.d("TAG", loadAdError.toString());
						mInterstitialAd = null;
					}
				});
		
	}

	/**
	 * Shows the stored ad only on the 30th call in a row that finds one loaded; a call that finds
	 * none starts a new load and resets the count. For example, with an ad ready, calls 1 to 29
	 * only count and call 30 shows it. The call after that finds the field null, so it reloads and
	 * restarts the count.
	 */
	public void ShowInterstitial()
	{
		AdsCounter++;
		Log.d("TAG", "counter = " + AdsCounter);
		if (mInterstitialAd != null)
		{
			if(AdsCounter >= 30)
			{
				Log.d("TAG", "The interstitial ad counter.");
				
				mInterstitialAd.show(this);
				
				// An interstitial can be shown only once, so the reference is dropped and the next
				// call loads a fresh one.
				mInterstitialAd = null;
				AdsCounter = 0;
			}
			
		}
		else
		{
			Log.d("TAG", "The interstitial ad wasn't ready yet.");
			
			LoadInterstitial();
			
			AdsCounter = 0;
		}
	}
	
	/**
	 * Builds a non-cancelable dialog that lists every launcher activity on the device with its
	 * label and icon.
	 */
	protected void addDailog() 
	{
				final PackageManager pm = getPackageManager();
				final ArrayList<ApplicationDetails> appList = new ArrayList<ApplicationDetails>();
				
				final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				
				List<ResolveInfo> availableActivities = pm.queryIntentActivities(mainIntent, 0);
				
				for (ResolveInfo ri : availableActivities) {
					// The launcher's own activities are left out of the list.
					if (ri.activityInfo.packageName.equals(getPackageName())) {
						continue;
					}
					
					
					ApplicationDetails app = new ApplicationDetails();
					app.label = ri.loadLabel(pm);
					app.packageName = ri.activityInfo.packageName;
					app.icon = ri.activityInfo.loadIcon(pm);
					appList.add(app);
				}
				
				AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this,R.style.MyDialogTheme);
				
				final LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
				View v = inflater.inflate(R.layout.activity_shortcut, null);
				ListView list = (ListView) v.findViewById(R.id.apps_list);
				
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id)
					{				    
						// Tapping a row only shows an "OK" notification; it does not launch or
						// store the app.
						Notifications.alert("OK", MainActivity.this);
						
					}
				});
				
				ArrayAdapter<ApplicationDetails> adapter = new ArrayAdapter<ApplicationDetails>(MainActivity.this,
						R.layout.list_item, appList) {
					
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						// Recycled rows are reused, and only a new row is inflated, so scrolling
						// does not inflate a view for every item.
						if (convertView == null) {
							convertView = getLayoutInflater().inflate(R.layout.list_item,null);
						}   
						ImageView appIcon = (ImageView) convertView.findViewById(R.id.item_app_icon);
						appIcon.setImageDrawable(appList.get(position).icon);
						
						TextView appLabel = (TextView) convertView.findViewById(R.id.item_app_label);
						appLabel.setText(appList.get(position).label);
						
						
						return convertView;
					}
				};
				
				list.setAdapter(adapter);
				
				
				alert.setView(v);
				alert.setCancelable(false);
				// With null listeners, both buttons simply close the dialog.
				alert.setPositiveButton("OK", null);
				alert.setNegativeButton("Cancel", null);
				
				
				AlertDialog alertDialog = alert.create();
				alertDialog.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				alertDialog.show();
	}

	public static MainActivity getInstance()
	{
		return instance;
	}

	/**
	 * Its body runs only while sharedSettings is null, so the preferences and language are loaded
	 * once per activity instance.
	 */
	private void loadSavedData()
	{
		if (sharedSettings == null)
		{
			sharedSettings = getSharedPreferences("USERDATA_GOLD", MODE_PRIVATE);
			sharedEditor = sharedSettings.edit();
			SelectedApplication = sharedSettings.getString("selected_application", "");
			SelectedLanguage = sharedSettings.getString("selected_language", "");
			
			sharedEditor.apply();
		    
		    LoadLanguage(SelectedLanguage);
		}
		
	}
	
	/**
	 * Maps a stored language name to its locale code (for example "French" to "fr", "Tagalog" to
	 * "fil"). It then sets that locale as the JVM default and on the base context's resources, so
	 * resources looked up afterwards use it.
	 */
	public void LoadLanguage(String savedlanguage) {
		
		Log.e("CLICK ITEM3","OK = " + savedlanguage);
		String getLanguage = "";
		
		// An empty name, the default when nothing is saved, leaves the current locale untouched.
		if(!savedlanguage.equals(""))
		{
			if(savedlanguage.equals("English"))
			{
				getLanguage = "en";
			}
			else if(savedlanguage.equals("French"))
			{
				getLanguage = "fr";
			
			}
			else if(savedlanguage.equals("German"))
			{
				getLanguage = "de";
			
			}
			else if(savedlanguage.equals("Indonesian"))
			{
				getLanguage = "in";
			
			}
			else if(savedlanguage.equals("Italian"))
			{
				getLanguage = "it";
			
			}
			else if(savedlanguage.equals("Portuguese"))
			{
				getLanguage = "pt";
			
			}
			else if(savedlanguage.equals("Spanish"))
			{
				getLanguage = "es";
			
			}
			else if(savedlanguage.equals("Tagalog"))
			{
				getLanguage = "fil";
			
			}
			else if(savedlanguage.equals("Vietnamese"))
			{
				getLanguage = "vi";
			
			}
			
			Log.e("CLICK ITEM3","OK = " + getLanguage);
			Locale locale = new Locale(getLanguage);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		UpdateUI();
		
		// The engine view and the video pause together with the activity and resume in onResume.
		mAndEngineView.onPause();
		videoView.pause();
		// Passing 0 and 0 turns off the window transition animation for this change.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		UpdateUI();
		
		mAndEngineView.onResume();
		videoView.resume();
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onRestart()
	{
		// Restarts playback when the activity comes back from being stopped, before onResume
		// resumes it.
		videoView.start();
		super.onRestart();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mAndEngineView.onDestroy();
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{   
		super.onActivityResult(requestCode, resultCode, data);

		Log.e("ONRESULT", "OUTSIDE = " + resultCode + " = " + requestCode);
		
		// Read from preferences here rather than kept from onCreate, so a value stored since then
		// is used.
		SelectedApplication = sharedSettings.getString("selected_application", "");

		// Request codes: 123456 adds a chosen app, 400 and 450 tell the view about returns from
		// other screens, 300 sets an app icon, 350 a user picture, 1000 an app background, and
		// 1300 clears the crash log.
		if((requestCode == 123456) && (resultCode == Activity.RESULT_OK))
		{
			// Inserts at index 2, shifting later entries right. The list must already hold at
			// least two items. Backing out of the chooser adds nothing.
			AndEngineView.MainSelectedPackageArray.add(2,SelectedApplication);
			
			// The changed list is saved at once, so the new entry survives a restart.
			ArrayListMethods.SaveString(MainActivity.this, "MainSelectedPackageArray", AndEngineView.MainSelectedPackageArray);
			
			mAndEngineView.AddApplication(SelectedApplication);
			ChangeApplicationBackground();
		}
		else if(requestCode == 400)
		{
			mAndEngineView.ReorderRecentApplication();
		}
		else if(requestCode == 450)
		{
			mAndEngineView.ReturnFromStore();
		}
		else if ((requestCode == 300) && (resultCode == Activity.RESULT_OK))
		{
			try {
				// The picked image is read from its content URI and decoded through a
				// BitmapDrawable.
				InputStream inputStream = getContentResolver().openInputStream(data.getData());

				Uri selectedImageUri = data.getData();
				String[] projection = { MediaStore.Images.Media.DATA };

				Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
				cursor.moveToFirst();
				String selectedImagePath = cursor.getString(cursor.getColumnIndex(projection[0]));
				cursor.close();

				MimeTypeMap.getFileExtensionFromUrl(selectedImagePath);

				AppIconBitmap = ((BitmapDrawable) Drawable.createFromStream(inputStream,null)).getBitmap();
				inputStream.close();
				
				// Fits the image inside 512x512, crops the centre square, then scales to 512. For
				// example, 1000x2000 becomes 256x512, then x=0, y=128 and a 256x256 square, then
				// 512x512, since scaleDown also enlarges.
				Bitmap resultBitmap = scaleDown(AppIconBitmap,512, true);
				
				int w = resultBitmap.getWidth();
                int h = resultBitmap.getHeight();
                
                int length;
                int x;
                int y;
                int height;

				// Centered square crop
				if (h > w)
				{
					length = w;
					height = h - (h - w);
					x = 0;
					y = (h - w) / 2;
				}
				else
				{
					length = h;
					height = h;

					x = (w - h) / 2;
					// For a landscape or square image this is zero or negative and is clamped to
					// 0. For example, 512x384 gives x=64, y=0 and a 384x384 square.
					y = (h - w) / 2;

					if (x < 0) {x = 0;}
					if (y < 0) {y = 0;}
				}
				
				Bitmap AppIconCrop = crop(resultBitmap, x, y, length, height);
				
				Bitmap scaledBitmap = scaleDown(AppIconCrop,512, true);
				
				// The icon is stored under the package currently highlighted in the main menu.
				mAndEngineView.SaveToInternalStorage(scaledBitmap,AndEngineView.MainSelectedPackageArray.get(mAndEngineView.MainMenuCounter));
				
				mAndEngineView.CloseOptionsMenu();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else if ((requestCode == 350) && (resultCode == Activity.RESULT_OK))
		{
			try {
				InputStream inputStream = getContentResolver().openInputStream(data.getData());

				Uri selectedImageUri = data.getData();
				String[] projection = { MediaStore.Images.Media.DATA };

				Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
				cursor.moveToFirst();
				String selectedImagePath = cursor.getString(cursor.getColumnIndex(projection[0]));
				cursor.close();

				MimeTypeMap.getFileExtensionFromUrl(selectedImagePath);

				Bitmap userBitmap = ((BitmapDrawable) Drawable.createFromStream(inputStream,null)).getBitmap();
				inputStream.close();
				
				// Same centred square crop as the icon branch, but at 256 pixels for a user
				// picture.
				Bitmap resultBitmap = scaleDown(userBitmap,256, true);
				
				int w = resultBitmap.getWidth();
                int h = resultBitmap.getHeight();
                
                int length;
                int x;
                int y;
                int height;

				// Centered square crop
				if (h > w)
				{
					length = w;
					height = h - (h - w);
					x = 0;
					y = (h - w) / 2;
				}
				else
				{
					length = h;
					height = h;

					x = (w - h) / 2;
					y = (h - w) / 2;

					if (x < 0) {x = 0;}
					if (y < 0) {y = 0;}
				}
				
				Bitmap userCrop = crop(resultBitmap, x, y, length, height);
				
				Bitmap scaledBitmap = scaleDown(userCrop,256, true);

				// UserSelected equal to the number of backgrounds means the picture is for a user
				// just added, whose name is the last entry in UserNameArray.
				if(mAndEngineView.UserSelected == AndEngineView.UserBackgroundArray.size())
				{
					mAndEngineView.SaveUserToInternalStorage(scaledBitmap,AndEngineView.UserNameArray.get(AndEngineView.UserNameArray.size() - 1));
					mAndEngineView.LoadWelcomeUser();
				}
				else
				{
					mAndEngineView.SaveUserToInternalStorage(scaledBitmap,AndEngineView.UserNameArray.get(mAndEngineView.UserSelected));
					mAndEngineView.CloseOptionsMenu();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else if ((requestCode == 350) && (resultCode == Activity.RESULT_CANCELED))
		{
			// Drops the last entry from all three user lists together and persists them, so the
			// lists keep the same length, when the pick was for the user being added. A cancelled
			// avatar change of an existing user keeps every user.
			if(mAndEngineView.UserSelected == AndEngineView.UserBackgroundArray.size())
			{
				AndEngineView.UserNameArray.remove(AndEngineView.UserNameArray.size() - 1);
				AndEngineView.UserNameIDArray.remove(AndEngineView.UserNameIDArray.size() - 1);
				AndEngineView.UserStarArray.remove(AndEngineView.UserStarArray.size() - 1);
			
				ArrayListMethods.SaveString(MainActivity.this, "UserNameArray", AndEngineView.UserNameArray);
				ArrayListMethods.SaveString(MainActivity.this, "UserNameIDArray", AndEngineView.UserNameIDArray);
				ArrayListMethods.SaveInteger(MainActivity.this, "UserStarArray", AndEngineView.UserStarArray);
			}
		}
		else if ((requestCode == 1000) && (resultCode == Activity.RESULT_OK))
		{
			try {
				InputStream inputStream = getContentResolver().openInputStream(data.getData());

				Uri selectedImageUri = data.getData();
				String[] projection = { MediaStore.Images.Media.DATA };

				Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
				cursor.moveToFirst();
				String selectedImagePath = cursor.getString(cursor.getColumnIndex(projection[0]));
				cursor.close();

				MimeTypeMap.getFileExtensionFromUrl(selectedImagePath);

				Bitmap backgroundBitmap = ((BitmapDrawable) Drawable.createFromStream(inputStream,null)).getBitmap();
				inputStream.close();
				
				// This path is the one ChangeApplicationBackground reads, keyed by the highlighted
				// package.
				File file = new File(getFilesDir() + "/apps/" + AndEngineView.MainSelectedPackageArray.get(mAndEngineView.MainMenuCounter) + "_bg.png");
				
				// The image is first fitted inside a square whose side is CameraWidthSaved; it is
				// then cropped to the camera's aspect ratio.
				Bitmap resizedBitmap = scaleDown(backgroundBitmap,mAndEngineView.CameraWidthSaved, true);
				
				int bitmapWidth = resizedBitmap.getWidth();
				int bitmapHeight = resizedBitmap.getHeight();
				int x = 0,y = 0,length = 0,height = 0;
				
				// The ratio is a float for the branch tests, while the crop sizes below use
				// integer arithmetic.
				final float modelRatio = (float)mAndEngineView.CAMERA_WIDTH/mAndEngineView.CAMERA_HEIGHT;
				
				// Portrait image: keep the full width and crop the height to the camera ratio
				if (bitmapHeight >  bitmapWidth)
				{
					// With a 1280x720 camera, a 720x1280 image gives height 720*720/1280 = 405 and
					// y = (1280-405)/2 = 437.
					height = mAndEngineView.CAMERA_HEIGHT * bitmapWidth/mAndEngineView.CAMERA_WIDTH;
					length = bitmapWidth;
					
					x = 0;
					y = (bitmapHeight-height)/2;
				}
				// Crop if x is greater than y and x is greater than the ratio * y
				else if (bitmapWidth > bitmapHeight && bitmapWidth > (bitmapHeight*modelRatio))
				{
					// With a 1280x720 camera, a 1280x540 image gives length 540*1280/720 = 960, so
					// x = 160 and the full height is kept.
					length = bitmapHeight * mAndEngineView.CAMERA_WIDTH/mAndEngineView.CAMERA_HEIGHT;
					height = bitmapHeight;
					x = (bitmapWidth-length)/2;
					y = 0;
				}
				// Crop if x is greater than or equal y and x is lesser than or equal to the ratio * y,
				// so a picture already in the camera's shape is kept whole
				else if (bitmapWidth >= bitmapHeight && bitmapWidth <= (bitmapHeight*modelRatio))
				{
					// With a 1280x720 camera, a 1280x960 image gives height 720, so y = 120 and
					// the full width is kept.
					height = bitmapWidth * mAndEngineView.CAMERA_HEIGHT/mAndEngineView.CAMERA_WIDTH;
					length = bitmapWidth;
					
					x = 0;
					y =  (bitmapHeight-height)/2;
				}
				
				float h = bitmapHeight*modelRatio;
				Log.e("CROP1", bitmapWidth + " = " + bitmapHeight + " = " + mAndEngineView.CAMERA_WIDTH + " = " + mAndEngineView.CAMERA_HEIGHT + " = " + h + " = " + modelRatio);
				Log.e("CROP2", x  + " = " + y + " = " + length + " = " + height + " = " + h);

				// Bitmap.createBitmap throws IllegalArgumentException unless the rectangle lies
				// inside the bitmap.
				Bitmap cropped = Bitmap.createBitmap(resizedBitmap, x, y, length, height);
				
				FileOutputStream fOut = null;
				try { fOut = new FileOutputStream(file); }
				catch (FileNotFoundException e1) { e1.printStackTrace(); }
				
				cropped.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				fOut.close();
				
				// The new image shows at once, and ChangeApplicationBackground then reloads it
				// from the file with a fade-in.
				imageView.setImageBitmap(cropped);
				
				ChangeApplicationBackground();
				
				mAndEngineView.CloseOptionsMenu();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// Checked apart from the chain above, so the log is deleted whatever result code comes
		// back.
		if(requestCode == 1300)
		{
			try {
				File file = new File(this.getFilesDir(), "Error.log");
				
				if (file.exists()) {
					file.delete();
				}else{
					Log.e("Error.Log", "Not Exist");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}  
		}
	}
	
	/**
	 * Decodes the saved background of the highlighted package and fades it in over the video.
	 * BitmapFactory.decodeFile returns null for a missing or unreadable file, so the view is shown
	 * with no image.
	 */
	public  void ChangeApplicationBackground()
	{
		Log.e("ChangeApplicationBackground", AndEngineView.MainSelectedPackageArray + "");
		
		try {
			Bitmap image = BitmapFactory.decodeFile(getFilesDir() + "/apps/" + AndEngineView.MainSelectedPackageArray.get(mAndEngineView.MainMenuCounter) + "_bg.png");
			imageView.setImageBitmap(image);
			imageView.setVisibility(View.VISIBLE);
			
			Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fadein);
			imageView.startAnimation(animation);
           
		} catch (Exception e) {
			imageView.setVisibility(View.INVISIBLE);
			// An exception here hides the image and is rethrown, so it reaches the crash handler
			// set in onCreate and is logged.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Takes a View visibility constant such as View.VISIBLE or View.INVISIBLE and applies it to
	 * the per-app background image.
	 */
	public void DefaultBackground(int visible)
	{
		try {
			imageView.setVisibility(visible);
           
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Writes the bitmap as a PNG named name into the app's private images directory and returns
	 * the path of the directory, not of the file.
	 */
	private String saveToInternalStorage(Bitmap bitmapImage, String name){
		ContextWrapper cw = new ContextWrapper(getApplicationContext());
		
		// app-private "app_images" directory
		File directory = cw.getDir("images", Context.MODE_PRIVATE);
		// Create image here
		File mypath=new File(directory,name);
		
		FileOutputStream fos = null;
		try {           
			fos = new FileOutputStream(mypath);
			
			// Use the compress method on the BitMap object to write image to the OutputStream
			bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return directory.getAbsolutePath();
	}
	
	/**
	 * The rectangle must fit inside bitmap; Bitmap.createBitmap throws IllegalArgumentException
	 * otherwise.
	 */
	public static Bitmap crop(final Bitmap bitmap, final int coordinateX, final int coordinateY, final int scaleWidth, final int scaleHeight) 
	{
		return Bitmap.createBitmap(bitmap, coordinateX, coordinateY, scaleWidth, scaleHeight);
	}
	
	/**
	 * Scales so that the larger side equals maxImageSize, keeping the aspect ratio, and enlarges
	 * small images too. For example, 2000x1000 with 512 gives a ratio of 0.256 and a size of
	 * 512x256.
	 */
	public static Bitmap scaleDown(Bitmap realImage, float maxImageSize,boolean filter) {
		float ratio = Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight());
		int width = Math.round(ratio * realImage.getWidth());
		int height = Math.round(ratio * realImage.getHeight());
		
		return Bitmap.createScaledBitmap(realImage, width, height,filter);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
		// Immersive flags are reapplied when focus returns, after a dialog or the notification shade.
		if (hasFocus) 
		{
			UpdateUI();
		}
	}
	
	/**
	 * Sticky immersive mode hides the status and navigation bars; a swipe brings them back
	 * briefly, and they hide again by themselves.
	 */
	public void UpdateUI() 
	{
		int immersiveModeOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; // full screen
		
		getWindow().getDecorView().setSystemUiVisibility( immersiveModeOptions);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Tells the engine view that no key is held down; onKeyDown sets it false.
		mAndEngineView.ButtonReleased = true;
		
		// Hides the volume bar 3 seconds after a volume key is released.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			VolumePressed = false;
			handler.removeCallbacks(runnable);
			handler.postDelayed(runnable, 3000);
		}
		
		return true;
	}
	
	/**
	 * Maps directional, confirm, back, start and volume keys to actions on the engine view.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Log.e("KEYCODE", "DOWN = "  +keyCode);
		
		mAndEngineView.ButtonReleased = false;
		
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) 
		{
			Log.e("KEYCODE", "KEYCODE_DPAD_RIGHT = "  +keyCode);
			// The D-pad right key moves the content the way a leftward finger swipe would, and
			// D-pad left does the opposite.
			mAndEngineView.SwipeLeft();
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) 
		{
			Log.e("KEYCODE", "KEYCODE_DPAD_LEFT = "  +keyCode);
			mAndEngineView.SwipeRight();
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) 
		{
			Log.e("KEYCODE", "KEYCODE_DPAD_UP = "  +keyCode);
			mAndEngineView.SwipeUp();
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) 
		{
			Log.e("KEYCODE", "KEYCODE_DPAD_DOWN = "  +keyCode);
			mAndEngineView.SwipeDown();
		}
		else if (keyCode == KeyEvent.KEYCODE_BUTTON_A
				|| keyCode == KeyEvent.KEYCODE_ENTER
				|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				) 
		{
			Log.e("KEYCODE", "KEYCODE_BUTTON_A = "  +keyCode);
			mAndEngineView.Select();
		}
		else if (keyCode == KeyEvent.KEYCODE_BUTTON_B
				|| keyCode == KeyEvent.KEYCODE_BACK
				)
		{
			Log.e("KEYCODE", "KEYCODE_BUTTON_B = "  +keyCode);
			mAndEngineView.Back();
		}
		else if (keyCode == KeyEvent.KEYCODE_BUTTON_START)
		{
			Log.e("KEYCODE", "KEYCODE_SPACE = "  +keyCode);
			mAndEngineView.OpenOptionsMenu();
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			// One step of the music stream, within 0 and its maximum, shown on the volume bar.
			VolumePressed = true;
			// At volume 15 with a maximum of 15, volume up computes 16 and the clamp below keeps
			// it at 15; at 0, volume down stays 0.
			int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) ? 1 : -1);
			// Flags of 0 change the volume without the system volume panel, since the launcher
			// shows its own bar.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(volume, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))), 0);
			mAndEngineView.VolumeBackground.setVisible(true);
		}
		// Keys not listed are consumed as well.
		return true;
	}
	
}
