/*
 * Scans QR codes from camera preview frames and posts each new code to the server, finishing on
 * success. The camera opens only once a surface exists, permission is granted and no camera is
 * open, so startCamera is called from onResume, surfaceCreated and the permission result, and the
 * last of these succeeds. Each preview frame goes through onPreviewFrame to onFrame, which decodes
 * the luminance plane with ZXing and calls sendCode; isSending and refusedCode, set by the
 * Retrofit callbacks, decide which frames get that far.
 */
package com.ralvaza.kamapp.qrcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponse;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.models.BaseModel;
import com.ralvaza.kamapp.models.post_models.QRCodePostModel;
import com.ralvaza.kamapp.utils.PermissionUtils;
import com.ralvaza.kamapp.utils.Toaster;

import java.util.Collections;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;
import timber.log.Timber;

/**
 * Kamapp Web login: reads the QR code the web client shows from the camera's preview frames and
 * sends its text with qrcode/use. The first code read is sent; frames are ignored while it is on
 * its way, and a refused code lets scanning go on.
 */
public class BarcodeCaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final int REQUEST_CAMERA = 7;
    private static final Map<DecodeHintType, Object> HINTS = Collections.<DecodeHintType, Object>singletonMap(
            DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));

    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private View pbSendingCode;
    /**
     * True from sendCode until a failure callback resets it; while true, frames are dropped
     * without decoding. On success it stays true as the activity finishes.
     */
    private boolean isSending = false;
    /**
     * The last code the server refused; later frames with that same code are not sent, but a
     * different code is.
     */
    private String refusedCode;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, BarcodeCaptureActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_capture);
        Toolbar toolbar = findViewById(R.id.tToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.kamapp_web_title);

        pbSendingCode = findViewById(R.id.pbSendingCode);
        SurfaceView preview = findViewById(R.id.svCameraPreview);
        preview.getHolder().addCallback(this);

        // Without permission, the request is made here and startCamera is retried from the result;
        // onResume and surfaceCreated skip the camera until then.
        if (!PermissionUtils.hasPermissions(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the permission itself rather than grantResults; after a denial the preview stays
        // empty and no further request is made from here.
        if (requestCode == REQUEST_CAMERA && PermissionUtils.hasPermissions(this, Manifest.permission.CAMERA)) {
            startCamera();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCamera();
    }

    @Override
    protected void onPause() {
        // The camera is released on every pause and reopened by onResume.
        stopCamera();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        surfaceHolder = holder;
        startCamera();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // Cleared before stopCamera so a later startCamera call cannot bind to a destroyed
        // surface.
        surfaceHolder = null;
        stopCamera();
    }

    private void startCamera() {
        // Returns early unless all three conditions hold, which makes the repeated calls from
        // onResume, surfaceCreated and the permission result open at most one camera.
        if (camera != null || surfaceHolder == null || !PermissionUtils.hasPermissions(this, Manifest.permission.CAMERA)) {
            return;
        }
        try {
            camera = Camera.open();
            // Rotates only the on-screen preview by 90 degrees; the frame bytes given to
            // onPreviewFrame stay unrotated.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surfaceHolder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Timber.e(e, "Camera unavailable");
            stopCamera();
        }
    }

    private void stopCamera() {
        if (camera != null) {
            // The callback is removed before stopping so no frame arrives during teardown.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The size is read from the camera for each frame because onFrame needs width and height
        // to locate the luminance plane in the buffer.
        Camera.Size size = camera.getParameters().getPreviewSize();
        onFrame(data, size.width, size.height);
    }

    /**
     * One camera frame (NV21: its first width × height bytes are the luminance).
     */
    public void onFrame(byte[] yuv, int width, int height) {
        // Frames that arrive while a code is being sent are dropped before decoding.
        if (isSending) return;
        String code = decode(yuv, width, height);
        // decode returns null for frames without a readable code; a code equal to refusedCode is
        // skipped.
        if (code != null && !code.equals(refusedCode)) {
            sendCode(code);
        }
    }

    /**
     * The text of the QR code in the frame, or null when none can be read.
     */
    public static String decode(byte[] yuv, int width, int height) {
        // The rectangle is the whole frame from 0,0, so nothing is cropped; only the first width ×
        // height bytes are read, e.g. a 640×480 frame reads 307200 of its 460800 bytes and ignores
        // the chroma part.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false);
        try {
            // HybridBinarizer turns luminance into black and white; any ReaderException, such as
            // no code found or a bad checksum, gives null.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), HINTS).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    private void sendCode(final String code) {
        // Set before the request so frames already queued are dropped.
        isSending = true;
        pbSendingCode.setVisibility(View.VISIBLE);
        RetrofitClient.login().verifyQRCode(new QRCodePostModel(code), NetworkUtils.getHeaders(getActivity()))
                .enqueue(new CustomResponse<BaseModel>(getActivity(), true, true) {
                    @Override
                    public void onCustomSuccess(Call<BaseModel> call, Response<BaseModel> response) {
                        super.onCustomSuccess(call, response);
                        pbSendingCode.setVisibility(View.GONE);
                        Toaster.with(getActivity()).text(R.string.kamapp_web_logged_in)
                                .duration(Toast.LENGTH_LONG).gravity(Gravity.CENTER).popup();
                        // isSending stays true on success, so no later frame sends again before
                        // the activity ends.
                        finish();
                    }

                    @Override
                    public void onCustomFailed(Call<BaseModel> call, Response<BaseModel> response) {
                        super.onCustomFailed(call, response);
                        pbSendingCode.setVisibility(View.GONE);
                        // A server refusal remembers the code, so scanning resumes but skips that
                        // code.
                        refusedCode = code;
                        isSending = false;
                    }

                    @Override
                    public void onFailure(Call<BaseModel> call, Throwable t) {
                        super.onFailure(call, t);
                        pbSendingCode.setVisibility(View.GONE);
                        // A transport failure leaves refusedCode unset, so the next frame with the
                        // same code sends it again.
                        isSending = false;
                    }

                    @Override
                    public void onTryAgain(Call<BaseModel> call, Response<BaseModel> response) {
                        super.onTryAgain(call, response);
                        // onTryAgain and onNewToken resend the same code; isSending stays true
                        // across the retry.
                        sendCode(code);
                    }

                    @Override
                    public void onNewToken() {
                        sendCode(code);
                    }
                });
    }
}
