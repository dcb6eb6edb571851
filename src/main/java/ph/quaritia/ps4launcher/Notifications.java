/*
 * Shows a message as a short toast in the given context.
 */
package ph.quaritia.ps4launcher;

import android.content.Context;
import android.widget.Toast;

public class Notifications
{
	public static void alert(String message, Context context)
	{
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
