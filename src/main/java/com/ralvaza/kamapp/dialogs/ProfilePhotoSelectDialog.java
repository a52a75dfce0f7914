/*
 * Inflates a sheet of option rows, each wired to one listener callback followed by dismiss. The
 * remove row shows only when the HAS_PHOTO argument is true; a sheet made with the empty
 * constructor has no arguments and hides it. The listener is a plain field outside the arguments,
 * so a sheet recreated by the system has none until setListener is called again, and its rows then
 * only close it.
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

/**
 * Bottom sheet with gallery, take photo and, when the profile has a photo, remove photo. Each
 * choice reports to the listener given to setListener and then dismisses (as MediaSelectDialog).
 */
public class ProfilePhotoSelectDialog extends BottomSheetDialogFragment {

    private static final String HAS_PHOTO = "HAS_PHOTO";

    private OnProfilePhotoOptionSelected listener;

    public interface OnProfilePhotoOptionSelected {
        void onGallery();

        void onTakePhoto();

        void onRemovePhoto();
    }

    /**
     * Used by the fragment framework to recreate the sheet; it sets no arguments.
     */
    public ProfilePhotoSelectDialog() {
    }

    /**
     * The flag is kept in the arguments so a restored sheet shows the same rows.
     */
    public ProfilePhotoSelectDialog(boolean hasPhoto) {
        Bundle args = new Bundle();
        args.putBoolean(HAS_PHOTO, hasPhoto);
        setArguments(args);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_profile_photo_select, container, false);

        v.findViewById(R.id.rlPhotoFromGallery).setOnClickListener(vt -> {
            if (listener != null)
                listener.onGallery();
            dismiss();
        });
        v.findViewById(R.id.rlTakePhoto).setOnClickListener(vt -> {
            if (listener != null)
                listener.onTakePhoto();
            dismiss();
        });

        View rlRemovePhoto = v.findViewById(R.id.rlRemovePhoto);
        // Missing arguments and a missing key both read as false.
        boolean hasPhoto = getArguments() != null && getArguments().getBoolean(HAS_PHOTO);
        rlRemovePhoto.setVisibility(hasPhoto ? View.VISIBLE : View.GONE);
        rlRemovePhoto.setOnClickListener(vt -> {
            if (listener != null)
                listener.onRemovePhoto();
            dismiss();
        });

        return v;
    }

    /**
     * commitAllowingStateLoss lets the sheet be added even after the host has saved its state; if
     * the transaction still throws IllegalStateException, it is caught and the sheet does not
     * appear.
     */
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {

        }
    }

    public void setListener(OnProfilePhotoOptionSelected listener) {
        this.listener = listener;
    }
}
