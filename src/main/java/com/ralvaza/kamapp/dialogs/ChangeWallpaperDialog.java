/*
 * A bottom sheet offers four wallpaper choices, reports the tapped one to a listener and then
 * closes. Its static helpers read and write the chosen kind and its data in the app's preferences
 * and build the wallpaper file path. The listener comes from the constructor or setListener. The
 * no-argument constructor leaves it null, so taps only dismiss the sheet until setListener is
 * called.
 */
package com.ralvaza.kamapp.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.utils.Utils;

public class ChangeWallpaperDialog extends BottomSheetDialogFragment
{
	public static final int WALLPAPER_GALLERY_REQUEST_CODE = 250;
	public static final int WALLPAPER_SOLID_REQUEST_CODE = 251;

	/**
	 * Wallpaper kinds stored by setWallpaperType. getWallpaperType stores and returns
	 * WALLPAPER_DEFAULT when no kind has been saved yet.
	 */
	public static final int WALLPAPER_GALLERY = 1;
	public static final int WALLPAPER_SOLID = 2;
	public static final int WALLPAPER_NONE = 3;
	public static final int WALLPAPER_DEFAULT = 4;

	public static final String WALLPAPER_FILE_NAME = "currentWallpaper";

	public static final String TAG = "ChangeWallpaperDialog";

	private OnChangeWallpaperListener listener;

	public interface OnChangeWallpaperListener
	{
		void onGallery();

		void onSolidColor();

		void onNoWallpaper();

		void onDefault();
	}

	public static ChangeWallpaperDialog startDialog(OnChangeWallpaperListener listener)
	{
		return new ChangeWallpaperDialog(listener);
	}

	/**
	 * Fragments are recreated through a no-argument constructor, and an instance built that way
	 * has no listener.
	 */
	public ChangeWallpaperDialog()
	{
	}

	public ChangeWallpaperDialog(OnChangeWallpaperListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/** A sheet restored after a rotation gets its listener back from the screen that shows it. */
	public void setListener(OnChangeWallpaperListener listener)
	{
		this.listener = listener;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.dialog_change_wallpaper, container, false);

		// Each row calls its listener method first, if a listener is set, and then asks the sheet
		// to close.
		v.findViewById(R.id.rlWallpaperFromGallery).setOnClickListener(vt ->
		{
			if (listener != null)
				listener.onGallery();

			dismiss();
		});

		v.findViewById(R.id.rlWallpaperSolid).setOnClickListener(vt ->
		{
			if (listener != null)
				listener.onSolidColor();

			dismiss();
		});
		v.findViewById(R.id.rlWallpaperNone).setOnClickListener(vt ->
		{
			if (listener != null)
				listener.onNoWallpaper();

			dismiss();
		});
		v.findViewById(R.id.rlWallpaperDefault).setOnClickListener(vt ->
		{
			if (listener != null)
				listener.onDefault();

			dismiss();
		});


		return v;
	}


	/**
	 * Replaces the inherited show with a commit that tolerates already-saved state, so it can be
	 * called after onSaveInstanceState. If the transaction still throws IllegalStateException, the
	 * sheet is silently not shown.
	 */
	public void show(FragmentManager manager, String tag)
	{

		try
		{
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(this, tag);
			transaction.commitAllowingStateLoss();
		}
		catch(IllegalStateException e)
		{

		}
	}

	public static int getWallpaperType()
	{
		// On the first read the default kind is written, so this and later reads find a stored
		// value.
		if (!KamappApplication.getEnterpriseSharedPreferences().hasPreferences("wallpaperType"))
			setWallpaperType(WALLPAPER_DEFAULT);
		return KamappApplication.getEnterpriseSharedPreferences().getCustomInt("wallpaperType");
	}

	public static void setWallpaperType(int type)
	{
		KamappApplication.getEnterpriseSharedPreferences().setCustomInt("wallpaperType", type);
	}

	public static String getWallpaperData()
	{
		// On the first read an empty string is stored, so callers get empty text rather than a
		// missing entry.
		if (!KamappApplication.getEnterpriseSharedPreferences().hasPreferences("wallpaperData"))
			setWallpaperData("");
		return KamappApplication.getEnterpriseSharedPreferences().getCustomString("wallpaperData");
	}

	public static void setWallpaperData(String data)
	{
		KamappApplication.getEnterpriseSharedPreferences().setCustomString("wallpaperData", data);
	}

	public static String getWallpaperPath()
	{
		// The file lives in the temp folder under the fixed name WALLPAPER_FILE_NAME, so each new
		// wallpaper overwrites the previous one.
		return Utils.getTempFolderPath() + "/" + WALLPAPER_FILE_NAME;
	}
}
