/*
 * Looks up a drawable by resource id through the context's Resources. An unknown id throws
 * Resources.NotFoundException.
 */
package com.lorvatia.mrj.tools;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class BitmapUtils {

	public static Drawable getBitmapDrawableResource(Context context, int resId) {
		return context.getResources().getDrawable(resId);
	}
}
