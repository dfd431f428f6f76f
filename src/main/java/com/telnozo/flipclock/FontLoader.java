/*
 * Sets the typeface of the given paint to a font loaded from the app's assets, creating it anew on
 * each call.
 */
package com.telnozo.flipclock;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

public final class FontLoader
{
	public static void applyFont(Context context, Paint paint)
	{
		paint.setTypeface(Typeface.createFromAsset(context.getAssets(), "font/Storopia.ttf"));
	}
}
