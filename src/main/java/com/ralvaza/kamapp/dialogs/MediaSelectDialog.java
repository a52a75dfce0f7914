/*
 * A bottom sheet offers gallery, video and photo options and forwards the tapped one to a listener
 * before closing. The listener is set only through setListener after newInstance, so taps only
 * dismiss the sheet until one is set. show adds the sheet with a commit that tolerates saved state
 * and drops any IllegalStateException.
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
import com.ralvaza.kamapp.R;

public class MediaSelectDialog extends BottomSheetDialogFragment
{
	public static final String TAG = "MediaSelectDialog";

	private OnMediaSelectOptionSelected listener;

	public interface OnMediaSelectOptionSelected
	{
		void onGallery();

		void onRecordVideo();

		void onTakePhoto();
	}

	public static MediaSelectDialog newInstance()
	{
		return new MediaSelectDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.dialog_choose_media, container, false);

		v.findViewById(R.id.rlMediaFromGallery).setOnClickListener(vt ->
		{
			if (listener != null)
				listener.onGallery();

			dismiss();
		});

		v.findViewById(R.id.rlCameraVideo).setOnClickListener(vt ->
		{
			if (listener != null)
				listener.onRecordVideo();

			dismiss();
		});
		v.findViewById(R.id.rlCameraPhoto).setOnClickListener(vt ->
		{
			if (listener != null)
				listener.onTakePhoto();

			dismiss();
		});


		return v;
	}


	/**
	 * Overrides the inherited show. If committing throws IllegalStateException, the sheet is
	 * simply not shown.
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

	/**
	 * The listener is not kept in saved state, so a recreated sheet has none until this is called
	 * again.
	 */
	public void setListener(OnMediaSelectOptionSelected listener)
	{
		this.listener = listener;
	}
}
