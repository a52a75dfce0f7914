/*
 * Loads the Lato regular, medium and bold typefaces from the app's fonts asset folder on the first
 * call. The same Typeface objects are then handed to every later caller through a single static
 * instance.
 */
package com.ralvaza.kamapp.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.Locale;

public class FontsHolder {

    private static FontsHolder instance;
    private Typeface typefaceRegular , typefaceMedium, typefaceBold;


    /**
     * The context is used only on the first call to reach the assets, and contexts passed on later
     * calls are ignored.
     */
    public static FontsHolder getInstance(Context context){
        if(instance == null){
            instance = new FontsHolder();
            instance.init(context);
        }

        return instance;
    }

    private void init(Context context){
        AssetManager assets = context.getAssets();
        // The format call builds the asset path, for example "fonts/Lato-Regular.ttf". Locale.US
        // keeps the path independent of the device locale.
        typefaceRegular = Typeface.createFromAsset(assets, String.format(Locale.US, "fonts/%s", "Lato-Regular.ttf"));
        typefaceBold = Typeface.createFromAsset(assets, String.format(Locale.US, "fonts/%s", "Lato-Bold.ttf"));
        typefaceMedium = Typeface.createFromAsset(assets, String.format(Locale.US, "fonts/%s", "Lato-Medium.ttf"));
    }

    public Typeface getTypefaceRegular() {
        return typefaceRegular;
    }

    public Typeface getTypefaceBold() {
        return typefaceBold;
    }

    public Typeface getTypefaceMedium() {
        return typefaceMedium;
    }
}
