/*
 * Keeps the launcher's lists across restarts: the typed Save and Load methods forward to one
 * generic pair that goes through org.json.
 */
package ph.quaritia.ps4launcher;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

public class ArrayListMethods
{
	// Every list is kept as a JSON array text under its key in the USERDATA_GOLD preferences.
	public static void SaveString(Context context, String key, ArrayList<String> list)
	{
		Save(context, key, list);
	}
	
	public static void SaveInteger(Context context, String key, ArrayList<Integer> list)
	{
		Save(context, key, list);
	}
	
	public static ArrayList<String> LoadString(Context context, String key)
	{
		return Load(context, key);
	}
	
	public static ArrayList<Integer> LoadInteger(Context context, String key)
	{
		return Load(context, key);
	}
	
	private static void Save(Context context, String key, ArrayList<?> list)
	{
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a Load right after sees the new list.
		context.getSharedPreferences("USERDATA_GOLD", Context.MODE_PRIVATE).edit().putString(key, new JSONArray(list).toString()).apply();
	}
	
	// Empty when nothing is saved under the key.
	@SuppressWarnings("unchecked")
	private static <T> ArrayList<T> Load(Context context, String key)
	{
		ArrayList<T> list = new ArrayList<T>();
		try
		{
			// A key with nothing saved reads as "[]", giving an empty list.
			JSONArray array = new JSONArray(context.getSharedPreferences("USERDATA_GOLD", Context.MODE_PRIVATE).getString(key, "[]"));
			for (int i = 0; i < array.length(); i++)
			{
				// The cast is unchecked, so elements are whatever the JSON parser yields, with no
				// conversion.
				list.add((T) array.get(i));
			}
		}
		catch (JSONException e)
		{
			// Malformed text fails in the JSONArray constructor, so an empty list is returned.
			e.printStackTrace();
		}
		return list;
	}
}
