/*
 * Hosts the settings rows and the profile fragment, and handles the results of the editors both of
 * them start. onClick routes each row to a screen or dialog, while the password, base URL and
 * wallpaper listeners are kept as fields. onActivityResult sends name and avatar changes to the
 * server and copies a gallery wallpaper before passing results to profileFragment; updatePassword
 * and updateName resend themselves when CustomResponse reports a new token.
 */
package com.ralvaza.kamapp.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponse;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.dialogs.ChangeBaseUrlDialog;
import com.ralvaza.kamapp.dialogs.ChangePasswordDialog;
import com.ralvaza.kamapp.dialogs.ChangeWallpaperDialog;
import com.ralvaza.kamapp.dialogs.PinDialog;
import com.ralvaza.kamapp.gallery.GalleryActivity;
import com.ralvaza.kamapp.gallery.models.GalleryFile;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.models.BaseModel;
import com.ralvaza.kamapp.models.UserDataModel;
import com.ralvaza.kamapp.models.post_models.PostChangePasswordModel;
import com.ralvaza.kamapp.registration.SignUpActivity;
import com.ralvaza.kamapp.settings.fragments.SettingsProfileFragment;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.utils.SecretGeneratorUtils;
import com.ralvaza.kamapp.utils.Toaster;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsUserApis;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Settings hub: the profile on top, then the way in to privacy, data usage, archived chats,
 * passcode, password, server URL, chat wallpaper and sign out.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created anew in each onCreate; onActivityResult and updateName forward results to it, so it
     * is set before any result arrives.
     */
    private SettingsProfileFragment profileFragment;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored wallpaper sheet is found by tag and given this activity's listener, since the
        // one it was built with belongs to the previous activity instance; this runs before
        // setContentView.
        Fragment wallpaperSheet = getSupportFragmentManager().findFragmentByTag(ChangeWallpaperDialog.TAG);
        if (wallpaperSheet instanceof ChangeWallpaperDialog)
            ((ChangeWallpaperDialog) wallpaperSheet).setListener(changeWallpaperListener);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.tToolbar);
        toolbar.setTitle(getString(R.string.settings));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        profileFragment = SettingsProfileFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.flProfile, profileFragment).commit();

        // Every row goes to onClick; a row id added here needs a matching case there, or its click
        // does nothing.
        int[] rows = {R.id.tvPrivacy, R.id.tvDataUsage, R.id.tvArchivedChats, R.id.tvPasscode, R.id.tvChangePassword,
                R.id.tvChangeBaseUrl, R.id.tvWallpaper, R.id.tvSignOut};
        for (int row : rows) {
            findViewById(row).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvPrivacy:
                PrivacySettingsActivity.start(this);
                break;
            case R.id.tvDataUsage:
                DataUsageActivity.start(this);
                break;
            case R.id.tvArchivedChats:
                ArchivedChatsActivity.startActivity(this);
                break;
            case R.id.tvPasscode:
                PinDialog.startDialog(this, PinDialog.PasscodeType.PASSCODE_SET_NEW);
                break;
            case R.id.tvChangePassword:
                ChangePasswordDialog.startDialog(this, changePasswordListener);
                break;
            case R.id.tvChangeBaseUrl:
                // The dialog opens filled with the current URL from UserSingleton.
                ChangeBaseUrlDialog.startDialog(this, changeBaseUrlListener).setEtBaseUrl(UserSingleton.getInstance().getBaseUrl());
                break;
            case R.id.tvWallpaper:
                ChangeWallpaperDialog.startDialog(changeWallpaperListener).show(getSupportFragmentManager(), ChangeWallpaperDialog.TAG);
                break;
            case R.id.tvSignOut:
                // Sign-out clears user state and cached files, opens sign-up, and finishAffinity
                // closes this task's activities so back cannot return to them.
                UserSingleton.getInstance().singOut(this, false);
                Utils.deleteAllCacheFiles();
                SignUpActivity.startActivity(this);
                finishAffinity();
                break;
        }
    }

    private final ChangePasswordDialog.OnChangePasswordListener changePasswordListener = new ChangePasswordDialog.OnChangePasswordListener() {
        @Override
        public void onCancel(Dialog dialog) {
            dialog.dismiss();
        }

        @Override
        public void onChange(Dialog dialog, String currentPassword, String newPassword, String confirmNewPassword) {
            // An empty new password or a mismatch stops here with a toast and leaves the dialog
            // open; an empty current password is allowed and sent as "".
            if (TextUtils.isEmpty(newPassword) || !newPassword.equals(confirmNewPassword)) {
                Toaster.with(getActivity()).text(R.string.passwords_do_not_match).popup();
                return;
            }
            try { // sent and stored as re-login sends it: SHA-1, or empty for no password
                updatePassword(dialog, TextUtils.isEmpty(currentPassword) ? "" : SecretGeneratorUtils.SHA1(currentPassword), SecretGeneratorUtils.SHA1(newPassword));
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    };

    private void updatePassword(Dialog dialog, String currentPassword, String newPassword) {
        RetrofitClient.profile().updatePassword(new PostChangePasswordModel(currentPassword, newPassword), NetworkUtils.getHeaders(getActivity()))
                .enqueue(new CustomResponse<BaseModel>(getActivity(), true, true) {
                    @Override
                    public void onCustomSuccess(Call<BaseModel> call, Response<BaseModel> response) {
                        super.onCustomSuccess(call, response);
                        // The stored hash is replaced only after the server accepts, so a failed
                        // change keeps the old value.
                        KamappApplication.getEnterpriseSharedPreferences().setCustomString("SHA1_PASSWORD", newPassword);
                        dialog.dismiss();
                        Toaster.with(getActivity()).text(R.string.password_changed).popup();
                    }

                    @Override
                    public void onNewToken() {
                        // On a new token the call repeats with the same hashes; the dialog stays
                        // open until success.
                        updatePassword(dialog, currentPassword, newPassword);
                    }
                });
    }

    /**
     * The new URL is stored under BASE_URL, which UserSingleton.getBaseUrl reads; RetrofitClient
     * keeps the URL it was built with until the app restarts.
     */
    private final ChangeBaseUrlDialog.OnBaseUrlListener changeBaseUrlListener = new ChangeBaseUrlDialog.OnBaseUrlListener() {
        @Override
        public void onCancel(Dialog dialog) {
            dialog.dismiss();
        }

        @Override
        public void onChange(Dialog dialog, String baseUrl) {
            // An empty entry keeps the stored URL; the dialog closes either way.
            if (!TextUtils.isEmpty(baseUrl)) {
                KamappApplication.getEnterpriseSharedPreferences().setCustomString("BASE_URL", baseUrl);
            }
            dialog.dismiss();
        }
    };

    private final ChangeWallpaperDialog.OnChangeWallpaperListener changeWallpaperListener = new ChangeWallpaperDialog.OnChangeWallpaperListener() {
        @Override
        public void onGallery() {
            // The chosen image comes back to onActivityResult under
            // WALLPAPER_GALLERY_REQUEST_CODE, where it is copied.
            GalleryActivity.startSingleImageGalleryActivity(getActivity(), false, ChangeWallpaperDialog.WALLPAPER_GALLERY_REQUEST_CODE);
        }

        @Override
        public void onSolidColor() {
            final String[] colors = getResources().getStringArray(R.array.wallpaperColors);
            new AlertDialog.Builder(getActivity()).setTitle(R.string.wallpaper)
                    .setItems(colors, (dialog, which) -> {
                        ChangeWallpaperDialog.setWallpaperType(ChangeWallpaperDialog.WALLPAPER_SOLID);
                        ChangeWallpaperDialog.setWallpaperData(colors[which]);
                    }).show();
        }

        @Override
        public void onNoWallpaper() {
            ChangeWallpaperDialog.setWallpaperType(ChangeWallpaperDialog.WALLPAPER_NONE);
        }

        @Override
        public void onDefault() {
            ChangeWallpaperDialog.setWallpaperType(ChangeWallpaperDialog.WALLPAPER_DEFAULT);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data are dropped for every request code, including
        // those meant for the profile fragment.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // The profile screen's editors are started from this activity: their results reach the
        // server here, then the fragment updates what it shows (a name once the server took it).
        if (requestCode == 10 && data.hasExtra("STRING_INPUT")) {
            // The fragment is not told here; updateName forwards the name the server returned.
            updateName(data.getStringExtra("STRING_INPUT"));
            return;
        } else if (requestCode == 1 || requestCode == 2 || requestCode == ChangeWallpaperDialog.WALLPAPER_GALLERY_REQUEST_CODE) {
            // Request code 2 carries its files under PATHS_TO_UPLOAD, while request 1 and the
            // wallpaper pick use selectedMedia; anything other than exactly one file, such as an
            // empty list or two images, is ignored.
            ArrayList<GalleryFile> files = data.getParcelableArrayListExtra(requestCode == 2 ? "PATHS_TO_UPLOAD" : "selectedMedia");
            if (files == null || files.size() != 1) {
                return;
            }
            if (requestCode == ChangeWallpaperDialog.WALLPAPER_GALLERY_REQUEST_CODE) {
                setGalleryWallpaper(files.get(0).path);
                return;
            }
            // Starts the avatar upload, then falls through so the fragment also gets the result.
            UtilsUserApis.updateAvatar(getActivity(), files.get(0).path);
        }
        // Reached for avatar results and for every request code not handled above.
        profileFragment.onActivityResult(requestCode, resultCode, data);
    }

    private void updateName(String name) {
        // The current description is sent unchanged alongside the new name.
        RetrofitClient.profile().updateProfile(name, UserSingleton.getInstance().getUser().description, NetworkUtils.getHeaders(getActivity()))
                .enqueue(new CustomResponse<UserDataModel>(getActivity(), true, true) {
                    @Override
                    public void onCustomSuccess(Call<UserDataModel> call, Response<UserDataModel> response) {
                        super.onCustomSuccess(call, response);
                        // Stores the returned user, then passes its name to the fragment as if the
                        // editor had returned it under code 10.
                        UserSingleton.getInstance().updateUser(response.body().data.user);
                        profileFragment.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("STRING_INPUT", response.body().data.user.name));
                    }

                    @Override
                    public void onNewToken() {
                        updateName(name);
                    }
                });
    }

    private void setGalleryWallpaper(String path) {
        // The picked image is copied to the fixed wallpaper path and both streams close
        // automatically; type and source path are stored only after a full copy, so a failed copy
        // keeps the previous wallpaper settings.
        try (FileInputStream in = new FileInputStream(path); FileOutputStream out = new FileOutputStream(ChangeWallpaperDialog.getWallpaperPath())) {
            Utils.copyStream(in, out);
            ChangeWallpaperDialog.setWallpaperType(ChangeWallpaperDialog.WALLPAPER_GALLERY);
            ChangeWallpaperDialog.setWallpaperData(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
