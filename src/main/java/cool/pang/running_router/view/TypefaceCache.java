/*
 * Loads fonts from the app's assets by path and keeps each loaded Typeface in a static map, so
 * later calls with the same path reuse it.
 */
package cool.pang.running_router.view;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Provides a cache of Typefaces loaded from assets.
 */

public class TypefaceCache {
    private static HashMap<String, Typeface> cache = new HashMap<>();

    public static Typeface loadTypeface(String assetPath, Context context) {
        Typeface tf = cache.get(assetPath);
        if (tf == null) {

            try {
                tf = Typeface.createFromAsset(context.getAssets(), assetPath);
            } catch (Exception e) {
                // A failed load returns null and is not stored, so the next call with that path
                // tries the asset again.
                return null;
            }

            cache.put(assetPath, tf);
        }
        return tf;
    }

}
