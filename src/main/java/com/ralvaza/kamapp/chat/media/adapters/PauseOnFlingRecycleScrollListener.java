package com.ralvaza.kamapp.chat.media.adapters;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;

/**
 * Pauses the Glide requests of a list while it flings (settles after a swipe), and resumes them
 * once the list is idle or dragged again, so images are loaded only for rows that stay in view.
 */
public class PauseOnFlingRecycleScrollListener extends RecyclerView.OnScrollListener {

    private final RequestManager requestManager;

    public PauseOnFlingRecycleScrollListener(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
            requestManager.pauseRequests();
        } else if (requestManager.isPaused()) {
            requestManager.resumeRequests();
        }
    }
}
