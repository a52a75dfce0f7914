/*
 * Shows a text status on a colored background in a chosen font, padded by the margins from the
 * outer fragment. The background color and font are picked by indices stored on the status into
 * resource arrays. The text is split into plain and link parts, fed in order to a
 * rounded-background span builder. Tapping a link goes through linkPress to the parent's link
 * listener. The timer is fixed at 3000 ms and starts when the page becomes visible.
 */
package com.ralvaza.kamapp.status.fragments;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.status.models.Status;
import com.ralvaza.kamapp.status.utils.ClickableMovementMethod;
import com.ralvaza.kamapp.status.views.RoundedCornersBackgroundSpan;
import com.ralvaza.kamapp.utils.Utils;

import java.util.List;

public class StatusPreviewTextFragment extends StatusPreviewBaseFragment {

    private Status status;
    private int statusPreviewTopMargin = 0;
    private int statusPreviewBottomMargin = 0;

    public static StatusPreviewTextFragment newInstance(Status status, int topMargin, int bottomMargin) {

        Bundle args = new Bundle();
        args.putParcelable("STATUS_MODEL", status);
        args.putInt("STATUS_PREVIEW_TOP_MARGIN", topMargin);
        args.putInt("STATUS_PREVIEW_BOTTOM_MARGIN", bottomMargin);

        StatusPreviewTextFragment fragment = new StatusPreviewTextFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            status = getArguments().getParcelable("STATUS_MODEL");
            // Both margins fall back to 0 when missing.
            statusPreviewTopMargin = getArguments().getInt("STATUS_PREVIEW_TOP_MARGIN", 0);
            statusPreviewBottomMargin = getArguments().getInt("STATUS_PREVIEW_BOTTOM_MARGIN", 0);
        }
        setPreviewDuration(3000);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_status_preview_text, container, false);
        // status.backgroundColor indexes the statusBackgroundColors string array, and the chosen
        // entry is parsed as a color string; an index outside the array throws.
        view.findViewById(R.id.backgroundView).setBackgroundColor(Color.parseColor(getResources().getStringArray(R.array.statusBackgroundColors)[status.backgroundColor]));

        // Copies the font resource ids into a plain array so the TypedArray can be recycled right
        // away; an entry without a resource yields 0.
        TypedArray temp = getResources().obtainTypedArray(R.array.statusFontResources);
        int[] fontRes = new int[temp.length()];
        for (int i = 0; i < temp.length(); i++) {
            fontRes[i] = temp.getResourceId(i, 0);
        }
        temp.recycle();

        AppCompatTextView tvStatus = view.findViewById(R.id.tvStatus);
        // Only top and bottom padding are replaced; the left and right padding from the layout are
        // kept.
        tvStatus.setPadding(tvStatus.getPaddingLeft(), statusPreviewTopMargin, tvStatus.getPaddingRight(), statusPreviewBottomMargin);
        // A 0 entry means no font resource, so the default typeface is used.
        if (fontRes[status.font] == 0)
            tvStatus.setTypeface(null);
        else
            tvStatus.setTypeface(ResourcesCompat.getFont(getActivity(), fontRes[status.font]));


        RoundedCornersBackgroundSpan.Builder builder = new RoundedCornersBackgroundSpan.Builder(getActivity());
        builder.setTextPadding(10f)
                .setPartsSpacing(5f)
                .setCornersRadius(150f)
                .setTextAlignment(2);

        List<String> links = Utils.checkForLinks(status.text);
        // Text without links becomes a single plain part.
        if (links.size() == 0) {
            builder.addTextPart(status.text);
        } else {
            int lastIndex = 0;
            for (String link : links) {
                // The search starts at the previous link's end. Plain text before a link is added
                // only when it lies after the previous link's end.
                int startIndex = status.text.indexOf(link, lastIndex);
                if (startIndex > lastIndex) {
                    builder.addTextPart(status.text.substring(lastIndex, startIndex));
                }
                String linkNoProtocol = link.replaceFirst("^(http[s]?://www\\.|http[s]?://|www\\.)", "");
                SpannableString spannableString = new SpannableString(linkNoProtocol);
                // The base LinkSpan does nothing on click, so this subclass routes the tap through
                // linkPress to the parent's listener.
                spannableString.setSpan(new LinkSpan(link) {
                    @Override
                    public void onClick(@NonNull View widget) {
                        linkPress(getLink());
                    }
                }, 0, linkNoProtocol.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.addTextPart(spannableString, ContextCompat.getColor(getActivity(), R.color.white_trans));
                // Moves past the link so the next indexOf and the trailing substring start after
                // it.
                lastIndex = link.length() + startIndex;
            }
            if (lastIndex < status.text.length()) {
                builder.addTextPart(status.text.substring(lastIndex));
            }
        }

        tvStatus.setText(builder.build());
        // Span clicks are dispatched by this movement method; the view itself is made
        // non-clickable, non-long-clickable and non-focusable.
        tvStatus.setMovementMethod(ClickableMovementMethod.getInstance());
        tvStatus.setClickable(false);
        tvStatus.setLongClickable(false);
        tvStatus.setFocusable(false);

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            resumeTimer();
        }
    }

    /**
     * Draws links in white without underline and holds the full link text; its own onClick is
     * empty, so a tap only acts in a subclass.
     */
    public class LinkSpan extends ClickableSpan {

        private String link;

        public LinkSpan(String link) {
            this.link = link;
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            ds.setUnderlineText(false);
            ds.setColor(Color.WHITE);
        }

        @Override
        public void onClick(@NonNull View widget) {

        }

        public String getLink() {
            return link;
        }
    }
}
