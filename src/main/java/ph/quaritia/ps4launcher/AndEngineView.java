/*
 * Draws and drives the launcher's two screens on one view: a row of user slots for signing in,
 * then a row of tiles for the store, the add tile and the saved apps. Public methods such as
 * SwipeLeft, Select, Back and OpenOptionsMenu move a selection index or start activities for a
 * result through MainActivity, and each ends in invalidate so onDraw repaints from the current
 * state. The user and row lists are static and saved through ArrayListMethods, so they outlive the
 * view. Icons, backgrounds and avatars are PNG files under the app's files directory.
 * AddApplication, ReorderRecentApplication, ReturnFromStore and the Save methods take in what
 * those started activities produce.
 */
package ph.quaritia.ps4launcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The launcher screen, drawn in a CAMERA_WIDTH x CAMERA_HEIGHT space scaled to the view's size.
 */
public class AndEngineView extends View implements Constants
{
	// Entry 0 is the store, entry 1 the add tile, then the packages, most recent first.
	public static ArrayList<String> MainSelectedPackageArray = new ArrayList<String>();
	/**
	 * Kept parallel by index to UserNameIDArray, UserStarArray and UserBackgroundArray; a user's
	 * name also names the avatar file users/<name>.png. These lists are static, so they outlive a
	 * recreated view, and the constructor reloads them only while they are empty.
	 */
	public static ArrayList<String> UserNameArray = new ArrayList<String>();
	public static ArrayList<String> UserNameIDArray = new ArrayList<String>();
	// 1 marks the user who signed in last, else 0.
	public static ArrayList<Integer> UserStarArray = new ArrayList<Integer>();
	/**
	 * Decoded avatars, rebuilt from UserNameArray by LoadWelcomeUser; an entry is null when its
	 * user has no avatar file.
	 */
	public static ArrayList<Bitmap> UserBackgroundArray = new ArrayList<Bitmap>();
	
	// The store, the add tile and the apps.
	private static final int[] TILE_COLOURS = { Color.rgb(0, 137, 123), Color.rgb(245, 124, 0), Color.rgb(84, 110, 122) };
	// The names that MainActivity.LoadLanguage knows.
	private static final String[] LANGUAGES = { "English", "French", "German", "Indonesian", "Italian", "Portuguese", "Spanish", "Tagalog", "Vietnamese" };
	
	/**
	 * Index of the selected tile in MainSelectedPackageArray.
	 */
	public int MainMenuCounter = 0;
	// The slot after the last user is "New user".
	public int UserSelected = 0;
	/**
	 * The view's width in pixels, updated by onSizeChanged.
	 */
	public int CameraWidthSaved = CAMERA_WIDTH;
	public boolean ButtonReleased = true;
	/**
	 * While visible, onDraw paints the music volume bar over the screen.
	 */
	public final Sprite VolumeBackground = new Sprite();
	
	/**
	 * True shows the user slots, false the home row; LoadWelcomeUser sets it and signing a user in
	 * through Select clears it.
	 */
	boolean WelcomeScreen = true;
	// The options panel's items, null while it is closed.
	ArrayList<String> OptionsItems;
	/**
	 * Index of the highlighted item in OptionsItems, kept inside the list by SwipeUp and
	 * SwipeDown.
	 */
	int OptionsCursor = 0;
	/**
	 * Launchable packages as they were when the store was opened, so ReturnFromStore can tell
	 * which ones are new.
	 */
	private ArrayList<String> StorePackages = new ArrayList<String>();
	// Each tile's label and icon, looked up once.
	private final HashMap<String, ApplicationDetails> TileCache = new HashMap<String, ApplicationDetails>();
	/**
	 * Shared by every draw call; DrawTile sets the style back to FILL after drawing a frame.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Holds tile icons as <entry>.png and backgrounds as <entry>_bg.png, where the entry is
	 * "store", "add" or a package name.
	 */
	private final File AppsDirectory;
	private final File UsersDirectory;
	
	/**
	 * Just a visibility flag whose setter repaints the whole view.
	 */
	public class Sprite
	{
		boolean visible = false;
		
		public void setVisible(boolean visible)
		{
			this.visible = visible;
			invalidate();
		}
	}
	
	/**
	 * A list is restored from preferences only when its static copy is empty, so a view built
	 * again in the same process keeps the lists in memory. With nothing saved, the row starts as
	 * the store and add tiles alone. The view then opens on the welcome screen with the starred
	 * user selected.
	 */
	public AndEngineView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		AppsDirectory = new File(context.getFilesDir(), "apps");
		UsersDirectory = new File(context.getFilesDir(), "users");
		AppsDirectory.mkdirs();
		UsersDirectory.mkdirs();
		
