/*
 * Draws one horizontal ProgressBar per Status in a row, each with equal width. setItems builds the
 * bars and sets bars before the start position to full. Progress updates can then target a bar by
 * Status or by index. Bar order follows itemList order, so the indexes in itemProgressList match
 * the list positions. A status value of 2 selects the failed drawable both when a bar is built and
 * when updateItem runs.
 */
package com.ralvaza.kamapp.status.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.status.models.Status;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class MultiSeekBar extends LinearLayout {

    private List<Status> itemList;
    /**
     * Every bar uses this max, so callers pass progress from 0 to 10000, for example 5000 for
     * half.
     */
    public static final int MAX_PROGRESS = 10000;
    private List<ProgressBar> itemProgressList;
    /**
     * Bars at positions below this index start full.
     */
    private int startItem = 0;

    public MultiSeekBar(Context context) {
        super(context);
        init();
    }

    public MultiSeekBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MultiSeekBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
    }

    public void setItems(List<Status> itemList) {
        setItems(itemList, 0);
    }

    public void setItems(List<Status> itemList, int startPosition) {
        startItem = startPosition;
        // A weight sum equal to the item count, with weight 1 per bar, gives each bar an equal
        // share, for example a quarter each with 4 items.
        setWeightSum(itemList.size());
        this.itemList = itemList;
        for (int i = 0; i < itemList.size(); i++) {
            addItemView(i);
        }
    }

    public void updateItem(Status status) {
        // indexOf relies on Status equality, and a status not in the list is ignored.
        int position = itemList.indexOf(status);
        if(position > -1) {
            itemList.set(position, status);
            // status 2 marks a failed item
            if(itemList.get(position).status == 2)
                itemProgressList.get(position).setProgressDrawable(getResources().getDrawable(R.drawable.status_failed_progress_bar));
            else
                itemProgressList.get(position).setProgressDrawable(getResources().getDrawable(R.drawable.status_progress_bar));
        }
    }

    public void updateItemProgress(Status status, int progress) {
        updateItemProgress(itemList.indexOf(status), progress);
    }

    /**
     * An index of -1 from indexOf, or any other out-of-range index, is ignored. itemProgressList
     * stays null until setItems has added a bar, so setItems must run first.
     */
    public void updateItemProgress(int position, int progress) {
        if(position >= 0 && position < itemProgressList.size()) {
            Timber.d("Update position: %d, progress: %d", position, progress);
            itemProgressList.get(position).setProgress(progress);
        }
    }

    private void addItemView(int position) {
        ProgressBar progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(MAX_PROGRESS);
        progressBar.setProgress(0);
        progressBar.setEnabled(false);
        progressBar.setIndeterminate(false);
        progressBar.setPadding(4, 0, 4, 0);
        if(itemList.get(position).status == 2)
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.status_failed_progress_bar));
        else
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.status_progress_bar));

        if(position < startItem)
            progressBar.setProgress(MAX_PROGRESS);

        addView(progressBar);
        // addView has already given the bar LinearLayout params, so the cast holds and the weight
        // can be set in place.
        LinearLayout.LayoutParams params = (LayoutParams) progressBar.getLayoutParams();
        params.weight = 1.0f;
        // The list is created lazily on the first bar.
        if(itemProgressList == null)
            itemProgressList = new ArrayList<>();
        itemProgressList.add(progressBar);
    }

    /**
     * Empties each bar, including the ones setItems filled before the start position.
     */
    public void resetProgress() {
        for (ProgressBar progressBar : itemProgressList)
            progressBar.setProgress(0);
    }
}
