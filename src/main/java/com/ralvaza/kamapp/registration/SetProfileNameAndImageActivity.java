/*
 * Runs the final registration step, where the user enters a display name and may pick a profile
 * picture from the gallery or camera before finishing. Tapping finish asks the server for a time
 * value, hashes a salted form of it into a secret, and then calls finishRegistration. That call
 * goes out plain when no image was chosen; otherwise the image is first compressed and sent as a
 * multipart upload with a progress dialog. The imagePath field links the picker results in
 * onActivityResult to that upload branch. On success the updated user is stored, two preference
 * flags are set, and the app moves on to the home screen.
 */
package com.ralvaza.kamapp.registration;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponse;
import com.ralvaza.kamapp.api.retrofit.CustomResponseNoNewToken;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.api.retrofit.UploadFileHelper;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.dialogs.CustomDialog;
import com.ralvaza.kamapp.dialogs.UploadFileDialog;
import com.ralvaza.kamapp.gallery.GalleryActivity;
import com.ralvaza.kamapp.gallery.ImageEditHelper;
import com.ralvaza.kamapp.gallery.models.GalleryFile;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.models.TestApiModel;
import com.ralvaza.kamapp.models.UserDataModel;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.utils.SecretGeneratorUtils;
import com.ralvaza.kamapp.utils.Toaster;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsImage;
import com.ralvaza.kamapp.utils.keyboard.KeyboardListener;
import com.ralvaza.kamapp.utils.keyboard.KeyboardManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

public class SetProfileNameAndImageActivity extends BaseActivity {

    /**
     * View references bound once in onCreate and then read by the listeners, keyboard callbacks
     * and network callbacks below.
     */
    private EditText etDisplayName;
    private TextView tvFinish;
    private ImageView ivAvatar;
    private TextView labelTapToChange;
    private RelativeLayout relativeForAvatar;
    /**
     * True for 300 ms after an avatar tap, so rapid repeated taps open only one chooser dialog.
     */
    private boolean multiTapBlocker = false;
    /**
     * Local path of the chosen picture, or null if none was picked; sendToServer uses this to
     * choose between the plain call and the compress-and-upload path.
     */
    private String imagePath = null;

    /**
     * Target top margin, in pixels, for the avatar block while the keyboard is shown; the show and
     * hide animations both read it. If the keyboard does not reach the finish button, the value is
     * not recomputed and keeps whatever it held before, starting at -400.
     */
    int newMarginTop = -400;

    /**
     * Sends a local FINISH_ACTIVITY broadcast to receivers registered for that action, then starts
     * this screen from the given activity; both branches launch the same intent.
     */
    public static void startActivity(Activity activity) {
        Intent intent = new Intent(activity, SetProfileNameAndImageActivity.class);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("FINISH_ACTIVITY"));
        if (activity instanceof BaseActivity) {
            activity.startActivity(intent);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_profile_name_and_image);

        toolbar = (Toolbar) findViewById(R.id.tToolbar);
        setSupportActionBar(toolbar);
        // The up arrow produces android.R.id.home, which onOptionsItemSelected turns into a back
        // press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.profile));

        final ProgressBar avatarPB = findViewById(R.id.avatarProgressBar);

        etDisplayName = findViewById(R.id.etDisplayName);
        tvFinish = findViewById(R.id.tvFinish);
        ivAvatar = findViewById(R.id.avatar);
        labelTapToChange = findViewById(R.id.labelTapToChange);
        relativeForAvatar = findViewById(R.id.relativeForAvatar);

        etDisplayName.addTextChangedListener(checkTextWatcher);
        tvFinish.setOnClickListener(onFinishClick);

        int width = getResources().getDisplayMetrics().widthPixels;
        // Gives the avatar a fixed aspect ratio from the screen width, e.g. width 1080 gives 1080
        // / 1.75 = 617.14, truncated to 617 px.
        int height = (int) (width / 1.75);
        ivAvatar.getLayoutParams().width = width;
        ivAvatar.getLayoutParams().height = height;
        // The label gets the same height as the avatar so it covers the whole image area.
        labelTapToChange.getLayoutParams().height = height;
        ivAvatar.setOnClickListener(onAvatarListener);

        // Pre-fills the name the server already knows; setText fires checkTextWatcher, which
        // enables the finish button when the name is non-empty.
        String nameFromServer = UserSingleton.getInstance().getUser().name;
        if (!TextUtils.isEmpty(nameFromServer)) {
            etDisplayName.setText(nameFromServer);
        }

