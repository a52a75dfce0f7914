/*
 * Shows the signed-in user's profile settings (avatar, name, about text and phone number), read
 * from UserSingleton when the view is built. Taps on the name icon, the about text and the avatar
 * button open other screens or a photo option dialog. Their results come back through
 * onActivityResult, keyed by request code, where returned text or a picked image is put into the
 * views. The avatar can also be removed through a server call that, on success, clears the image
 * in UserSingleton and resets the view to the placeholder. onResume re-reads the description from
 * the singleton so a changed value shows on return.
 */
package com.ralvaza.kamapp.settings.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.base.BaseFragment;
import com.ralvaza.kamapp.dialogs.ProfilePhotoSelectDialog;
import com.ralvaza.kamapp.gallery.GalleryActivity;
import com.ralvaza.kamapp.gallery.models.GalleryFile;
import com.ralvaza.kamapp.models.BaseModel;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.settings.EnterTextActivity;
import com.ralvaza.kamapp.settings.SetAboutActivity;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.utils.Toaster;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsImage;

import java.io.File;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsProfileFragment extends BaseFragment implements View.OnClickListener {
    private ImageView ivAvatar;
    private ImageView ivEditName;
    private TextView tvUsername;
    /**
     * Snapshot of the singleton's user taken in onCreateView. Its avatar decides the dialog's
     * argument and its description is what the about screen opens with, while the name,
     * description and phone views read the singleton directly.
     */
    private UserModel userModel;
    private TextView tvDescription;
    private FloatingActionButton fabChangeAvatar;
    private ProgressBar pbAvatar;
    private TextView tvPhoneNumber;

    public static SettingsProfileFragment newInstance() {
        return new SettingsProfileFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_profile, container, false);

        userModel = UserSingleton.getInstance().getUser();

        ivAvatar = view.findViewById(R.id.avatar);
        ViewCompat.setTransitionName(ivAvatar, "settingsProfileImage");
        pbAvatar = view.findViewById(R.id.avatarProgressBar);
        // Loads the avatar from the server URL built from the stored picture name; no local file
        // is passed, so setAvatarImage takes its URL branch.
        setAvatarImage(Utils.getMyAvatarUrl(Utils.getMyPictureNameOnServer()), null);

        tvUsername = view.findViewById(R.id.tvUsername);
        tvUsername.setText(UserSingleton.getInstance().getUser().name);
        ivEditName = view.findViewById(R.id.ivEditName);
        ivEditName.setOnClickListener(this);

        tvDescription = view.findViewById(R.id.tvDescription);
        tvDescription.setText(UserSingleton.getInstance().getUser().description);
        tvDescription.setOnClickListener(this);

        tvPhoneNumber = view.findViewById(R.id.tvPhoneNumber);
        tvPhoneNumber.setText(UserSingleton.getInstance().getUser().phoneNumber);

        fabChangeAvatar = view.findViewById(R.id.fabChangeAvatar);
        fabChangeAvatar.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The field is set only in onCreateView, so the null check skips the refresh if the view
        // was never built.
        if (tvDescription != null)
            tvDescription.setText(UserSingleton.getInstance().getUser().description);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivEditName:
                // The current name is passed as the starting text; onActivityResult shows a
                // returned name under request code 10.
                EnterTextActivity.start(getActivity(), getString(R.string.enter_username), UserSingleton.getInstance().getUser().name, 0, true, 10);
                break;
            case R.id.tvDescription:
                SetAboutActivity.start(getActivity(), userModel.description);
                break;
            case R.id.fabChangeAvatar:
                onChangeAvatar();
                break;
        }
    }

    private void onChangeAvatar() {
        // The dialog is told whether the user currently has an avatar; each option's callback
        // below runs from the dialog's listener.
        ProfilePhotoSelectDialog profilePhotoSelectDialog = new ProfilePhotoSelectDialog(userModel.avatar != null);
        profilePhotoSelectDialog.setListener(new ProfilePhotoSelectDialog.OnProfilePhotoOptionSelected() {
            @Override
            public void onGallery() {
                // Request code 1 here and 2 for the camera select the matching branches in
                // onActivityResult.
                GalleryActivity.startSingleImageGalleryActivity(getActivity(), false, 1);
            }

            @Override
            public void onTakePhoto() {
                GalleryActivity.startPhotoRecord(getActivity(), false, 2);
            }

            @Override
            public void onRemovePhoto() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.remove_profile_photo_confirmation));
                // Removal only starts after the user confirms in this alert; cancel just dismisses
                // it.
                builder.setPositiveButton(getString(R.string.remove), (dialog, which) -> {
                    removeAvatar();
                });
                builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                    dialog.dismiss();
                });
                builder.show();
            }
        });
        profilePhotoSelectDialog.show(getChildFragmentManager(), "MediaSelectDialog");
    }

    /**
     * Asks the server to delete the avatar using the app's request headers. Only a successful HTTP
     * response changes state: it shows a toast, clears the image in UserSingleton and resets the
     * view. A non-success response does nothing, and a network failure shows the no-connection
     * toast.
     */
    private void removeAvatar() {
        RetrofitClient.users().deleteUserAvatar(NetworkUtils.getHeaders(KamappApplication.getAppContext()))
                .enqueue(new Callback<BaseModel>() {
                    @Override
                    public void onResponse(Call<BaseModel> call, Response<BaseModel> response) {
                        if (response.isSuccessful()) {
                            // Toast Message
                            Toaster.with(KamappApplication.getAppContext()).text(R.string.profile_photo_removed).gravity(Gravity.CENTER).popup();
                            UserSingleton.getInstance().updateUserImage(null, null);
                            // The callback can arrive after the fragment is detached, so the view
                            // is touched only while the fragment is still added.
                            if (isAdded())
                                ivAvatar.setImageResource(R.drawable.ic_avatar_contact);
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseModel> call, Throwable t) {
                        Toaster.with(KamappApplication.getAppContext()).text(R.string.no_internet_connection).gravity(Gravity.CENTER).popup();
                    }
                });
    }

    /**
     * Shows a local file when one is given and exists, otherwise loads the URL; an empty URL with
     * no usable file goes straight to the placeholder with the progress bar hidden. For example,
     * setAvatarImage(null, file) with a missing file ends in the placeholder.
     */
    private void setAvatarImage(String avatar, File file) {
        // Skips all work when the fragment has no activity or it is finishing, since the image
        // loads need a live activity.
        if (getActivity() == null || getActivity().isFinishing())
            return;
        // Clears the previous picture first so the old avatar is not shown while the new one
        // loads.
        ivAvatar.setImageBitmap(null);
        if (file != null && file.exists()) {
            UtilsImage.setFileImage(file, ivAvatar, new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    ivAvatar.setImageResource(R.drawable.ic_avatar_contact);
                    pbAvatar.setVisibility(View.GONE);
                    // Returning false lets Glide go on with its default handling of the target
                    // after the placeholder is set and the progress bar hidden.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    pbAvatar.setVisibility(View.GONE);
                    return false;
                }
            });

        } else {
            if (TextUtils.isEmpty(avatar)) {
                pbAvatar.setVisibility(View.GONE);
                ivAvatar.setImageResource(R.drawable.ic_avatar_contact);
                return;
            }

            // The URL branch also hands the progress bar and a placeholder drawable to UtilsImage;
            // the listener hides the bar on either outcome.
            UtilsImage.setImage(avatar, ivAvatar, true, pbAvatar, new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    ivAvatar.setImageResource(R.drawable.ic_avatar_contact);
                    pbAvatar.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    pbAvatar.setVisibility(View.GONE);
                    return false;
                }
            }, R.drawable.ic_avatar_contact);
        }
    }


    /**
     * Dispatches on request code: 10 and 11 put the returned STRING_INPUT text into the name or
     * about view, while 1 and 2 show a single chosen gallery or camera file as the avatar. Results
     * that are not RESULT_OK, lack the expected extra, or carry other request codes change
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null && data.hasExtra("STRING_INPUT")) {
                String userName = data.getStringExtra("STRING_INPUT");
                // Only the view is updated here; this method writes nothing to UserSingleton.
                tvUsername.setText(userName);
            }
        } else if (requestCode == 11) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null && data.hasExtra("STRING_INPUT")) {
                String aboutText = data.getStringExtra("STRING_INPUT");
                tvDescription.setText(aboutText);
            }
        } else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("selectedMedia")) {
                ArrayList<GalleryFile> selectedMedias = data.getParcelableArrayListExtra("selectedMedia");
                // Exactly one file is required; a result with two items or none returns without
                // changing the avatar.
                if (selectedMedias == null || selectedMedias.size() != 1)
                    return;
                String path = selectedMedias.get(0).path;
                // The picked file is shown through the file branch of setAvatarImage; nothing else
                // is done with it in this method.
                setAvatarImage(null, new File(path));
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("PATHS_TO_UPLOAD")) {
                // The camera result arrives under a different extra key than the gallery result,
                // but the same single-file rule applies.
                ArrayList<GalleryFile> selectedMedias = data.getParcelableArrayListExtra("PATHS_TO_UPLOAD");
                if (selectedMedias != null && selectedMedias.size() == 1) {
                    String path = selectedMedias.get(0).path;
                    setAvatarImage(null, new File(path));
                }
            }
        }
    }
}
