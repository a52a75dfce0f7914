/*
 * Lists the blocked users, loading them from the server when the view is built, and lets one be
 * unblocked by tapping it. A tap opens a confirmation dialog. Confirming sends the unblock
 * request, and once that succeeds the user is removed from the adapter. The RecyclerView and
 * loading bar are found in onCreateView, and the network callbacks later reach the adapter through
 * rvList.
 */
package com.ralvaza.kamapp.settings.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponseNoNewToken;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.base.BaseFragment;
import com.ralvaza.kamapp.dialogs.BasicDialog;
import com.ralvaza.kamapp.models.UserListDataModel;
import com.ralvaza.kamapp.models.UserListModel;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.settings.adapters.BlockedRecyclerAdapter;
import com.ralvaza.kamapp.utils.UtilsUserApis;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

public class BlockedFragment extends BaseFragment {

    private RecyclerView rvList;
    private ProgressBar loadingFragment;

    public static BlockedFragment newInstance() {
        return new BlockedFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blocked_muted, container, false);

        rvList = view.findViewById(R.id.rvList);
        loadingFragment = view.findViewById(R.id.loadingFragment);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rvList.setLayoutManager(layoutManager);
        // The adapter starts empty and gets its listener before getBlocked runs, so rows that
        // arrive later already respond to taps.
        rvList.setAdapter(new BlockedRecyclerAdapter(new ArrayList<UserModel>(), getActivity()));
        ((BlockedRecyclerAdapter) rvList.getAdapter()).setListener(onItemClickedListener);

        getBlocked();

        return view;
    }

    /**
     * Built when the fragment is constructed, so it already exists when onCreateView hands it to
     * the adapter.
     */
    private BlockedRecyclerAdapter.OnItemClickedListener onItemClickedListener = new BlockedRecyclerAdapter.OnItemClickedListener() {
        @Override
        public void onItemClicked(final UserModel user) {
            // Asks for confirmation. Only the unblock button sends a request.
            final BasicDialog dialog = BasicDialog.startTwoButtonDialog(getActivity(), getString(R.string.warning), getString(R.string.are_you_sure));
            dialog.setButtonsText(getString(R.string.cancel), getString(R.string.unblock));
            dialog.setTwoButtonListener(new BasicDialog.TwoButtonDialogListener() {
                @Override
                public void onOkClicked(BasicDialog dialog) {
                    unBlockUser(user, getActivity());
                    // The dialog closes at once and does not wait for the request to finish.
                    dialog.dismiss();
                }

                @Override
                public void onCancelClicked(BasicDialog dialog) {
                    dialog.dismiss();
                }
            });
        }

        @Override
        public void onItemLongClicked(UserModel user) {

        }
    };

    private void getBlocked() {

        // Request headers come from NetworkUtils for the current activity.
        Call<UserListDataModel> call = RetrofitClient.users().getBlockedList(NetworkUtils
                .getHeaders(getActivity()));

        call.enqueue(new CustomResponseNoNewToken<UserListDataModel>(getActivity(), false, false) {
            @Override
            public void onCustomSuccess(Call<UserListDataModel> call, Response<UserListDataModel> response) {
                super.onCustomSuccess(call, response);

                // The users sit under body().data.list, and setData copies them into the adapter's
                // own list.
                UserListModel list = response.body().data;
                ((BlockedRecyclerAdapter) rvList.getAdapter()).setData(list.list);
                // The loading bar is hidden only on this success path.
                loadingFragment.setVisibility(View.GONE);
            }
        });

    }

    private void unBlockUser(final UserModel user, Activity activity) {
        // hideProgress is called from both the success and the error callbacks.
        showProgress();
        UtilsUserApis.blockUser("unblock", user._id, activity, new UtilsUserApis.ApiEnd() {
            @Override
            public void success() {
                ((BlockedRecyclerAdapter) rvList.getAdapter()).removeItem(user);
                // On success the row is removed through equals on the UserModel the row was bound
                // with. The progress indicator is then hidden.
                hideProgress();
            }

            @Override
            public void error() {
                hideProgress();
            }
        });
    }

}