        // load profile image
        String avatarUrl = Utils.getMyAvatarUrl(Utils.getMyPictureNameOnServer());
        // Loads the current server avatar only when a URL could be built, with ic_avatar_contact
        // as the fallback drawable and avatarPB showing progress.
        if (!TextUtils.isEmpty(avatarUrl)) {
            UtilsImage.setImage(avatarUrl, ivAvatar, true, avatarPB, null,
                    R.drawable.ic_avatar_contact);

        }

        // Shift the avatar block up while the keyboard covers the finish button
        KeyboardManager.setEventListener(getActivity(), new KeyboardListener() {
            @Override
            public void onVisibilityChanged(boolean visible, final int keyboardHeight) {
                if (visible) {

                    int[] locationFinishButton = {0, 0};
                    tvFinish.getLocationOnScreen(locationFinishButton);
                    // getLocationOnScreen returns the top-left corner, so adding the height gives
                    // the button's bottom edge in screen coordinates.
                    int yButton = locationFinishButton[1] + tvFinish.getHeight();
                    // The keyboard is taken to occupy the bottom keyboardHeight pixels of the
                    // display.
                    int topOfKeyboard = getActivity().getResources().getDisplayMetrics().heightPixels - keyboardHeight;

                    // Only when the keyboard overlaps the button is the shift recomputed, e.g.
                    // display 2000, keyboard 800 gives a keyboard top of 1200; with the button
                    // bottom at 1300 the margin becomes 1200 - 1300 = -100.
                    if (topOfKeyboard < yButton) {
                        newMarginTop = topOfKeyboard - yButton;
                    }

                    Animation a = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) relativeForAvatar.getLayoutParams();
                            // interpolatedTime goes from 0 to 1 over the 300 ms, so the top margin
                            // slides linearly from 0 to newMarginTop, e.g. -100 reaches -50
                            // halfway.
                            params.topMargin = (int) (0 + ((newMarginTop - 0) * interpolatedTime));
                            relativeForAvatar.setLayoutParams(params);
                        }
                    };
                    a.setDuration(300);
                    relativeForAvatar.startAnimation(a);
                } else {

                    Animation a = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) relativeForAvatar.getLayoutParams();
                            // The reverse slide runs from newMarginTop back to 0, so the avatar
                            // block returns to its resting place when the keyboard closes.
                            params.topMargin = (int) (newMarginTop + ((0 - newMarginTop) * interpolatedTime));
                            relativeForAvatar.setLayoutParams(params);
                        }
                    };
                    a.setDuration(300);
                    relativeForAvatar.startAnimation(a);
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates an empty menu, so the toolbar shows only the title and the up arrow.
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setMultiTapBlocker() {
        multiTapBlocker = true;
        // The Handler is created on the main thread here, so the reset runs there after 300 ms,
        // the same thread that reads the flag in onAvatarListener.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                multiTapBlocker = false;
            }
        }, 300L);
    }

    /**
     * Keeps the finish button enabled exactly when the name field has at least one character; the
     * isEnabled checks skip calls that would not change the state.
     */
    private TextWatcher checkTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (etDisplayName.length() > 0) {
                if (!tvFinish.isEnabled()) {
                    tvFinish.setEnabled(true);
                }
            } else {
                if (tvFinish.isEnabled()) {
                    tvFinish.setEnabled(false);
                }
            }
        }
    };


    // on avatar click listener
    private View.OnClickListener onAvatarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps within the 300 ms window after an accepted tap are dropped.
            if (multiTapBlocker) {
                return;
            }
            setMultiTapBlocker();
            openCameraDialog();
        }
    };


    /**
     * Offers gallery or camera; the request codes 1 and 2 passed here are the ones
     * onActivityResult branches on, and the cancel entry has no listener.
     */
    public void openCameraDialog() {
        CustomDialog customDialog = CustomDialog.startDialog(getActivity(), getString(R.string.choose_gallery_or_camera));
        customDialog.addTextAndClickListener(true, getString(R.string.gallery),
                ContextCompat.getColor(getActivity(), R.color.best_gray), new CustomDialog.OnItemClickedListener() {
                    @Override
                    public void onClicked(Dialog dialog) {
                        GalleryActivity.startSingleImageGalleryActivity(getActivity(), false, 1);
                    }
                });
        customDialog.addTextAndClickListener(true, getString(R.string.camera),
                ContextCompat.getColor(getActivity(), R.color.best_gray), new CustomDialog.OnItemClickedListener() {
                    @Override
                    public void onClicked(Dialog dialog) {
                        GalleryActivity.startPhotoRecord(getActivity(), false, 2);
                    }
                });
        customDialog.addTextAndClickListener(false, getString(R.string.cancel),
                ContextCompat.getColor(getActivity(), R.color.red_color), null);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 1 is the gallery result with media under "selectedMedia"; code 2 is the camera
        // result under "PATHS_TO_UPLOAD". Any other code is ignored.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK && data != null) {
                if (data.hasExtra("selectedMedia")) {
                    ArrayList<GalleryFile> paths = data.getParcelableArrayListExtra("selectedMedia");
                    // Only a list of exactly one file is used; an empty or larger list leaves
                    // imagePath and the avatar as they were.
                    if (paths != null && paths.size() == 1) {
                        // imagePath is set before the existence check, so a path whose file is
                        // missing is still kept for sendToServer.
                        imagePath = paths.get(0).path;
                        final File imageFile = new File(imagePath);
                        // Clears the old avatar so a failed load does not leave the previous
                        // picture showing.
                        ivAvatar.setImageBitmap(null);
                        if (imageFile.exists() && getActivity() != null) {
                            UtilsImage.setFileImage(imageFile, ivAvatar, new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    labelTapToChange.setVisibility(View.VISIBLE);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    // Hides the label once the new picture is ready; returning
                                    // false lets Glide set the drawable on ivAvatar itself.
                                    labelTapToChange.setVisibility(View.GONE);
                                    return false;
                                }
                            });
                        }
                    }
                }
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK && data != null) {
                if (data.hasExtra("PATHS_TO_UPLOAD")) {
                    ArrayList<GalleryFile> paths = data.getParcelableArrayListExtra("PATHS_TO_UPLOAD");
                    if (paths != null && paths.size() == 1) {
                        imagePath = paths.get(0).path;
                        final File imageFile = new File(imagePath);
                        ivAvatar.setImageBitmap(null);
                        if (imageFile.exists() && getActivity() != null) {
                            UtilsImage.setFileImage(imageFile, ivAvatar, new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    labelTapToChange.setVisibility(View.VISIBLE);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    labelTapToChange.setVisibility(View.GONE);
                                    return false;
                                }
                            });
                        }
                    }
                }
            }
        }

    }


    // on finish button click listener
    private View.OnClickListener onFinishClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This check backs up the disabled button state and shows a toast instead of calling
            // the server with an empty name.
            if (!TextUtils.isEmpty(etDisplayName.getText())) {
                prepareForApi();
            } else {
                showToast(getString(R.string.name_cant_be_empty));
            }
        }
    };


    /**
     * ***************************************************************************************
     * WEB SERVICE (Send to server, prepare for api)
     * ***************************************************************************************
     **/
    // api
    private void prepareForApi() {
        showProgress();
        getTimeForSecret();
    }

    private void getTimeForSecret() {
        // Step one of finishing: fetches a time value from the server keyed by the device UUID,
        // which is needed to build the secret for finishRegistration.
        RetrofitClient.login().testApi(UserSingleton.getUUID(getActivity())).enqueue(
                new CustomResponseNoNewToken<TestApiModel>(getActivity(), true, true) {
                    @Override
                    public void onCustomSuccess(Call<TestApiModel> call, Response<TestApiModel> response) {
                        super.onCustomSuccess(call, response);

                        // Integer division groups times into blocks of 10000, e.g. time 1234567
                        // gives 123, so any time from 1230000 to 1239999 yields the same salted
                        // string.
                        String secretString = "YOUR_SECRET_SALT" + (response.body().time / 10000L);

                        try {
                            String secretToSend = SecretGeneratorUtils.SHA1(secretString);
                            sendToServer(secretToSend);
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onTryAgain(Call<TestApiModel> call, Response<TestApiModel> response) {
                        super.onTryAgain(call, response);
                        // The retry shows the progress again and repeats the whole time request
                        // before any registration call.
                        showProgress();
                        getTimeForSecret();
                    }


                });
    }

    /**
     * Step two: sends the name, a fixed status string from resources and the secret. Without an
     * image it is one request; with an image it compresses first and uploads a multipart body.
     * Each retry and token refresh calls this method again with the same secret.
     */
    private void sendToServer(final String secret) {
        if (imagePath == null) {
            RetrofitClient.registration().finishRegistration(
                    etDisplayName.getText().toString(),
                    getString(R.string.using_kamapp),
                    "",
                    secret,
                    NetworkUtils.getHeaders(getActivity())).enqueue(new CustomResponse<UserDataModel>(getActivity(), true, true) {
                @Override
                public void onCustomSuccess(Call<UserDataModel> call, Response<UserDataModel> response) {
                    super.onCustomSuccess(call, response);
                    hideProgress();
                    // Stores the returned user and sets rememberMeUSER and SIGN_UP_FLOW = 99
                    // before opening home; finish removes this screen so back does not return
                    // here.
                    UserSingleton.getInstance().updateUser(response.body().data.user);
                    KamappApplication.getEnterpriseSharedPreferences().setCustomBoolean("rememberMeUSER", true);
                    KamappApplication.getEnterpriseSharedPreferences().setCustomInt("SIGN_UP_FLOW", 99);
                    HomeActivity.startActivity(getActivity());
                    finish();
                }

                @Override
                public void onCustomFailed(Call<UserDataModel> call, Response<UserDataModel> response) {
                    super.onCustomFailed(call, response);
                    hideProgress();
                }

                @Override
                public void onNewToken() {
                    // After a token refresh the request is rebuilt with the same secret; no new
                    // time is fetched.
                    sendToServer(secret);
                }

                @Override
                public void onTryAgain(Call<UserDataModel> call, Response<UserDataModel> response) {
                    super.onTryAgain(call, response);
                    sendToServer(secret);
                }
            });
        } else {
            // Compression runs before the upload; onFinish receives the compressed file's path,
            // which is the file uploaded and later deleted, not imagePath itself.
            ImageEditHelper.compressImage(imagePath, new ImageEditHelper.CompressImageListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinish(final String path) {
                    if (path == null) {
                        // Compression failed; onError ran on the worker thread.
                        hideProgress();
                        showToast(getString(R.string.error_unknown));
                        return;
                    }
                    final UploadFileDialog dialog = UploadFileDialog.startDialog(getActivity());
                    // The MIME type comes from the extension only and the check is case-sensitive,
                    // e.g. "photo.png" is sent as image/png but "photo.PNG" as image/jpeg.
                    String mimeType = "image/jpeg";
                    if (path.endsWith(".png")) {
                        mimeType = "image/png";
                    }

                    File file = new File(path);
                    // The dialog's maximum is the compressed file's length in bytes, cast to int,
                    // so the progress values reported below are measured against it.
                    dialog.setMax((int) file.length());
                    RetrofitClient.registration().finishRegistration(
                            UploadFileHelper.getMultipart(path, mimeType, new UploadFileHelper.UploadProgressListener() {
                                @Override
                                public void onProgress(final int currentProgress) {
                                    // runOnUiThread puts each dialog update on the main thread,
                                    // whichever thread reports upload progress.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.setCurrent(currentProgress);
                                        }
                                    });
                                }

                                @Override
                                public void fileFinish() {
                                    // Marks the file as uploaded only while the activity is alive
                                    // and the dialog's progress bar is not INVISIBLE.
                                    if (getActivity() != null && !getActivity().isFinishing() && dialog.progressPb.getVisibility() != View.INVISIBLE) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.fileUploaded();
                                            }
                                        });
                                    }
                                }
                            }),
                            etDisplayName.getText().toString(),
                            getString(R.string.using_kamapp),
                            "",
                            secret,
                            NetworkUtils.getHeaders(getActivity())).enqueue(new CustomResponse<UserDataModel>(getActivity(), true, true) {
                        @Override
                        public void onCustomSuccess(Call<UserDataModel> call, Response<UserDataModel> response) {
                            super.onCustomSuccess(call, response);
                            dialog.dismiss();
                            File file1 = new File(path);
                            // Deletes the compressed copy once the server has accepted it; the
                            // picture at imagePath is left in place.
                            file1.delete();
                            UserSingleton.getInstance().updateUser(response.body().data.user);
                            KamappApplication.getEnterpriseSharedPreferences().setCustomBoolean("rememberMeUSER", true);
                            KamappApplication.getEnterpriseSharedPreferences().setCustomInt("SIGN_UP_FLOW", 99);
                            HomeActivity.startActivity(getActivity());
                            finish();
                        }

                        @Override
                        public void onCustomFailed(Call<UserDataModel> call, Response<UserDataModel> response) {
                            super.onCustomFailed(call, response);
                            // Both the upload dialog and the screen progress are closed, so the
                            // user can change the input and tap finish again.
                            dialog.dismiss();
                            hideProgress();
                        }

                        @Override
                        public void onNewToken() {
                            // The old dialog is closed first because the repeated sendToServer
                            // compresses again and opens a new upload dialog.
                            dialog.dismiss();
                            sendToServer(secret);
                        }

                        @Override
                        public void onTryAgain(Call<UserDataModel> call, Response<UserDataModel> response) {
                            super.onTryAgain(call, response);
                            dialog.dismiss();
                            sendToServer(secret);
                        }
                    });
                }

                @Override
                public void onError() {
                }
            });
        }
    }


    /**
     * Shows a centred toast; used for the empty-name and compression-failure messages.
     */
    private void showToast(String message) {
        Toaster.with(getActivity()).text(message).duration(1).gravity(Gravity.CENTER).popup();
    }
}
