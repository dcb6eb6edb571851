/*
 * Runs the launcher headless under Robolectric and plays a session from system properties: "apps"
 * lists package names to install, "keys" lists key names to press in order, and "pick" names an
 * image file to return from any gallery pick. After each key it answers every activity started for
 * a result. At the end it prints the home row and the users and saves a screenshot of the front
 * window to target/launcher.png.
 */
package ph.quaritia.ps4launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * The start: plays the device for the launcher, as the README tells.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch
{
	@Test
	public void play() throws Exception
	{
		// Installs each package named in the comma-separated apps property; an empty property
		// installs none.
		for (String packageName : System.getProperty("apps", "").split(","))
		{
			if (!packageName.isEmpty())
			{
				Install(packageName);
			}
		}
		// A remote or a game pad, not a touch screen.
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(false);
		Robolectric.buildActivity(MainActivity.class).setup();
		Activity front = MainActivity.getInstance();
		// Keys are names without the KEYCODE_ prefix, such as ENTER or DPAD_RIGHT.
		for (String key : System.getProperty("keys", "").split(","))
		{
			int code = KeyEvent.keyCodeFromString("KEYCODE_" + key);
			front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			// Runs posted work, such as a recreate, before the next step looks at the activities.
			shadowOf(Looper.getMainLooper()).idle();
			// A chooser that finished on this key hands its result to MainActivity, matched by the
			// intent it was started with.
			if (front instanceof ShortcutActivity && front.isFinishing())
			{
				shadowOf(MainActivity.getInstance()).receiveResult(front.getIntent(), shadowOf(front).getResultCode(), null);
			}
			// Keys go to the chooser while it is open, else to the current MainActivity, which may
			// be a recreated instance.
			front = (front instanceof ShortcutActivity && !front.isFinishing()) ? front : MainActivity.getInstance();
			ShadowActivity.IntentForResult started;
			// Answers every activity the key started for a result, in order.
			while ((started = shadowOf(MainActivity.getInstance()).getNextStartedActivityForResult()) != null)
			{
				System.out.println("start " + started.requestCode + ": " + started.intent);
				String pick = System.getProperty("pick", "");
				// The add tile's chooser is built and becomes the front activity instead of being
				// answered.
				if (started.requestCode == 123456)
				{
					front = Robolectric.buildActivity(ShortcutActivity.class, started.intent).setup().get();
					continue;
				}
				// Gallery picks return the pick file as a content URI with RESULT_OK when that
				// property is set; everything else is cancelled.
				boolean picked = Intent.ACTION_PICK.equals(started.intent.getAction()) && !pick.isEmpty();
				shadowOf(MainActivity.getInstance()).receiveResult(started.intent, picked ? Activity.RESULT_OK : Activity.RESULT_CANCELED, picked ? new Intent().setData(Pick(new File(pick))) : null);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		System.out.println("home row: " + AndEngineView.MainSelectedPackageArray);
		System.out.println("users: " + AndEngineView.UserNameArray + " " + AndEngineView.UserNameIDArray + " stars " + AndEngineView.UserStarArray);
		
		// The screenshot is drawn from the front window into a bitmap of the same size.
		View window = front.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		FileOutputStream out = new FileOutputStream("target/launcher.png");
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: target/launcher.png");
	}
	
	// An app with a launcher activity, labelled by the last part of its name.
	static void Install(String packageName)
	{
		// The label comes from the last name part: com.example.mail becomes Mail.
		String name = packageName.substring(packageName.lastIndexOf('.') + 1);
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = name.substring(0, 1).toUpperCase() + name.substring(1);
		ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packageManager.installPackage(info);
		// A MAIN/LAUNCHER activity, so the package shows up in launcher queries and has a launch
		// intent.
		ComponentName component = new ComponentName(packageName, packageName + ".MainActivity");
		packageManager.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addIntentFilterForActivity(component, filter);
	}
	
	// The picture as the gallery hands it back: a content URI whose _data column names the file.
	static Uri Pick(File picture)
	{
		// Registers PickProvider under the pick authority so the URI below resolves to it.
		Robolectric.setupContentProvider(PickProvider.class, "pick");
		return Uri.parse("content://pick" + picture.getAbsolutePath());
	}
	
	/**
	 * Serves picked files straight from disk; only query and openFile return data.
	 */
	public static class PickProvider extends ContentProvider
	{
		@Override
		public boolean onCreate()
		{
			return true;
		}
		
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			// One row whose _data column is the URI path, that is, the file path.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { uri.getPath() });
			return cursor;
		}
		
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
		{
			// Opens the file at the URI path read-only.
			return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
		}
		
		@Override
		public String getType(Uri uri)
		{
			return null;
		}
		
		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}
		
		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}
		
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}
}
