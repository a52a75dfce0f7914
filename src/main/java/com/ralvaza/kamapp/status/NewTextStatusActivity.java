/*
 * Composes a text-only status on a colored background with a chosen font and sends it through the
 * inherited uploadService. Colour and font buttons cycle through resource arrays, and only the
 * current indices are sent with the text, so the receiver must use the same array order. A text
 * watcher scans each edit for links and fetches metadata for the first one on the thread pool to
 * fill a preview card. The user can close that card, and it stays closed until the text no longer
 * contains any link. Sending finishes the activity at once, without waiting for the upload.
 */
package com.ralvaza.kamapp.status;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.utils.ParseUrlLinkMetadata;
import com.ralvaza.kamapp.utils.Toaster;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsImage;
import com.ralvaza.kamapp.view.ResizeableEditText;

import java.util.List;
import java.util.Random;

import timber.log.Timber;

public class NewTextStatusActivity extends StatusSenderActivity {
    /**
     * Set when the user closes the preview card, and cleared only when an edit leaves no link in
     * the text; while set, no new metadata fetch is started.
     */
    private boolean linkPreviewClosed = false;


    public static void start(Activity activity) {
        Intent intent = new Intent(activity, NewTextStatusActivity.class);
        activity.startActivity(intent);
    }

    private ViewGroup rootView;
    private FloatingActionButton fabSend;

    private ImageButton btnBackgroundColor;
    private Button btnFont;

    private ResizeableEditText textView;

    private View linkPreview;
    private ImageButton linkPreviewClose;
    private TextView linkPreviewTitle;
    private TextView linkPreviewHost;
    private TextView linkText;
    private TextView linkPreviewDetails;
    private ImageView linkPreviewImage;

    /**
     * Loaded lazily on the first setNextBackgroundColor call, which onCreate makes, so the array
     * and index are set before any send.
     */
    private String[] backgroundColorArray;
    private int currentBackgroundIndex;

    /**
     * Resource ids from statusFontResources; an id of 0 stands for an entry with no font resource
     * and selects the default typeface.
     */
    private int[] fontResourceArray;
    private int currentFontIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_text_status);

        rootView = findViewById(R.id.rootView);

        fabSend = findViewById(R.id.fabSend);
        fabSend.setOnClickListener(v -> sendStatus());

        btnBackgroundColor = findViewById(R.id.btnBackgroundColor);
        btnBackgroundColor.setOnClickListener(v -> setNextBackgroundColor());

        btnFont = findViewById(R.id.btnFont);
        btnFont.setOnClickListener(v -> setNextFont());

        linkPreview = findViewById(R.id.linkPreviewCard);
        linkText = findViewById(R.id.linkText);
        linkText.setVisibility(View.GONE);

        linkPreviewTitle = findViewById(R.id.linkTitle);
        linkPreviewDetails = findViewById(R.id.linkDescription);
        linkPreviewHost = findViewById(R.id.linkHost);
        linkPreviewImage = findViewById(R.id.linkImgView);
        linkPreviewClose = findViewById(R.id.btnClosePreview);
        linkPreviewClose.setOnClickListener(v -> {
            linkPreview.setVisibility(View.GONE);
            linkPreviewClosed = true;
        });

        textView = findViewById(R.id.tvStatus);
        textView.setCursorVisible(true);
        textView.setMaxLines(14);
        // Caps the status at 14 lines and 700 characters.
        textView.setMaxCharacters(700);
        textView.addTextChangedListener(textWatcher);

        // Picks the first background before the user touches anything, so currentBackgroundIndex
        // is valid when sendStatus runs.
        setNextBackgroundColor();
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every edit, so typing within a text that holds a link starts a new metadata
            // fetch for each keystroke.
            List<String> links = Utils.checkForLinks(s.toString());
            if (links.size() > 0) {
                if (!linkPreviewClosed) {

                    // Only the first link found gets a preview; later links are ignored.
                    String link = links.get(0);
                    ParseUrlLinkMetadata parser = new ParseUrlLinkMetadata(link, data -> {
                        // A result that arrives after the card was closed, or after its link left
                        // the text, is ignored.
                        if (linkPreviewClosed || !textView.getText().toString().contains(link)) {
                            return;
                        }
                        if (data != null) {
                            linkPreviewTitle.setText(data.title);
                            linkPreviewDetails.setText(data.desc);
                            linkPreviewHost.setText(data.host);
                            if (data.imageUrl != null) {
                                UtilsImage.setImage(data.imageUrl, linkPreviewImage, true, null, null);
                                linkPreviewImage.setVisibility(View.VISIBLE);
                            } else {
                                linkPreviewImage.setVisibility(View.GONE);
                            }
                            linkPreview.setVisibility(View.VISIBLE);
                        } else {
                            linkPreview.setVisibility(View.GONE);
                        }
                    });


                    parser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    Timber.d("LINK NUMBER: %d", links.size());

                }
            } else {
                // With no link left, the closed flag is reset so that a link typed later shows a
                // card again.
                linkPreviewClosed = false;
                linkPreview.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void setNextBackgroundColor() {
        if (backgroundColorArray == null) {
            backgroundColorArray = getResources().getStringArray(R.array.statusBackgroundColors);
            // nextInt(length + 1) returns 0..length, and % length folds the top value back to 0;
            // with 5 colors, draws 0 and 5 both give index 0.
            currentBackgroundIndex = (new Random().nextInt(backgroundColorArray.length + 1)) % backgroundColorArray.length;
        } else {
            // Wraps to the start after the last color, e.g. index 4 of 5 goes to 0.
            currentBackgroundIndex = (currentBackgroundIndex + 1) % backgroundColorArray.length;
        }
        rootView.setBackgroundColor(Color.parseColor(backgroundColorArray[currentBackgroundIndex]));
    }

    private void setNextFont() {
        if (fontResourceArray == null) {
            TypedArray ar = getResources().obtainTypedArray(R.array.statusFontResources);

            fontResourceArray = new int[ar.length()];

            for (int i = 0; i < ar.length(); i++) {
                fontResourceArray[i] = ar.getResourceId(i, 0);
            }

            // currentFontIndex starts at 0, which is already in use before any press, so the first
            // press moves straight to entry 1.
            currentFontIndex = 1;

            // TypedArray must be recycled once its ids have been copied into the int array.
            ar.recycle();
        } else {
            currentFontIndex = (currentFontIndex + 1) % fontResourceArray.length;
        }

        // A 0 id means getResourceId found no resource, so both the text and the button fall back
        // to the default typeface.
        if (fontResourceArray[currentFontIndex] == 0) {
            textView.setTypeface(null);
            btnFont.setTypeface(null);
        } else {
            Typeface typeface = ResourcesCompat.getFont(this, fontResourceArray[currentFontIndex]);
            // The button shows its label in the selected font, giving a preview of the choice.
            textView.setTypeface(typeface);
            btnFont.setTypeface(typeface);
        }
    }

    private void sendStatus() {
        // Does nothing while the text is empty or uploadService is still null.
        if (!TextUtils.isEmpty(textView.getText()) && uploadService != null) {
            uploadService.sendTextStatus(textView.getText().toString(), currentBackgroundIndex, currentFontIndex);
            Toaster.with(getActivity()).text(R.string.sending_status).duration(0).gravity(Gravity.CENTER).popup();
            finish();
        }
    }

    @Override
    protected void onKeyboardHeightChanged(int height) {
        // Available height changes with the keyboard, so the resizeable text re-fits its size to
        // the new space.
        textView.recheckTextLayout();
    }
}
