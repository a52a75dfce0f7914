/*
 * Plays one contact's statuses in sequence. It sorts them by creation time, shows a segmented seek
 * bar, and hosts one child preview fragment at a time, picked by status type. The child reports
 * progress and completion through the listener interfaces. Completion advances startPosition and
 * shows the next child, or after the last status tells the activity listener the user is done, or
 * finishes the activity. Taps move backward or forward over the same startPosition, and visibility
 * changes pause or resume the current child's timer. The host activity must implement
 * OnStatusPreviewEventListener or onAttach throws.
 */
package com.ralvaza.kamapp.status.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.status.OnStatusPreviewEventListener;
import com.ralvaza.kamapp.status.StatusEventAwareFragment;
import com.ralvaza.kamapp.status.models.Status;
import com.ralvaza.kamapp.status.models.StatusContact;
import com.ralvaza.kamapp.status.views.MultiSeekBar;

import java.util.Collections;

public class StatusPreviewOuterFragment extends StatusEventAwareFragment implements StatusPreviewBaseFragment.OnStatusProgressListener, StatusPreviewBaseFragment.OnStatusLinkListener {

    private MultiSeekBar multiSeekBar;
    private StatusContact statusContactModel;
    private OnStatusPreviewEventListener onStatusPreviewEventListener;
    /**
     * Top and bottom margins are forwarded only to text previews, which use them as padding.
     */
    private int statusPreviewTopMargin = 0;
    private int statusPreviewBottomMargin = 0;

    /**
     * The child currently shown; each switchStatus replaces it, and the pause, resume and stop
     * calls act on it.
     */
    private StatusPreviewBaseFragment statusFragment = null;

    public static StatusPreviewOuterFragment newInstance(StatusContact statusContactModel, int topMargin, int bottomMargin) {

        Bundle args = new Bundle();
        args.putParcelable("STATUS_CONTACT_MODEL", statusContactModel);
        args.putInt("STATUS_PREVIEW_TOP_MARGIN", topMargin);
        args.putInt("STATUS_PREVIEW_BOTTOM_MARGIN", bottomMargin);

        StatusPreviewOuterFragment fragment = new StatusPreviewOuterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            statusContactModel = getArguments().getParcelable("STATUS_CONTACT_MODEL");
            statusPreviewTopMargin = getArguments().getInt("STATUS_PREVIEW_TOP_MARGIN", 0);
            statusPreviewBottomMargin = getArguments().getInt("STATUS_PREVIEW_BOTTOM_MARGIN", 0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_status_preview_outer, container, false);
        multiSeekBar = view.findViewById(R.id.multiSeekBar);
        // Sorts the model's own list in place, oldest first, so the seek bar segments and
        // startPosition refer to the same order.
        Collections.sort(statusContactModel.status, (o1, o2) -> Long.compare(o1.created, o2.created));
        multiSeekBar.setItems(statusContactModel.status, statusContactModel.getStartPosition());
        // Needs at least one status and a start index inside the list; get throws otherwise.
        switchStatus(statusContactModel.status.get(statusContactModel.getStartPosition()));

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that is not a listener fails immediately with a message naming it.
            onStatusPreviewEventListener = (OnStatusPreviewEventListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnStatusPreviewEventListener");
        }
    }

    @Override
    public void onDetach() {
        // Stops the child's timer when detaching; stopTimer also reports 0 progress for the
        // current item.
        stopPreview();
        super.onDetach();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible resumes the current child and being hidden pauses it, so only the page
        // on screen advances.
        if (isVisibleToUser) {
            resumePreview();
        } else {
            pausePreview();
        }
    }

    private void switchStatus(Status status) {
        statusFragment = null;

        // 1 = image, 2 = video, 3 = text
        switch (status.type) {
            // An unknown type leaves statusFragment null: no child is shown and no timer runs, yet
            // the switch is still reported below.
            case 3:
                statusFragment = StatusPreviewTextFragment.newInstance(status, statusPreviewTopMargin, statusPreviewBottomMargin);
                break;
            case 1:
                statusFragment = StatusPreviewImageFragment.newInstance(status);
                break;
            case 2:
                statusFragment = StatusPreviewVideoFragment.newInstance(status);
                break;
        }


        if (statusFragment != null) {
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            // The first status is added and later ones replace it; each switch also goes on the
            // back stack, so the replaced child is kept rather than destroyed.
            if (getChildFragmentManager().getBackStackEntryCount() == 0) {
                transaction.add(R.id.flFragmentContainer, statusFragment);
            } else {
                transaction.replace(R.id.flFragmentContainer, statusFragment);
            }

            transaction.addToBackStack(null);
            // Allowing state loss lets a switch triggered by a timer callback still commit after
            // the state has been saved.
            transaction.commitAllowingStateLoss();
        }

        // Only the page the user is looking at reports switches.
        if (onStatusPreviewEventListener != null && getUserVisibleHint()) {
            onStatusPreviewEventListener.onStatusSwitched(statusContactModel, status);
        }
    }

