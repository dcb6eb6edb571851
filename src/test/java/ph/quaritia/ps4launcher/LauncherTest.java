/*
 * Drives MainActivity and its AndEngineView under Robolectric through key presses and answered
 * activity results, checking screen state, saved lists, written files and the chosen language.
 * Every test starts from the setUp seed: the static lists are cleared, two users are added and one
 * app is installed before the activity is built. The answer and picture helpers stand in for the
 * activities the launcher starts for a result.
 */
package ph.quaritia.ps4launcher;

import static android.view.KeyEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest
{
	private MainActivity activity;
	/**
	 * The launcher view, found by its layout ID in the current activity.
	 */
	private AndEngineView view;
	
	// Two users, Bob signed in last, and Mail installed.
	@Before
	public void setUp()
	{
		// The lists are static, so they must be emptied before each test, and before start() when
		// a test checks what reloads from preferences.
		clear();
		AndEngineView.UserNameArray.addAll(Arrays.asList("Ann", "Bob"));
		AndEngineView.UserNameIDArray.addAll(Arrays.asList("ann", "bob"));
		// Bob is starred, so the welcome screen opens with slot 1 selected.
		AndEngineView.UserStarArray.addAll(Arrays.asList(0, 1));
		Launch.Install("com.example.mail");
		start();
	}
	
	private void clear()
	{
		AndEngineView.MainSelectedPackageArray.clear();
		AndEngineView.UserNameArray.clear();
		AndEngineView.UserNameIDArray.clear();
		AndEngineView.UserStarArray.clear();
	}
	
	private void start()
	{
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		view = (AndEngineView) activity.findViewById(R.id.surface);
	}
	
	/**
	 * Calls the activity's key handlers directly, down then up, for each code.
	 */
	private void key(int... codes)
	{
		for (int code : codes)
		{
			activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
			activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
		}
	}
	
	// Answers the activity the launcher started for a result and returns what it was asked.
	private Intent answer(int requestCode, int resultCode, Intent data)
	{
		// Takes the next activity started for a result and fails if it used another request code.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		shadowOf(activity).receiveResult(started.intent, resultCode, data);
		return started.intent;
	}
	
	private Intent picture(int width, int height) throws Exception
	{
		// A blank PNG of the given size, written to the cache directory and returned as a gallery
		// pick.
		return new Intent().setData(Launch.Pick(write(new File(activity.getCacheDir(), width + "x" + height + ".png"), width, height)));
	}
	
	private File write(File file, int width, int height) throws Exception
	{
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
	
	private String size(String path)
	{
		// Decodes a file under the files directory, such as /users/Bob.png, and gives its size as
		// "WxH".
		Bitmap bitmap = BitmapFactory.decodeFile(activity.getFilesDir() + path);
		return bitmap.getWidth() + "x" + bitmap.getHeight();
	}
	
	private int visibility()
	{
		// The picture view that shows a tile's own background.
		return activity.findViewById(R.id.imageview).getVisibility();
	}
	
	/**
	 * UserSelected is 1 because Bob holds the star; the background picture stays hidden over the
	 * video.
	 */
	@Test
	public void startsOnTheWelcomeScreenOverTheVideo()
	{
		assertTrue(view.WelcomeScreen);
		assertEquals(1, view.UserSelected);
		assertEquals("android.resource://ph.quaritia.ps4launcher/" + R.raw.background, shadowOf((VideoView) activity.findViewById(R.id.videoview)).getVideoURIString());
		assertEquals(View.INVISIBLE, visibility());
		assertSame(activity, MainActivity.getInstance());
		assertNotNull(ReflectionHelpers.getField(activity, "mInterstitialAd"));
	}
	
	/**
	 * Only Mail is listed, since the launcher's own package is left out; tapping it shows an OK
	 * toast.
	 */
	@Test
	public void dialogListsInstalledAppsButTheLauncher()
	{
		activity.addDailog();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = (ListView) dialog.findViewById(R.id.apps_list);
		shadowOf(list).populateItems();
		assertEquals(1, list.getChildCount());
		assertEquals("Mail", ((TextView) list.getChildAt(0).findViewById(R.id.item_app_label)).getText().toString());
		shadowOf(list).performItemClick(0);
		assertEquals("OK", ShadowToast.getTextOfLatestToast());
	}
	
	/**
	 * ENTER signs Bob in. The row is store, add and mail, so three steps right stop at 2 and three
	 * steps left stop at 0. Back returns to the welcome screen.
	 */
	@Test
	public void movesAlongTheRowAndStopsAtTheEnds()
	{
		AndEngineView.MainSelectedPackageArray.add("com.example.mail");
		key(KEYCODE_ENTER, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT);
		assertFalse(view.WelcomeScreen);
		assertEquals(2, view.MainMenuCounter);
		key(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT);
		assertEquals(0, view.MainMenuCounter);
		key(KEYCODE_BACK);
		assertTrue(view.WelcomeScreen);
	}
	
	/**
	 * Mail sits at slot 3 behind maps, which is not installed. Launching it goes out with code
	 * 400, and once that is answered the saved row has mail at slot 2, still selected.
	 */
	@Test
	public void launchedAppMovesToTheFrontOfTheRow()
	{
		AndEngineView.MainSelectedPackageArray.addAll(Arrays.asList("com.example.maps", "com.example.mail"));
		key(KEYCODE_ENTER, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_ENTER);
		assertEquals("com.example.mail", answer(400, Activity.RESULT_CANCELED, null).getPackage());
		assertEquals(Arrays.asList("store", "add", "com.example.mail", "com.example.maps"), ArrayListMethods.LoadString(activity, "MainSelectedPackageArray"));
		assertEquals(2, view.MainMenuCounter);
	}
	
	/**
	 * The second ENTER opens the store with code 450 while only Mail is installed. Maps is
	 * installed before the answer, so only Maps joins the row, at slot 2; Mail stays out because
	 * the row began with just the store and add tiles.
	 */
	@Test
	public void appInstalledFromTheStoreJoinsTheRow()
	{
		key(KEYCODE_ENTER, KEYCODE_ENTER);
		Launch.Install("com.example.maps");
		assertTrue(answer(450, Activity.RESULT_CANCELED, null).getSelector().hasCategory(Intent.CATEGORY_APP_MARKET));
		assertEquals(Arrays.asList("store", "add", "com.example.maps"), ArrayListMethods.LoadString(activity, "MainSelectedPackageArray"));
		assertEquals(2, view.MainMenuCounter);
	}
	
	/**
	 * One step right selects the add tile, and the chooser started with code 123456 lists only
	 * Mail. Tapping it finishes the chooser, and its result adds Mail at slot 2. A second chooser
	 * answered with a cancel leaves the row at three entries.
	 */
	@Test
	public void chooserAddsTheTappedAppAndNothingWhenCancelled()
	{
		key(KEYCODE_ENTER, KEYCODE_DPAD_RIGHT, KEYCODE_ENTER);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		ShortcutActivity chooser = Robolectric.buildActivity(ShortcutActivity.class, started.intent).setup().get();
		ListView list = (ListView) chooser.findViewById(R.id.apps_list);
		assertEquals(1, list.getCount());
		shadowOf(list).performItemClick(0);
		assertTrue(chooser.isFinishing());
		shadowOf(activity).receiveResult(started.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals(Arrays.asList("store", "add", "com.example.mail"), ArrayListMethods.LoadString(activity, "MainSelectedPackageArray"));
		assertEquals(2, view.MainMenuCounter);
		key(KEYCODE_DPAD_LEFT, KEYCODE_ENTER);
		answer(123456, Activity.RESULT_CANCELED, null);
		assertEquals(3, AndEngineView.MainSelectedPackageArray.size());
	}
	
	/**
	 * Mail has a 16x9 background file, so stepping onto it shows the picture view; stepping back
	 * to the add tile, which has none, hides it.
	 */
	@Test
	public void tileShowsItsOwnBackgroundElseTheVideo() throws Exception
	{
		AndEngineView.MainSelectedPackageArray.add("com.example.mail");
		write(new File(activity.getFilesDir(), "apps/com.example.mail_bg.png"), 16, 9);
		key(KEYCODE_ENTER, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT);
		assertEquals(View.VISIBLE, visibility());
		key(KEYCODE_DPAD_LEFT);
		assertEquals(View.INVISIBLE, visibility());
	}
	
	/**
	 * Moves alternate right and left from the store so each key is a real step; a move stopped at
	 * an end would not count. After 29 steps the counter is 29, and the 30th resets it to 0 and
	 * leaves no ad loaded.
	 */
	@Test
	public void thirtiethMoveShowsTheAd()
	{
		key(KEYCODE_ENTER);
		for (int i = 0; i < 29; i++)
		{
			key(i % 2 == 0 ? KEYCODE_DPAD_RIGHT : KEYCODE_DPAD_LEFT);
		}
		assertEquals(29, activity.AdsCounter);
		key(KEYCODE_DPAD_LEFT);
		assertEquals(0, activity.AdsCounter);
		assertNull(ReflectionHelpers.getField(activity, "mInterstitialAd"));
	}
	
	@Test
	public void signInNewUserAndRowSurviveARestart() throws Exception
	{
		// From Bob, one step right reaches the New user slot, and ENTER adds User 3, whose 64x64
		// avatar is picked.
		key(KEYCODE_DPAD_RIGHT, KEYCODE_ENTER);
		answer(350, Activity.RESULT_OK, picture(64, 64));
		// Ann is then signed in, and the add tile's chooser is played by saving the choice in
		// preferences and answering OK.
		key(KEYCODE_DPAD_LEFT, KEYCODE_ENTER, KEYCODE_DPAD_RIGHT, KEYCODE_ENTER);
		activity.getSharedPreferences("USERDATA_GOLD", Activity.MODE_PRIVATE).edit().putString("selected_application", "com.example.mail").commit();
		answer(123456, Activity.RESULT_OK, null);
		// Emptying the static lists and building a new activity checks that the row, the users,
		// the star and the avatar come back from storage.
		clear();
		start();
		assertEquals(Arrays.asList("store", "add", "com.example.mail"), AndEngineView.MainSelectedPackageArray);
		assertEquals(Arrays.asList("Ann", "Bob", "User 3"), AndEngineView.UserNameArray);
		assertEquals(Arrays.asList(1, 0, 0), AndEngineView.UserStarArray);
		assertEquals(0, view.UserSelected);
		assertNotNull(AndEngineView.UserBackgroundArray.get(2));
	}
	
	/**
	 * Cancelling the avatar pick for a fresh user removes that user from the saved list again.
	 */
	@Test
	public void cancelledNewUserIsDropped()
	{
		key(KEYCODE_DPAD_RIGHT, KEYCODE_ENTER);
		assertEquals(3, AndEngineView.UserNameArray.size());
		answer(350, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("Ann", "Bob"), ArrayListMethods.LoadString(activity, "UserNameArray"));
	}
	
	/**
	 * The welcome panel holds only the avatar item. A cancel keeps both users; a 300x200 pick is
	 * stored as a 256x256 avatar, and the panel closes.
	 */
	@Test
	public void avatarChangesAndACancelKeepsTheUsers() throws Exception
	{
		key(KEYCODE_BUTTON_START, KEYCODE_ENTER);
		answer(350, Activity.RESULT_CANCELED, null);
		assertEquals(2, AndEngineView.UserNameArray.size());
		key(KEYCODE_BUTTON_START, KEYCODE_ENTER);
		answer(350, Activity.RESULT_OK, picture(300, 200));
		assertEquals("256x256", size("/users/Bob.png"));
		assertNotNull(AndEngineView.UserBackgroundArray.get(1));
		assertNull(view.OptionsItems);
	}
	
	/**
	 * Without a log the panel has three items, and three steps down stop at the last one, 2. After
	 * the uncaught exception, Error.log exists and a fourth item appears; sending it with code
	 * 1300 carries the exception text, and the log is gone after the answer.
	 */
	@Test
	public void panelOffersTheErrorLogWhileItExists()
	{
		key(KEYCODE_ENTER, KEYCODE_BUTTON_START, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN);
		assertEquals(Arrays.asList("Change icon", "Change background", "Language"), view.OptionsItems);
		assertEquals(2, view.OptionsCursor);
		key(KEYCODE_BACK);
		assertNull(view.OptionsItems);
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
		key(KEYCODE_BUTTON_START, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_ENTER);
		assertTrue(answer(1300, Activity.RESULT_OK, null).getStringExtra(Intent.EXTRA_TEXT).contains("boom"));
		assertFalse(new File(activity.getFilesDir(), "Error.log").exists());
	}
	
	/**
	 * The store tile's icon, picked at 300x600, is stored as a 512x512 square.
	 */
	@Test
	public void iconIsCroppedSquare() throws Exception
	{
		key(KEYCODE_ENTER, KEYCODE_BUTTON_START, KEYCODE_ENTER);
		answer(300, Activity.RESULT_OK, picture(300, 600));
		assertEquals("512x512", size("/apps/store.png"));
		assertNull(view.OptionsItems);
	}
	
	/**
	 * Each row is a picked size and the expected stored size of store_bg.png: 1920x1080 gives
	 * 1280x720, 1600x600 gives 853x480 and 600x1200 gives 640x360. The store tile then shows its
	 * background.
	 */
	@Test
	public void backgroundIsCroppedToTheCameraShape() throws Exception
	{
		key(KEYCODE_ENTER);
		for (int[] sizes : new int[][] { { 1920, 1080, 1280, 720 }, { 1600, 600, 853, 480 }, { 600, 1200, 640, 360 } })
		{
			key(KEYCODE_BUTTON_START, KEYCODE_DPAD_DOWN, KEYCODE_ENTER);
			answer(1000, Activity.RESULT_OK, picture(sizes[0], sizes[1]));
			assertEquals(sizes[2] + "x" + sizes[3], size("/apps/store_bg.png"));
		}
		assertEquals(View.VISIBLE, visibility());
	}
	
	// A language saved before a start gives that language's strings.
	@Test
	public void chosenLanguageIsStoredAndShownAfterTheRecreate()
	{
		// Two steps down reach Language; in the language list one step down is French.
		key(KEYCODE_ENTER, KEYCODE_BUTTON_START, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_ENTER, KEYCODE_DPAD_DOWN, KEYCODE_ENTER);
		// Lets the queued recreate run, after which MainActivity.getInstance is a new instance
		// using French strings.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("French", activity.getSharedPreferences("USERDATA_GOLD", 0).getString("selected_language", ""));
		assertNotSame(activity, MainActivity.getInstance());
		assertEquals("Boutique", MainActivity.getInstance().getString(R.string.store));
	}
	
	/**
	 * Two ups and a down leave the music volume one step higher. The bar is still shown 2900 ms
	 * after the last release and is hidden by 3000 ms.
	 */
	@Test
	public void volumeKeysStepTheMusicAndTheBarHidesAfterRelease()
	{
		AudioManager audio = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		key(KEYCODE_VOLUME_UP, KEYCODE_VOLUME_UP, KEYCODE_VOLUME_DOWN);
		assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(view.VolumeBackground.visible);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertTrue(view.VolumeBackground.visible);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(view.VolumeBackground.visible);
	}
	
	/**
	 * Regaining focus with the system UI flags cleared turns immersive sticky mode back on.
	 */
	@Test
	public void regainedFocusRestoresFullScreen()
	{
		View decor = activity.getWindow().getDecorView();
		decor.setSystemUiVisibility(0);
		activity.onWindowFocusChanged(true);
		assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}
}
