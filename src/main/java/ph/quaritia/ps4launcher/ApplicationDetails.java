/*
 * Holds one application's label, package name and icon for lists and tiles.
 */
package ph.quaritia.ps4launcher;

import android.graphics.drawable.Drawable;

public class ApplicationDetails
{
	CharSequence label;
	String packageName;
	Drawable icon;
}