    /**
     * With 3 statuses and startPosition 1, 2 < 3 holds, so item 1 is filled and the preview moves
     * to item 2; at startPosition 2, 3 < 3 fails and the user's preview is finished.
     */
    private void checkForStatusSwitch() {
        if (statusContactModel.startPosition + 1 < statusContactModel.status.size()) {
            // Fills the current segment to 10000, overriding the 0 that stopTimer reported when
            // the timer finished, and filling it for a forward tap as well.
            multiSeekBar.updateItemProgress(statusContactModel.status.get(statusContactModel.startPosition), 10000);
            if (statusFragment != null) {
                // The replaced child stays on the back stack, so its timer is paused here;
                // otherwise its ticks would keep updating the bar at the new position.
                statusFragment.pauseTimer();
            }
            statusContactModel.startPosition++;
            switchStatus(statusContactModel.status.get(statusContactModel.startPosition));
        } else if (onStatusPreviewEventListener != null) {
            // This fragment's hashCode identifies which user preview ended.
            onStatusPreviewEventListener.onUserPreviewFinished(hashCode());
        } else if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().finish();
        }
    }

    public void skipToNextUser() {
        if (onStatusPreviewEventListener != null) {
            onStatusPreviewEventListener.onUserPreviewFinished(hashCode());
        } else if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().finish();
        }
    }

    public void onClickTouchEvent(boolean isPreviousTap) {

        // Taps that arrive before the model is read are ignored.
        if (statusContactModel == null) return;

        if (isPreviousTap) {
            if (statusContactModel.startPosition - 1 >= 0) {
                multiSeekBar.updateItemProgress(statusContactModel.status.get(statusContactModel.startPosition), 0);
                // startPosition is decremented before stopPreview, so the 0 progress that
                // stopTimer reports lands on the status being returned to and clears its filled
                // segment.
                statusContactModel.startPosition--;
                stopPreview();
                switchStatus(statusContactModel.status.get(statusContactModel.startPosition));
            } else if (onStatusPreviewEventListener != null) {
                onStatusPreviewEventListener.onSwitchToPreviousUserIfAny();
            }
        } else {
            // A forward tap goes through the same path as a timer finishing.
            checkForStatusSwitch();
        }

    }

    public void showInterface() {
        // The 200 ms fade is skipped once the activity is gone or finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            multiSeekBar.animate().alpha(1).setDuration(200).start();
        }
    }

    public void hideInterface() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            multiSeekBar.animate().alpha(0).setDuration(200).start();
        }
    }

    public void pausePreview() {
        if (statusFragment != null) {
            statusFragment.pauseTimer();
        }
    }

    public void resumePreview() {
        if (statusFragment != null)
            statusFragment.resumeTimer();
    }

    public void stopPreview() {
        if (statusFragment != null)
            statusFragment.stopTimer();
    }

    /**
     * Only the index and the bar are reset; the child currently shown is left as is.
     */
    public void resetPreview() {
        statusContactModel.startPosition = 0;
        multiSeekBar.resetProgress();
    }

    @Override
    public void onStatusProgress(int progress) {
        // Progress always goes to the segment at the current startPosition, so the index must
        // change before a new child starts ticking.
        multiSeekBar.updateItemProgress(statusContactModel.status.get(statusContactModel.startPosition), progress);
    }

    @Override
    public void onStatusFinished() {
        checkForStatusSwitch();
    }

    @Override
    public void onStatusLinkPress(String link) {
        if (onStatusPreviewEventListener != null) {
            onStatusPreviewEventListener.onStatusLinkPress(link);
        }
    }

    @Override
    protected void statusSendingFailed(Status status) {
        super.statusSendingFailed(status);
    }

    @Override
    protected void statusSendingSuccess(Status status) {
        super.statusSendingSuccess(status);
        // Refreshes the bar entry for a status once sending succeeds; the other hooks only defer
        // to the superclass.
        multiSeekBar.updateItem(status);
    }

    @Override
    protected void statusUpdated(Status status) {
        super.statusUpdated(status);
    }
}
