/*
 * Lets the user pick one launchable app from a list and hands the choice back to the caller
 * through shared preferences rather than through the result intent. LoadApplications builds that
 * list and is also used by AndEngineView to snapshot installed packages; the tap handler stores
 * the package and finishes with RESULT_OK.
 */
package ph.quaritia.ps4launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ShortcutActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shortcut);
		
		// Final so the adapter and the click listener can read it.
		final ArrayList<ApplicationDetails> appList = LoadApplications(this);
		
		ListView list = (ListView) findViewById(R.id.apps_list);
		list.setAdapter(new ArrayAdapter<ApplicationDetails>(this, R.layout.list_item, appList)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Recycled rows are reused; a row is inflated only when none is handed in.
				if (convertView == null)
				{
					convertView = getLayoutInflater().inflate(R.layout.list_item, parent, false);
				}
				((ImageView) convertView.findViewById(R.id.item_app_icon)).setImageDrawable(appList.get(position).icon);
				((TextView) convertView.findViewById(R.id.item_app_label)).setText(appList.get(position).label);
				return convertView;
			}
		});
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// MainActivity reads the chosen package from here when the result comes back.
				getSharedPreferences("USERDATA_GOLD", MODE_PRIVATE).edit().putString("selected_application", appList.get(position).packageName).commit();
				// No data intent is set; the caller reads the choice from preferences.
				setResult(RESULT_OK);
				finish();
			}
		});
	}
	
	/**
	 * The launchable applications, this launcher left out.
	 */
	public static ArrayList<ApplicationDetails> LoadApplications(Context context)
	{
		PackageManager pm = context.getPackageManager();
		ArrayList<ApplicationDetails> appList = new ArrayList<ApplicationDetails>();
		
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		// One entry per launcher activity, so a package with two launcher activities is listed
		// twice.
		for (ResolveInfo ri : pm.queryIntentActivities(mainIntent, 0))
		{
			// Leaves out this launcher's own package so it never offers itself.
			if (ri.activityInfo.packageName.equals(context.getPackageName()))
			{
				continue;
			}
			ApplicationDetails app = new ApplicationDetails();
			app.label = ri.loadLabel(pm);
			app.packageName = ri.activityInfo.packageName;
			app.icon = ri.activityInfo.loadIcon(pm);
			appList.add(app);
		}
		return appList;
	}
}
