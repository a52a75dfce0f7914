/*
 * Shows the stored call log as a list, loaded asynchronously from CallLogJsonDB and filtered
 * against a cutoff timestamp saved by the last clear-all. Tapping or long-pressing a row opens an
 * action dialog (video call, audio call, chat, user details, delete), while the row's call button
 * dials at once using the logged call type. A local "REFRESH_CALL_LOGS" broadcast reloads the
 * list, and public methods let the host screen mark missed calls as seen or wipe every log. The
 * views looked up in onCreateView are shared by all database callbacks and public methods.
 */
package com.ralvaza.kamapp.home.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.UserDetailsActivity;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.base.BaseFragment;
import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.database.tables.CallLogJsonDB;
import com.ralvaza.kamapp.dialogs.CustomDialog;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.home.adapters.CallLogsRecyclerViewAdapter;
import com.ralvaza.kamapp.models.CallLogModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CallsFragment extends BaseFragment {

    public static final String TAG = "CALLS";


    /**
     * Takes no arguments, so no state is handed over through a bundle.
     */
    public static CallsFragment newInstance() {
        return new CallsFragment();
    }

    /**
     * These views are assigned in onCreateView and read later from the asynchronous database
     * callbacks.
     */
    private RecyclerView rvCallLogs;
    private ProgressBar loadingCallLogsFragment;
    private TextView noCallsLabel;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_call_logs, container, false);

        rvCallLogs = v.findViewById(R.id.rvCallLogs);
        loadingCallLogsFragment = v.findViewById(R.id.loadingCallLogsFragment);
        noCallsLabel = v.findViewById(R.id.noCallsLabel);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());

        rvCallLogs.setLayoutManager(mLayoutManager);
        // The adapter starts empty so the list can be laid out before the asynchronous load
        // returns; getCallLogs later replaces its contents with setData.
        rvCallLogs.setAdapter(new CallLogsRecyclerViewAdapter(new ArrayList<CallLogModel>(), getActivity()));

        ((CallLogsRecyclerViewAdapter) rvCallLogs.getAdapter()).setListener(onItemClickedListener);


        // Loading starts each time a view is created; the progress bar stays visible until the
        // callback in getCallLogs hides it.
        getCallLogs();

        // The receiver stays registered until onDestroyView, and any "REFRESH_CALL_LOGS" broadcast
        // reloads the whole list.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshCallLogsReceiver, new IntentFilter("REFRESH_CALL_LOGS"));

        return v;
    }

    /**
     * Click and long click both open the same action dialog, so the two gestures behave
     * identically.
     */
    private CallLogsRecyclerViewAdapter.OnItemClickedListener onItemClickedListener = new CallLogsRecyclerViewAdapter.OnItemClickedListener() {
        @Override
        public void onItemClicked(CallLogModel callLogModel) {
            doOnItemClicked(callLogModel);
        }

        @Override
        public void onItemLongClicked(CallLogModel callLogModel) {
            doOnItemClicked(callLogModel);
        }

        @Override
        public void onCallButton(CallLogModel callLogModel) {
            // A callType of 2 makes a video call, and any other value makes an audio call; nothing
            // happens if the host is not a BaseActivity or is finishing.
            if (getActivity() instanceof BaseActivity) {
                if (!getActivity().isFinishing()) {
                    ((BaseActivity) getActivity()).makeCall(callLogModel.targetUser, callLogModel.callType == 2);
                }
            }
        }
    };

    private void getCallLogs() {
        CallLogJsonDB.getCallLogsWithPrivacyAsync(new CallLogJsonDB.OnDatabaseFinish() {
            @Override
            public void onGetCallLogs(List<CallLogModel> callLogModels) {

                // Entries are kept only when timeOfCall is not below this cutoff: with a stored
                // value of 1000, an entry at 999 is dropped and one at 1000 stays.
                long deleteTimestampEnd = KamappApplication.getEnterpriseSharedPreferences().getCustomLong("DELETED_CALL_LOG_TIMESTAMP");

                // Hide logs older than the last "clear all"
                Iterator<CallLogModel> callLogModelsTempIterator = callLogModels.iterator();
                while (callLogModelsTempIterator.hasNext()) {
                    CallLogModel temp = callLogModelsTempIterator.next();
                    if (temp.timeOfCall < deleteTimestampEnd)
                        callLogModelsTempIterator.remove();
                }

                // The spinner is hidden once the filtered result arrives, and the empty label is
                // shown only when no entry survived the filter.
                loadingCallLogsFragment.setVisibility(View.GONE);
                if (callLogModels.size() > 0)
                    noCallsLabel.setVisibility(View.GONE);
                else
                    noCallsLabel.setVisibility(View.VISIBLE);

                ((CallLogsRecyclerViewAdapter) rvCallLogs.getAdapter()).setData(callLogModels);

            }
        });
    }

    /**
     * Every action row captures the tapped model, so each choice acts on that row's targetUser or
     * _id.
     */
    private void doOnItemClicked(final CallLogModel callLogModel) {
        CustomDialog dialog = CustomDialog.startDialog(getActivity(), null);
        dialog.addTextAndClickListener(true, getString(R.string.make_video_call),
                ContextCompat.getColor(getActivity(), R.color.best_gray), new CustomDialog.OnItemClickedListener() {
                    @Override
                    public void onClicked(Dialog dialog) {
                        // The host activity is checked again at click time, because the dialog can
                        // be used after it was built.
                        if (getActivity() != null) {
                            if (getActivity() instanceof BaseActivity) {
                                ((BaseActivity) getActivity()).makeCall(callLogModel.targetUser, true);
                            }
                        }
                    }
                });

        dialog.addTextAndClickListener(true, getString(R.string.make_audio_call),
                ContextCompat.getColor(getActivity(), R.color.best_gray), new CustomDialog.OnItemClickedListener() {
                    @Override
                    public void onClicked(Dialog dialog) {
                        if (getActivity() != null) {
                            if (getActivity() instanceof BaseActivity) {
                                ((BaseActivity) getActivity()).makeCall(callLogModel.targetUser, false);
                            }
                        }
                    }
                });

        dialog.addTextAndClickListener(true, getString(R.string.chat),
                ContextCompat.getColor(getActivity(), R.color.best_gray), new CustomDialog.OnItemClickedListener() {
                    @Override
                    public void onClicked(Dialog dialog) {
                        ChatActivity.startChatActivityWithTargetUser(getActivity(), callLogModel.targetUser, null, null, false, null);
                    }
                });

        dialog.addTextAndClickListener(true, getString(R.string.user_details),
                ContextCompat.getColor(getActivity(), R.color.best_gray), new CustomDialog.OnItemClickedListener() {
                    @Override
                    public void onClicked(Dialog dialog) {
                        UserDetailsActivity.startActivity(getActivity(), callLogModel.targetUser);
                    }
                });

        dialog.addTextAndClickListener(true, getString(R.string.delete),
                ContextCompat.getColor(getActivity(), R.color.best_gray), new CustomDialog.OnItemClickedListener() {
                    @Override
                    public void onClicked(Dialog dialog) {

                        // After the database delete, only this model is removed from the adapter
                        // instead of reloading everything, and the list passed to the callback is
                        // not used.
                        CallLogJsonDB.removeCallLogByIdAsync(callLogModel._id, new CallLogJsonDB.OnDatabaseFinish() {
                            @Override
                            public void onGetCallLogs(List<CallLogModel> callLogModels) {
                                ((CallLogsRecyclerViewAdapter) rvCallLogs.getAdapter()).removeCallLog(callLogModel);

                                // The empty label is shown only when this delete removed the last
                                // row.
                                if (rvCallLogs.getAdapter().getItemCount() == 0) {
                                    noCallsLabel.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                    }
                });


        // Cancel is the one entry added with false and drawn in red, and it only dismisses the
        // dialog.
        dialog.addTextAndClickListener(false, getString(R.string.cancel),
                ContextCompat.getColor(getActivity(), R.color.red_color), new CustomDialog.OnItemClickedListener() {
                    @Override
                    public void onClicked(Dialog dialog) {
                        dialog.dismiss();
                    }
                });
    }

    @Override
    public void onDestroyView() {
        // This pairs with the registration in onCreateView, so a recreated view registers afresh
        // without a duplicate receiver.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshCallLogsReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered a second time here, and LocalBroadcastManager returns
        // without effect for a receiver it no longer holds.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshCallLogsReceiver);
        super.onDestroy();
    }


    /**
     * The intent's contents are ignored, so every broadcast triggers a full reload through
     * getCallLogs.
     */
    private BroadcastReceiver refreshCallLogsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getCallLogs();
        }
    };

    /**
     * Missed-call flags are first updated in the database; the visible rows and the HomeActivity
     * badge are then cleared 5000 ms later, so new missed calls stay marked for about five
     * seconds.
     */
    public void refreshNewMissedCall() {
        CallLogJsonDB.updateMissedCallAsync(new CallLogJsonDB.OnDatabaseFinish() {
            @Override
            public void onGetCallLogs(List<CallLogModel> callLogModels) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Any exception thrown during this delayed step, such as one raised when
                        // the view no longer exists, is swallowed.
                        try {
                            removeNewMissedCalls();
                            if (getActivity() != null && getActivity() instanceof HomeActivity) {
                                ((HomeActivity) getActivity()).refreshMissedCallCount();
                            }
                        } catch (Exception e) {
                        }
                    }
                }, 5000);
            }
        });
    }

    public void removeNewMissedCalls() {
        // The adapter's models are changed in place, so the cleared flags also reach the list the
        // adapter already holds.
        for (CallLogModel model : ((CallLogsRecyclerViewAdapter) rvCallLogs.getAdapter()).getData()) {
            model.isNewMissedCall = false;
        }
        // A full refresh is used because any number of rows may have changed.
        rvCallLogs.getAdapter().notifyDataSetChanged();
    }

    public void clearAllLogs() {
        CallLogJsonDB.removeAllCallLogsAsync(new CallLogJsonDB.OnDatabaseFinish() {
            @Override
            public void onGetCallLogs(List<CallLogModel> callLogModels) {
                // The view may never have been created or may already be gone when the delete
                // finishes, so the adapter is checked first.
                if (rvCallLogs != null && rvCallLogs.getAdapter() != null) {
                    ((CallLogsRecyclerViewAdapter) rvCallLogs.getAdapter()).clearData();
                    // The current time becomes the cutoff used by getCallLogs: after clearing at
                    // time T, a later reload drops every entry whose timeOfCall is below T, even
                    // if the database returns it.
                    KamappApplication.getEnterpriseSharedPreferences().setCustomLong("DELETED_CALL_LOG_TIMESTAMP", System.currentTimeMillis());

                    noCallsLabel.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