		if (MainSelectedPackageArray.isEmpty())
		{
			MainSelectedPackageArray.addAll(ArrayListMethods.LoadString(context, "MainSelectedPackageArray"));
		}
		if (MainSelectedPackageArray.isEmpty())
		{
			MainSelectedPackageArray.addAll(Arrays.asList("store", "add"));
		}
		if (UserNameArray.isEmpty())
		{
			UserNameArray.addAll(ArrayListMethods.LoadString(context, "UserNameArray"));
		}
		if (UserNameIDArray.isEmpty())
		{
			UserNameIDArray.addAll(ArrayListMethods.LoadString(context, "UserNameIDArray"));
		}
		if (UserStarArray.isEmpty())
		{
			UserStarArray.addAll(ArrayListMethods.LoadInteger(context, "UserStarArray"));
		}
		// In camera units, since onDraw scales the canvas before any text is drawn.
		paint.setTextSize(28);
		LoadWelcomeUser();
	}
	
	/**
	 * Steps the selection one slot to the right; SwipeRight steps it left.
	 */
	public void SwipeLeft()
	{
		Move(1);
	}
	
	public void SwipeRight()
	{
		Move(-1);
	}
	
	/**
	 * Only acts while the options panel is open, and stops at the first item rather than wrapping.
	 */
	public void SwipeUp()
	{
		if (OptionsItems != null && OptionsCursor > 0)
		{
			OptionsCursor--;
			invalidate();
		}
	}
	
	/**
	 * Stops at the last item: with 3 items the cursor stays at 2.
	 */
	public void SwipeDown()
	{
		if (OptionsItems != null && OptionsCursor < OptionsItems.size() - 1)
		{
			OptionsCursor++;
			invalidate();
		}
	}
	
	/**
	 * On the welcome screen the index is clamped to 0..UserNameArray.size(), the top value being
	 * the New user slot: with 2 users, stepping right from 2 stays at 2. On the home row a step
	 * past either end is dropped, and only a real step swaps the background and calls
	 * ShowInterstitial. Nothing moves while the panel is open.
	 */
	private void Move(int step)
	{
		if (OptionsItems != null)
		{
			return;
		}
		if (WelcomeScreen)
		{
			UserSelected = Math.max(0, Math.min(UserNameArray.size(), UserSelected + step));
		}
		else if (MainMenuCounter + step >= 0 && MainMenuCounter + step < MainSelectedPackageArray.size())
		{
			MainMenuCounter += step;
			// A tile with its own <package>_bg.png shows that picture; any other tile hides the
			// picture view.
			if (new File(AppsDirectory, MainSelectedPackageArray.get(MainMenuCounter) + "_bg.png").exists())
			{
				MainActivity.getInstance().ChangeApplicationBackground();
			}
			else
			{
				MainActivity.getInstance().DefaultBackground(View.INVISIBLE);
			}
			MainActivity.getInstance().ShowInterstitial();
		}
		invalidate();
	}
	
	/**
	 * Acts on whatever is selected, checked in this order: an open options panel, a user slot, the
	 * New user slot, the store tile (0), the add tile (1), then an app tile. Each case either
	 * changes state here or starts an activity whose result goes back to MainActivity under the
	 * given request code.
	 */
	public void Select()
	{
		if (OptionsItems != null)
		{
			RunOption(OptionsItems.get(OptionsCursor));
		}
		else if (WelcomeScreen && UserSelected < UserNameArray.size())
		{
			// Stars the chosen user and clears every other star, so exactly one entry is 1
			// afterwards.
			for (int i = 0; i < UserStarArray.size(); i++)
			{
				UserStarArray.set(i, i == UserSelected ? 1 : 0);
			}
			ArrayListMethods.SaveInteger(getContext(), "UserStarArray", UserStarArray);
			WelcomeScreen = false;
		}
		else if (WelcomeScreen)
		{
			// Named after the count: with 2 users the new one is "User 3" with ID "user3".
			int n = UserNameArray.size() + 1;
			UserNameArray.add("User " + n);
			UserNameIDArray.add("user" + n);
			UserStarArray.add(0);
			ArrayListMethods.SaveString(getContext(), "UserNameArray", UserNameArray);
			ArrayListMethods.SaveString(getContext(), "UserNameIDArray", UserNameIDArray);
			ArrayListMethods.SaveInteger(getContext(), "UserStarArray", UserStarArray);
			// UserBackgroundArray still holds the old count, which is the new user's index: 2 when
			// "User 3" joins two users.
			UserSelected = UserBackgroundArray.size();
			PickImage(350);
		}
		else if (MainMenuCounter == 0)
		{
			// Snapshot taken before the market opens, for ReturnFromStore to compare against.
			StorePackages = PackageNames();
			Start(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MARKET), 450);
		}
		else if (MainMenuCounter == 1)
		{
			Start(new Intent(getContext(), ShortcutActivity.class), 123456);
		}
		else
		{
			// Null for a package with no launcher activity, for example one since uninstalled;
			// then nothing is started.
			Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(MainSelectedPackageArray.get(MainMenuCounter));
			if (intent != null)
			{
				Start(intent, 400);
			}
		}
		invalidate();
	}
	
	/**
	 * Panel items are matched by their localized text, the same strings OpenOptionsMenu put in.
	 * Request codes: 350 avatar, 300 icon, 1000 background, 1300 error log. The Language item
	 * swaps the panel for LANGUAGES; any text matching no option is taken as a language name from
	 * that list, saved under selected_language, and the activity is recreated to load it.
	 */
	private void RunOption(String item)
	{
		Context context = getContext();
		if (item.equals(context.getString(R.string.change_avatar)))
		{
			PickImage(350);
		}
		else if (item.equals(context.getString(R.string.change_icon)))
		{
			PickImage(300);
		}
		else if (item.equals(context.getString(R.string.change_background)))
		{
			PickImage(1000);
		}
		else if (item.equals(context.getString(R.string.language)))
		{
			OptionsItems = new ArrayList<String>(Arrays.asList(LANGUAGES));
			OptionsCursor = 0;
		}
		else if (item.equals(context.getString(R.string.send_error_log)))
		{
			try
			{
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The whole log becomes the message text, decoded with the platform default
				// charset.
				intent.putExtra(Intent.EXTRA_TEXT, new String(Files.readAllBytes(ErrorLog().toPath())));
				Start(intent, 1300);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			context.getSharedPreferences("USERDATA_GOLD", Context.MODE_PRIVATE).edit().putString("selected_language", item).commit();
			MainActivity.getInstance().recreate();
		}
	}
	
	/**
	 * Closes the panel first; otherwise leaves the home row for the welcome screen. On the welcome
	 * screen with no panel it does nothing.
	 */
	public void Back()
	{
		if (OptionsItems != null)
		{
			CloseOptionsMenu();
		}
		else if (!WelcomeScreen)
		{
			LoadWelcomeUser();
			MainActivity.getInstance().DefaultBackground(View.INVISIBLE);
		}
	}
	
	/**
	 * No panel on the New user slot or over an open panel. The welcome screen offers only the
	 * avatar change; the home row offers icon, background and language, plus the error log while
	 * its file exists.
	 */
	public void OpenOptionsMenu()
	{
		if (OptionsItems != null || (WelcomeScreen && UserSelected >= UserNameArray.size()))
		{
			return;
		}
		Context context = getContext();
		OptionsItems = new ArrayList<String>();
		OptionsCursor = 0;
		if (WelcomeScreen)
		{
			OptionsItems.add(context.getString(R.string.change_avatar));
		}
		else
		{
			OptionsItems.addAll(Arrays.asList(context.getString(R.string.change_icon), context.getString(R.string.change_background), context.getString(R.string.language)));
			if (ErrorLog().exists())
			{
				OptionsItems.add(context.getString(R.string.send_error_log));
			}
		}
		invalidate();
	}
	
	public void CloseOptionsMenu()
	{
		OptionsItems = null;
		invalidate();
	}
	
	/**
	 * Reloads avatars from users/<name>.png and selects the starred user; with no star indexOf
	 * gives -1, so the selection falls back to 0. It also closes the panel and returns to the
	 * welcome screen.
	 */
	public void LoadWelcomeUser()
	{
		UserBackgroundArray.clear();
		for (String name : UserNameArray)
		{
			UserBackgroundArray.add(BitmapFactory.decodeFile(new File(UsersDirectory, name + ".png").getPath()));
		}
		UserSelected = Math.max(0, UserStarArray.indexOf(1));
		OptionsItems = null;
		WelcomeScreen = true;
		invalidate();
	}
	
	/**
	 * Selects the tile of a package already in the row.
	 */
	public void AddApplication(String packageName)
	{
		MainMenuCounter = MainSelectedPackageArray.indexOf(packageName);
		invalidate();
	}
	
	/**
	 * Moves the selected tile to slot 2, straight after the store and add tiles, and keeps it
	 * selected. For example [store, add, maps, mail] with the counter at 3 becomes [store, add,
	 * mail, maps] with the counter at 2.
	 */
	public void ReorderRecentApplication()
	{
		MainSelectedPackageArray.add(2, MainSelectedPackageArray.remove(MainMenuCounter));
		MainMenuCounter = 2;
		ArrayListMethods.SaveString(getContext(), "MainSelectedPackageArray", MainSelectedPackageArray);
		invalidate();
	}
	
	/**
	 * Each launchable package that was absent from the store snapshot and is not yet in the row
	 * goes in at slot 2 and is selected; with several new ones, the last one found ends up first.
	 * The row is saved after each insert.
	 */
	public void ReturnFromStore()
	{
		for (String packageName : PackageNames())
		{
			if (!StorePackages.contains(packageName) && !MainSelectedPackageArray.contains(packageName))
			{
				MainSelectedPackageArray.add(2, packageName);
				ArrayListMethods.SaveString(getContext(), "MainSelectedPackageArray", MainSelectedPackageArray);
				AddApplication(packageName);
			}
		}
	}
	
	/**
	 * Dropping the cache entry makes the next onDraw read the new icon file.
	 */
	public void SaveToInternalStorage(Bitmap bitmap, String name)
	{
		WriteBitmap(bitmap, new File(AppsDirectory, name + ".png"));
		TileCache.remove(name);
		invalidate();
	}
	
	/**
	 * Also swaps the in-memory avatar when that user already has a slot in UserBackgroundArray.
	 */
	public void SaveUserToInternalStorage(Bitmap bitmap, String name)
	{
		WriteBitmap(bitmap, new File(UsersDirectory, name + ".png"));
		int index = UserNameArray.indexOf(name);
		if (index >= 0 && index < UserBackgroundArray.size())
		{
			UserBackgroundArray.set(index, bitmap);
		}
		invalidate();
	}
	
	public void onPause()
	{
		VolumeBackground.setVisible(false);
	}
	
	public void onResume()
	{
		invalidate();
	}
	
	/**
	 * Frees the cached labels and icons; onDraw refills them on demand.
	 */
	public void onDestroy()
	{
		TileCache.clear();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		CameraWidthSaved = w;
	}
	
	private File ErrorLog()
	{
		return new File(getContext().getFilesDir(), "Error.log");
	}
	
	/**
	 * Opens the gallery; the request code tells which picture is wanted.
	 */
	private void PickImage(int requestCode)
	{
		Start(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestCode);
	}
	
	/**
	 * Every request goes out through MainActivity, so results arrive there under the given request
	 * code.
	 */
	private void Start(Intent intent, int requestCode)
	{
		MainActivity.getInstance().startActivityForResult(intent, requestCode);
	}
	
	private ArrayList<String> PackageNames()
	{
		ArrayList<String> names = new ArrayList<String>();
		for (ApplicationDetails app : ShortcutActivity.LoadApplications(getContext()))
		{
			names.add(app.packageName);
		}
		return names;
	}
	
	/**
	 * Writes the bitmap as PNG; an I/O failure is only printed.
	 */
	private void WriteBitmap(Bitmap bitmap, File file)
	{
		try
		{
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.save();
		// Maps camera space onto the view: a 1920x1080 view gives a scale of 1.5 on both axes.
		canvas.scale(getWidth() / (float) CAMERA_WIDTH, getHeight() / (float) CAMERA_HEIGHT);
		if (WelcomeScreen)
		{
			// Keeps up to four slots left of the selected one: selecting slot 6 starts at slot 2,
			// putting the selection at x = 80 + 4 * 240 = 1040.
			int first = Math.max(0, UserSelected - 4);
			// Runs to size() inclusive so the New user slot comes last.
			for (int i = first; i <= UserNameArray.size(); i++)
			{
				float x = 80 + (i - first) * 240;
				if (i == UserNameArray.size())
				{
					DrawTile(canvas, x, null, null, Color.rgb(96, 96, 96), getContext().getString(R.string.new_user), i == UserSelected);
					continue;
				}
				DrawTile(canvas, x, UserBackgroundArray.get(i), null, Color.rgb(63, 81, 181), UserNameArray.get(i), i == UserSelected);
				DrawText(canvas, UserNameIDArray.get(i), x, 530, Color.LTGRAY);
				if (UserStarArray.get(i) == 1)
				{
					paint.setColor(Color.rgb(255, 193, 7));
					// Marks the starred user at the tile's top right corner.
					canvas.drawCircle(x + 185, 235, 18, paint);
				}
			}
		}
		else
		{
			int first = Math.max(0, MainMenuCounter - 4);
			PackageManager pm = getContext().getPackageManager();
			for (int i = first; i < MainSelectedPackageArray.size(); i++)
			{
				String entry = MainSelectedPackageArray.get(i);
				ApplicationDetails app = TileCache.get(entry);
				// First sight of an entry: its label and icon are looked up once and cached.
				if (app == null)
				{
					app = new ApplicationDetails();
					// Slots 0 and 1 keep these labels; app slots have theirs replaced below.
					app.label = getContext().getString(i == 0 ? R.string.store : R.string.add_application);
					Bitmap icon = BitmapFactory.decodeFile(new File(AppsDirectory, entry + ".png").getPath());
					app.icon = (icon == null) ? null : new BitmapDrawable(getResources(), icon);
					try
					{
						// Only app slots are looked up in the PackageManager; a custom icon file
						// takes priority over the app's own icon.
						if (i > 1)
						{
							ApplicationInfo info = pm.getApplicationInfo(entry, 0);
							app.label = pm.getApplicationLabel(info);
							if (app.icon == null)
							{
								app.icon = pm.getApplicationIcon(info);
							}
						}
					}
					catch (PackageManager.NameNotFoundException e)
					{
						// A package that is not installed shows its package name, with its custom
						// icon or none.
						app.label = entry;
					}
					TileCache.put(entry, app);
				}
				// Slots 0 and 1 get their own colours and every app slot gets the third.
				DrawTile(canvas, 80 + (i - first) * 240, null, app.icon, TILE_COLOURS[Math.min(i, 2)], app.label.toString(), i == MainMenuCounter);
			}
		}
		if (OptionsItems != null)
		{
			paint.setColor(Color.argb(230, 33, 33, 33));
			// The panel grows 60 units per item: 3 items give a box from y 120 to 320.
			canvas.drawRect(880, 120, 1240, 140 + 60 * OptionsItems.size(), paint);
			for (int i = 0; i < OptionsItems.size(); i++)
			{
				if (i == OptionsCursor)
				{
					paint.setColor(Color.rgb(25, 118, 210));
					canvas.drawRect(890, 130 + 60 * i, 1230, 180 + 60 * i, paint);
				}
				DrawText(canvas, OptionsItems.get(i), 905, 165 + 60 * i, Color.WHITE);
			}
		}
		if (VolumeBackground.visible)
		{
			AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
			// Fraction of the maximum music volume, so the green bar is 420 * level wide: 210 at
			// half volume.
			float level = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			paint.setColor(Color.argb(230, 33, 33, 33));
			canvas.drawRect(340, 40, 940, 90, paint);
			paint.setColor(Color.rgb(67, 160, 71));
			canvas.drawRect(500, 55, 500 + 420 * level, 75, paint);
			DrawText(canvas, getContext().getString(R.string.volume), 355, 75, Color.WHITE);
		}
		canvas.restore();
	}
	
	// A tile of the home row or a slot of the welcome screen: a solid shape with the picture or the
	// icon on it and its word under it; the selected one is framed.
	private void DrawTile(Canvas canvas, float x, Bitmap bitmap, Drawable icon, int colour, String word, boolean selected)
	{
		// A 200-unit square at y 220, its word drawn below at y 490.
		RectF rect = new RectF(x, 220, x + 200, 420);
		paint.setColor(colour);
		canvas.drawRect(rect, paint);
		if (bitmap != null)
		{
			canvas.drawBitmap(bitmap, null, rect, paint);
		}
		else if (icon != null)
		{
			icon.setBounds((int) x + 40, 260, (int) x + 160, 380);
			icon.draw(canvas);
		}
		if (selected)
		{
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(8);
			paint.setColor(Color.WHITE);
			canvas.drawRect(rect, paint);
			paint.setStyle(Paint.Style.FILL);
		}
		DrawText(canvas, word, x, 490, selected ? Color.WHITE : Color.LTGRAY);
	}
	
	private void DrawText(Canvas canvas, String text, float x, float y, int colour)
	{
		paint.setColor(Color.argb(160, 0, 0, 0));
		// A translucent box sized to the measured text, 6 units wider on each side, keeps the
		// words readable on any background.
		canvas.drawRect(x - 6, y - 32, x + paint.measureText(text) + 6, y + 10, paint);
		paint.setColor(colour);
		canvas.drawText(text, x, y, paint);
	}
}
