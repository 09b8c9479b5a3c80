/*
 * Loads the two Frutiger font files from the app's assets, and each call creates a new Typeface
 * from the file.
 */
package pellatec.kaskoandroid.utils;

import android.content.Context;
import android.graphics.Typeface;

public class C {
	public static final class TYPEFACE {
		public static final Typeface FrutigerRoman(Context ctx) {
			return Typeface.createFromAsset(ctx.getAssets(), "fonts/Frutiger-Roman.ttf");
		}
		
		public static final Typeface FrutigerBlack(Context ctx) {
			return Typeface.createFromAsset(ctx.getAssets(), "fonts/Frutiger-Bold.ttf");
		}
	}
	
}
