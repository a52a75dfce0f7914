/*
 * Lists everything muted, users, rooms and groups together, and lets one be unmuted by tapping it.
 * onCreateView sets up an empty MutedRecyclerAdapter and starts getMuted, which merges the three
 * server lists into one. A tap asks for confirmation, then picks a type code from the item's class
 * and calls unMuteUser. unMuteUser removes the item from the adapter when the server call
 * succeeds.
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
import com.ralvaza.kamapp.models.GroupModel;
import com.ralvaza.kamapp.models.MutedListModel;
import com.ralvaza.kamapp.models.RoomModel;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.settings.adapters.MutedRecyclerAdapter;
import com.ralvaza.kamapp.utils.UtilsUserApis;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class MutedFragment extends BaseFragment {

    private RecyclerView rvList;
    private ProgressBar loadingFragment;

    public static MutedFragment newInstance() {
        return new MutedFragment();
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
        // The empty list and the listener are in place before getMuted runs, so rows delivered
        // later respond to taps.
        rvList.setAdapter(new MutedRecyclerAdapter(new ArrayList<Object>(), getActivity()));
        ((MutedRecyclerAdapter) rvList.getAdapter()).setListener(onItemClickedListener);

        getMuted();

        return view;
    }

    /**
     * Created with the fragment, before onCreateView passes it to the adapter.
     */
    private MutedRecyclerAdapter.OnItemClickedListener onItemClickedListener = new MutedRecyclerAdapter.OnItemClickedListener() {
        @Override
        public void onItemClicked(final Object item) {
            final BasicDialog dialog = BasicDialog.startTwoButtonDialog(getActivity(), getString(R.string.warning), getString(R.string.are_you_sure));
            dialog.setButtonsText(getString(R.string.cancel), getString(R.string.unmute));
            dialog.setTwoButtonListener(new BasicDialog.TwoButtonDialogListener() {
                @Override
                public void onOkClicked(BasicDialog dialog) {

                    // Each model is sent with its own type code and id: 1 for a UserModel, 3 for a
                    // RoomModel and 2 for a GroupModel. An item of any other type sends nothing,
                    // though the dialog still closes.
                    if (item instanceof UserModel) {
                        unMuteUser(item, 1, ((UserModel) item)._id, getActivity());
                    } else if (item instanceof RoomModel) {
                        unMuteUser(item, 3, ((RoomModel) item)._id, getActivity());
                    } else if (item instanceof GroupModel) {
                        unMuteUser(item, 2, ((GroupModel) item)._id, getActivity());
                    }
                    // Dismissed at once, without waiting for the request.
                    dialog.dismiss();
                }

                @Override
                public void onCancelClicked(BasicDialog dialog) {
                    dialog.dismiss();
                }
            });
        }

        @Override
        public void onItemLongClicked(Object item) {

        }
    };

    private void getMuted() {

        Call<MutedListModel> call = RetrofitClient.users().getMutedList(NetworkUtils
                .getHeaders(getActivity()));

        call.enqueue(new CustomResponseNoNewToken<MutedListModel>(getActivity(), false, false) {
            @Override
            public void onCustomSuccess(Call<MutedListModel> call, Response<MutedListModel> response) {
                super.onCustomSuccess(call, response);

                // The three lists are joined in a fixed order: users, then rooms, then groups.
                // With 2 users, 1 room and 3 groups, users take positions 0 and 1, the room 2, and
                // the groups 3 to 5.
                MutedListModel list = response.body();
                List<Object> data = new ArrayList<>();
                data.addAll(list.data.users);
                data.addAll(list.data.rooms);
                data.addAll(list.data.groups);
                ((MutedRecyclerAdapter) rvList.getAdapter()).setData(data);
                // The loading bar is hidden only on this success path.
                loadingFragment.setVisibility(View.GONE);
            }
        });
    }

    /**
     * item is kept so its row can be removed later. The request itself carries only type and id.
     */
    private void unMuteUser(final Object item, int type, String id, Activity activity) {
        // hideProgress is called from both the success and the error callback.
        showProgress();
        UtilsUserApis.muteUser("unmute", id, type, activity, new UtilsUserApis.ApiEnd() {
            @Override
            public void success() {
                ((MutedRecyclerAdapter) rvList.getAdapter()).removeItem(item);
                // On success the very object that was tapped is removed, matched through equals,
                // and then the progress indicator is hidden.
                hideProgress();
            }

            @Override
            public void error() {
                hideProgress();
            }
        });
    }

}
