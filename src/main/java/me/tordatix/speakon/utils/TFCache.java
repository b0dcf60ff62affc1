/*
 * Loads two icon fonts from the app's assets once into a static map and applies them to views.
 * getTypeface looks fonts up by asset path in that map, building it on first use; apply sets the
 * chosen font on a single TextView or, for a ViewGroup, walks its tree with setViewGroupTypeface
 * and sets it on every TextView found. Views that are neither a TextView nor a ViewGroup are left
 * unchanged.
 */
package me.tordatix.speakon.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

public class TFCache {


    public static final String TF_ICOMOON = "font/icomoon.ttf";
    public static final String TF_ICOMOON2 = "font/icomoon2.ttf";

    public static final String TYPEFACE_DEFAULT = "font/icomoon.ttf";

    /**
     * Keyed by asset path; null until the first getLazyFontMap call, then reused while the class
     * stays loaded.
     */
    private static HashMap<String, Typeface> fontMap;

    /**
     * Only the first call reads the assets; later calls ignore the context and return the same
     * map.
     */
    public static HashMap<String, Typeface> getLazyFontMap(Context context) {
        // singleton-ish pattern to lazy load a map of our fonts.
        if (fontMap == null) {
            fontMap = new HashMap<>();
            AssetManager assets = context.getAssets();
            Typeface tf;
            tf = Typeface.createFromAsset(assets, TF_ICOMOON);
            fontMap.put(TF_ICOMOON, tf);
            tf = Typeface.createFromAsset(assets, TF_ICOMOON2);
            fontMap.put(TF_ICOMOON2, tf);

            }
        return fontMap;
    }

    public static Typeface getTypeface(Context context, String name) {
        // Returns null for any name other than the two loaded asset paths, for example
        // "font/other.ttf".
        return getLazyFontMap(context).get(name);
    }


    /**
     * Depth-first: nested groups are recursed into, so TextViews at any depth get the font; a null
     * container or font makes the call do nothing.
     */
    public static final void setViewGroupTypeface(ViewGroup mContainer, Typeface mFont) {
        if (mContainer == null || mFont == null) return;

        final int mCount = mContainer.getChildCount();

        // Loop through all of the children.
        for (int i = 0; i < mCount; ++i) {
            final View mChild = mContainer.getChildAt(i);
            if (mChild instanceof TextView) {
                // Set the font if it is a TextView.
                ((TextView) mChild).setTypeface(mFont);
            } else if (mChild instanceof ViewGroup) {
                // Recursively attempt another ViewGroup.
                setViewGroupTypeface((ViewGroup) mChild, mFont);
            }
        }
    }
    /**
     * Uses TYPEFACE_DEFAULT, which is the same asset path as TF_ICOMOON.
     */
    public static void apply(Context context, View view) {
        if (view != null && view instanceof TextView) {
            ((TextView) view).setTypeface(getTypeface(context, TYPEFACE_DEFAULT));
        }else if(view != null && view instanceof ViewGroup) {
            setViewGroupTypeface((ViewGroup) view, getTypeface(context, TYPEFACE_DEFAULT));
        }
    }
    /**
     * With an unknown typeface name the lookup gives null, so a ViewGroup is left unchanged while
     * a TextView is passed null.
     */
    public static void apply(Context context, View view, String typeface) {
        if (view != null && view instanceof TextView) {
            ((TextView) view).setTypeface(getTypeface(context, typeface));
        }if(view != null && view instanceof ViewGroup) {
            setViewGroupTypeface((ViewGroup) view, getTypeface(context, typeface));

        }
    }
}
