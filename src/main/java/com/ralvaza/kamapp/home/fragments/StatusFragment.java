/*
 * Shows a status screen: the user's own status row at the top and a list of contacts' statuses
 * below it. Data is read first from the local StatusDB and, on resume, also fetched from the
 * server; the server result is saved back through StatusDB and the parsed result is drawn again.
 * Both paths fill statusDataModel. setStatusData sorts that model, groups it and hands it to
 * HomeStatusAdapter, and setMyStatus redraws the own row. Status events from the base class and a
 * timer tick keep the screen current, and search filters contacts by name after a 200 ms pause.
 */
package com.ralvaza.kamapp.home.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponse;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.database.tables.ContactsJsonDB;
import com.ralvaza.kamapp.database.tables.StatusDB;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.home.adapters.HomeStatusAdapter;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.status.MuteStatusUpdatesDialog;
import com.ralvaza.kamapp.status.MyStatusActivity;
import com.ralvaza.kamapp.status.StatusEventAwareFragment;
import com.ralvaza.kamapp.status.StatusPreviewActivity;
import com.ralvaza.kamapp.status.models.Status;
import com.ralvaza.kamapp.status.models.StatusContact;
import com.ralvaza.kamapp.status.models.StatusData;
import com.ralvaza.kamapp.status.models.StatusDataInside;
import com.ralvaza.kamapp.utils.AutoDownloadManager;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.view.DashStrokeFrameLayout;
import com.ralvaza.kamapp.view.roundimage.RoundedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Fragment whose view state is built from statusDataModel, so that model must be loaded before
 * clicks, ticks or status events can change anything.
 */
public class StatusFragment extends StatusEventAwareFragment {

    //ui objects
    private RecyclerView rvStatus;
    private RoundedImageView ivMyStatusPreview;
    private ImageView ivNewStatus;
    private ImageView ivSendingStatus;
    private TextView tvMyStatusName, tvMyStatusTime, tvMyStatusPreview;
    private ImageButton ibMyStatusStatusOptions;
    private ProgressBar loadingStatusFragment;
    private DashStrokeFrameLayout statusDashCount;

    /**
     * Last loaded status data; null until the first database or server load finishes. Several
     * methods treat null as "nothing loaded yet", for example to show the spinner or to ignore
     * status events.
     */
    private StatusData statusDataModel;

    /**
     * Debounce queue for search: each new search call drops the pending one before posting its
     * own.
     */
    private Handler handlerForSearchTyping = new Handler();

    private LinearLayoutManager layoutManager;
    private HomeStatusAdapter homeStatusAdapter;
    private View layoutMyStatus;

    /**
     * Contacts in newest-first order as set by setStatusData, before the unseen/seen/muted
     * grouping. It is the source that search filters.
     */
    private List<StatusContact> allData;

    /**
     * Reused list holding the current search result; it is cleared and refilled on each search and
     * then given to the adapter.
     */
    private List<StatusContact> activeData;

    public static StatusFragment newInstance() {
        return new StatusFragment();
    }

    /**
     * Implemented by the host activity to start creating a new status when the user taps the empty
     * "my status" row.
     */
    public interface OnStatusListener {
        void onNewStatus();
    }

    /**
     * Set in onAttach only when the host context implements OnStatusListener; otherwise it stays
     * null and that tap does nothing.
     */
    private OnStatusListener listener;

    @Override
    protected void onTimerTick() {
        super.onTimerTick();
        // Rebinding every row lets time text in the list be worked out again on each tick.
        if (homeStatusAdapter != null) {
            homeStatusAdapter.notifyDataSetChanged();
        }
        // Redraws the own row too, so its time text from getFormattedTime stays current; this is
        // skipped before the first load.
        if (statusDataModel != null && statusDataModel.data != null) {
            setMyStatus(statusDataModel.data.userStatus);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tick interval in milliseconds: 60000 is one minute.
        setTimerInterval(60000L);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.fragment_status, container, false);
        initViews(viewRoot);
        return viewRoot;
    }

    private void initViews(View viewRoot) {
        rvStatus = viewRoot.findViewById(R.id.rvStatus);
        // Stops the RecyclerView from taking part in nested scrolling with a scrolling parent.
        rvStatus.setNestedScrollingEnabled(false);

        loadingStatusFragment = viewRoot.findViewById(R.id.loadingStatusFragment);

        tvMyStatusName = viewRoot.findViewById(R.id.tvName);
        tvMyStatusTime = viewRoot.findViewById(R.id.tvTime);
        ivSendingStatus = viewRoot.findViewById(R.id.ivSendingStatus);
        ivMyStatusPreview = viewRoot.findViewById(R.id.ivStatusPreview);
        ivNewStatus = viewRoot.findViewById(R.id.ivNewStatus);
        tvMyStatusPreview = viewRoot.findViewById(R.id.tvStatusPreview);
        ibMyStatusStatusOptions = viewRoot.findViewById(R.id.ibStatusOptions);
        layoutMyStatus = viewRoot.findViewById(R.id.layoutMyStatus);
        statusDashCount = viewRoot.findViewById(R.id.statusDashCount);
        // The dashed ring around the own preview uses three colours: one for seen segments, one
        // for new segments and one for segments whose send failed.
        statusDashCount.setBorderColor(ContextCompat.getColor(getContext(), R.color.status_count_dash_seen));
        statusDashCount.setBorderColorNew(ContextCompat.getColor(getContext(), R.color.status_count_dash_new));
        statusDashCount.setBorderColorFailed(ContextCompat.getColor(getContext(), R.color.red_color));
        statusDashCount.setBorderWidth(6f);
        statusDashCount.setBorderEmptySpaceAngle(10f);
        statusDashCount.setBorderSpacing(5f);

        layoutManager = new LinearLayoutManager(getActivity());
        rvStatus.setLayoutManager(layoutManager);
        homeStatusAdapter = new HomeStatusAdapter(getActivity());
        rvStatus.setAdapter(homeStatusAdapter);

        homeStatusAdapter.setListener(new HomeStatusAdapter.OnItemClickedListener() {
            @Override
            public void onItemClicked(StatusContact statusContact) {
                // The position is looked up in the full grouped contact list, not in the adapter's
                // possibly filtered list. If the contact is not found, indexOf gives -1 and the
                // preview starts at the first contact.
                int index = statusDataModel.data.userContacts.indexOf(statusContact);
                if (index == -1) {
                    index = 0;
                }

                // Passes a copy of the whole list so the preview can move on to other contacts
                // starting from the tapped one.
                StatusPreviewActivity.start(getActivity(), new ArrayList<>(statusDataModel.data.userContacts), index);
            }

            @Override
            public void onLongPress(final StatusContact userStatus) {
                // The third argument is the inverse of the current muted flag, so the dialog
                // offers mute for an unmuted contact and unmute for a muted one.
                MuteStatusUpdatesDialog.showDialog(getActivity(), userStatus.name, !userStatus.statusUpdatesMuted, new MuteStatusUpdatesDialog.MuteStatusUpdatesDialogButtonListener() {
                    @Override
                    public void onMuteClicked(MuteStatusUpdatesDialog dialog) {
                        // The mute flag is stored under the userId of the contact's first status,
                        // so each contact in the list needs at least one status.
                        ContactsJsonDB.updateStatusUpdatesMuted(userStatus.status.get(0).userId, !userStatus.statusUpdatesMuted);
                        // The in-memory flag is flipped after the stored one, so both hold the
                        // same value before the list is regrouped.
                        userStatus.statusUpdatesMuted = !userStatus.statusUpdatesMuted;
                        // Regrouping moves the contact into or out of the muted group at the end
                        // of statusDataModel's contact list.
                        sortStatusData();
                        StatusFragment.this.homeStatusAdapter.updateOrAddItem(userStatus);
                    }

                    @Override
                    public void onCancelClicked(MuteStatusUpdatesDialog dialog) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume shows cached data first and then asks the server (callApiAfter true). Event
        // handlers below reload only from the database.
        getStatusListDB(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnStatusListener) {
            listener = (OnStatusListener) context;
        }
    }

    private void getStatusListDB(final boolean callApiAfter) {
        // The spinner is shown only on the first load, so later reloads do not hide content that
        // is already on screen.
        if (statusDataModel == null) {
            loadingStatusFragment.setVisibility(View.VISIBLE);
        }

        // The callback rebuilds statusDataModel from the parsed database result, replacing any
        // earlier model.
        StatusDB.getStatusList(new StatusDB.OnFinishWithResultListener() {
            @Override
            public void onFinishWithParsedResult(StatusDataInside statusData) {
                statusDataModel = new StatusData();
                statusDataModel.data = statusData;

                List<Status> allStatus = new ArrayList<>();

                allStatus.addAll(statusDataModel.data.userStatus);

                // Every own status and every contact status is handed to AutoDownloadManager.
                for (Status status : statusDataModel.data.userStatus) {
                    AutoDownloadManager.getInstance().addStatus(status);
                }

                for (StatusContact statusContact : statusDataModel.data.userContacts) {
                    allStatus.addAll(statusContact.status);

                    for (Status status : statusContact.status) {
                        AutoDownloadManager.getInstance().addStatus(status);
                    }
                }

                // setStatusData runs before the server call so cached content is drawn while the
                // network request is pending.
                setStatusData(statusDataModel.data);

                if (callApiAfter) {
                    getStatusListAPI();
                }

                loadingStatusFragment.setVisibility(View.GONE);
            }
        });
    }

    private void getStatusListAPI() {
        if (statusDataModel == null) {
            loadingStatusFragment.setVisibility(View.VISIBLE);
        }

        Call<StatusData> call = RetrofitClient.users().getStatusList(NetworkUtils.getHeaders(getActivity()));
        // Callbacks arrive through CustomResponse. The two false flags are passed as they are;
        // their meaning lives in CustomResponse.
        call.enqueue(new CustomResponse<StatusData>(getActivity(), false, false) {
            @Override
            public void onCustomSuccess(Call<StatusData> call, Response<StatusData> response) {
                super.onCustomSuccess(call, response);

                // The server body replaces the whole model, including any list built from the
                // database.
                statusDataModel = response.body();

                final List<Status> allStatus = new ArrayList<>();

                allStatus.addAll(statusDataModel.data.userStatus);

                for (Status status : statusDataModel.data.userStatus) {
                    AutoDownloadManager.getInstance().addStatus(status);
                }

                for (StatusContact statusContact : statusDataModel.data.userContacts) {
                    allStatus.addAll(statusContact.status);

                    for (Status status : statusContact.status) {
                        AutoDownloadManager.getInstance().addStatus(status);
                        // Each contact status gets its contact's phone number before it is saved,
                        // so the stored rows carry it.
                        status.phoneNumber = statusContact.phoneNumber;
                    }
                }

                // The freshly fetched statuses are saved, and the screen is drawn from what
                // StatusDB returns after saving rather than straight from the response.
                StatusDB.addStatusList(allStatus, new StatusDB.OnFinishWithResultListener() {
                    @Override
                    public void onFinishWithParsedResult(StatusDataInside item) {
                        statusDataModel.data = item;
                        setStatusData(statusDataModel.data);
                    }
                });

                // The spinner is hidden once saving has been started, without waiting for the save
                // callback to redraw.
                loadingStatusFragment.setVisibility(View.GONE);
            }

            @Override
            public void onCustomFailed(Call<StatusData> call, Response<StatusData> response) {
                super.onCustomFailed(call, response);
                loadingStatusFragment.setVisibility(View.GONE);
            }

            // Called by CustomResponse when a new token is obtained; the home activity is asked to
            // reload everything. Nothing happens for other hosts.
            @Override
            public void onNewToken() {
                if (getActivity() instanceof HomeActivity) {
                    ((HomeActivity) getActivity()).reloadAllData();
                }
            }
        });
    }

    private void setStatusData(StatusDataInside data) {
        // Guards the view updates below against a host that is gone or finishing.
        if (getActivity() == null || getActivity().isFinishing()) return;

        // Sorts contacts newest first by the created time of their first status. For example,
        // created 200 sorts before created 100. Each contact must have at least one status.
        Collections.sort(data.userContacts, new Comparator<StatusContact>() {
            @Override
            public int compare(StatusContact o1, StatusContact o2) {
                return Long.compare(o2.status.get(0).created, o1.status.get(0).created);
            }
        });

        // allData keeps this time-sorted list. sortStatusData then assigns a new grouped list to
        // statusDataModel.data.userContacts, which both callers pass in as data, so the adapter
        // below gets the grouped list.
        allData = data.userContacts;
        sortStatusData();

        homeStatusAdapter.setData(data.userContacts);
        // The own statuses are passed in their stored order; setMyStatus treats element 0 as the
        // latest.
        setMyStatus(data.userStatus);

        statusDataModel.data.userContacts = data.userContacts;
        statusDataModel.data.userStatus = data.userStatus;
    }

    private void setMyStatus(List<Status> allStatus) {
        tvMyStatusName.setText(getString(R.string.my_status));

        if (allStatus != null && !allStatus.isEmpty()) {
            // Element 0 is taken as the status to show in the row.
            Status latestStatus = allStatus.get(0);

            // Status value 1 shows the sending text and icon, and value 2 shows the failed text, a
            // red options icon and a warning. Any other value shows the formatted time and hides
            // the state icon.
            if (latestStatus.status == 1) {
                tvMyStatusTime.setText(getString(R.string.sending___));
                ibMyStatusStatusOptions.getDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.default_color), PorterDuff.Mode.SRC_ATOP);
                ivSendingStatus.setImageResource(R.drawable.ic_sending_gray_18);
                ivSendingStatus.setVisibility(View.VISIBLE);

            } else if (latestStatus.status == 2) {
                tvMyStatusTime.setText(getString(R.string.sending_status_failed));
                ibMyStatusStatusOptions.getDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.red_color), PorterDuff.Mode.SRC_ATOP);
                ivSendingStatus.setImageResource(R.drawable.ic_warning_red_18);
                ivSendingStatus.setVisibility(View.VISIBLE);

            } else {
                tvMyStatusTime.setText(latestStatus.getFormattedTime());
                ibMyStatusStatusOptions.getDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.default_color), PorterDuff.Mode.SRC_ATOP);
                ivSendingStatus.setImageResource(0);
                ivSendingStatus.setVisibility(View.GONE);
            }

            ivNewStatus.setVisibility(View.GONE);

            // One ring segment is drawn per own status. The state array marks which segments
            // failed, by the same index.
            statusDashCount.setBorderSegmentCount(allStatus.size());
            statusDashCount.setBorderSegmentStatusArray(generateStatusStateArray(allStatus));

            // Type 3 is drawn as text on a coloured oval. Types 2 and 1 load an image; any other
            // type leaves the previous preview in place.
            if (latestStatus.type == 3) {
                tvMyStatusPreview.setVisibility(View.VISIBLE);
                tvMyStatusPreview.setText(latestStatus.text);
                ivMyStatusPreview.setVisibility(View.GONE);

                GradientDrawable drawable = new GradientDrawable();
                drawable.setShape(GradientDrawable.OVAL);
                // backgroundColor is an index into the colour string array from getColorArray, and
                // each entry must parse with Color.parseColor.
                drawable.setColor(Color.parseColor(latestStatus.getColorArray(getActivity())[latestStatus.backgroundColor]));
                drawable.setStroke(3, Color.WHITE);
                tvMyStatusPreview.setBackground(drawable);

                Typeface myTypeface = null;
                // Font index 0 means no custom font: a null typeface makes the TextView use its
                // default.
                if (latestStatus.font != 0) {
                    myTypeface = ResourcesCompat.getFont(getActivity(), latestStatus.getFontArray(getActivity())[latestStatus.font]);
                }
                tvMyStatusPreview.setTypeface(myTypeface);

            } else if (latestStatus.type == 2) {
                tvMyStatusPreview.setVisibility(View.GONE);
                ivMyStatusPreview.setVisibility(View.VISIBLE);

                // A local thumbnail is used only when its file exists and is not empty; otherwise
                // type 2 loads the server URL for thumbnailId.
                if (!TextUtils.isEmpty(latestStatus.localThumbPath)) {
                    File file = new File(latestStatus.localThumbPath);

                    if (file.exists() && file.length() > 0) {
                        Glide.with(this)
                                .load(file)
                                .into(ivMyStatusPreview);

                        Timber.d("LOCAL THUMB PATH: %s", latestStatus.localThumbPath);

                    } else {
                        Glide.with(this)
                                .load(Utils.getFileUrlFromId(latestStatus.thumbnailId))
                                .placeholder(ivMyStatusPreview.getDrawable())
                                .into(ivMyStatusPreview);

                        Timber.d("SERVER THUMB: %s", Utils.getFileUrlFromId(latestStatus.fileId));
                    }
                } else {
                    Glide.with(this)
                            .load(Utils.getFileUrlFromId(latestStatus.thumbnailId))
                            .placeholder(ivMyStatusPreview.getDrawable())
                            .into(ivMyStatusPreview);

                    Timber.d("SERVER THUMB: %s", Utils.getFileUrlFromId(latestStatus.fileId));
                }

            } else if (latestStatus.type == 1) {
                tvMyStatusPreview.setVisibility(View.GONE);
                ivMyStatusPreview.setVisibility(View.VISIBLE);

                // Type 1 falls back to the server URL for fileId itself rather than thumbnailId.
                // With neither a local path nor a fileId, no image is loaded.
                if (!TextUtils.isEmpty(latestStatus.localThumbPath)) {
                    File file = new File(latestStatus.localThumbPath);

                    if (file.exists() && file.length() > 0) {
                        Glide.with(this)
                                .load(file)
                                .into(ivMyStatusPreview);

                        Timber.d("LOCAL THUMB PATH: %s", latestStatus.localThumbPath);
                    } else {
                        Glide.with(this)
                                .load(Utils.getFileUrlFromId(latestStatus.fileId))
                                .placeholder(ivMyStatusPreview.getDrawable())
                                .into(ivMyStatusPreview);

                        Timber.d("SERVER THUMB: %s", Utils.getFileUrlFromId(latestStatus.fileId));
                    }
                } else {
                    if (!TextUtils.isEmpty(latestStatus.fileId)) {
                        Glide.with(this)
                                .load(Utils.getFileUrlFromId(latestStatus.fileId))
                                .placeholder(ivMyStatusPreview.getDrawable())
                                .into(ivMyStatusPreview);

                        Timber.d("SERVER THUMB: %s", Utils.getFileUrlFromId(latestStatus.fileId));
                    }
                }
            }

            // Opens the preview with one made-up contact named "my status" holding all own
            // statuses.
            layoutMyStatus.setOnClickListener(view -> {
                StatusContact statusContact = new StatusContact(getString(R.string.my_status), allStatus);
                ArrayList<StatusContact> arr = new ArrayList<>();
                arr.add(statusContact);
                StatusPreviewActivity.start(getActivity(), arr);
            });

            ibMyStatusStatusOptions.setVisibility(View.VISIBLE);
            // The options button gets a copy of the own list, so later changes here do not touch
            // the list it received.
            ibMyStatusStatusOptions.setOnClickListener(view -> MyStatusActivity.start(getActivity(), new ArrayList<>(allStatus)));

        } else {
            // Empty or null list: the row invites adding a status and shows the user's avatar
            // instead.
            tvMyStatusTime.setText(getString(R.string.add_my_status));
            ivMyStatusPreview.setImageResource(R.drawable.ic_avatar_contact);
            ivMyStatusPreview.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(Utils.getAvatarUrl(UserSingleton.getInstance().getUser()))) {
                // Glide shows the default avatar as fallback if the model it loads turns out to be
                // null.
                Glide.with(this)
                        .load(Utils.getAvatarUrl(UserSingleton.getInstance().getUser()))
                        .fallback(R.drawable.ic_avatar_contact)
                        .into(ivMyStatusPreview);
            } else {
                ivMyStatusPreview.setImageResource(R.drawable.ic_avatar_contact);
            }

            ivNewStatus.setVisibility(View.VISIBLE);
            ibMyStatusStatusOptions.setVisibility(View.GONE);
            ivSendingStatus.setVisibility(View.GONE);

            // Zero segments leaves the ring with nothing to draw.
            statusDashCount.setBorderSegmentCount(0);

            // The click goes to the host's OnStatusListener; with no listener the tap is ignored.
            layoutMyStatus.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onNewStatus();
                }
            });
        }
    }

    private void searchStatus(String searchText) {
        // Empty text resets the result to every contact in allData. A null allData gives an empty
        // result.
        if (searchText.length() < 1) {
            if (activeData == null) {
                activeData = new ArrayList<>();
            }

            activeData.clear();
            activeData.addAll(allData == null ? new ArrayList<>() : allData);

            ((HomeStatusAdapter) rvStatus.getAdapter()).setData(activeData);
        } else {
            if (activeData == null) {
                activeData = new ArrayList<>();
            }

            if (allData == null) {
                allData = new ArrayList<>();
            }

            activeData.clear();

            for (int i = 0; i < allData.size(); i++) {
                // Case-insensitive substring match on the contact name. For example, "an" matches
                // "Ana" and "Dan". It filters allData, which is in time order, not in the
                // unseen/seen/muted grouping.
                if (allData.get(i).name.toLowerCase().contains(searchText.toLowerCase())) {
                    activeData.add(allData.get(i));
                }
            }

            ((HomeStatusAdapter) rvStatus.getAdapter()).setData(activeData);
        }
    }

    private void sortStatusData() {
        // Does nothing until contacts are loaded.
        if (statusDataModel != null && statusDataModel.data != null && statusDataModel.data.userContacts != null) {
            List<StatusContact> viewedStatus = new ArrayList<>();
            List<StatusContact> unviewedStatus = new ArrayList<>();
            List<StatusContact> mutedStatus = new ArrayList<>();

            for (StatusContact statusContact : statusDataModel.data.userContacts) {
                // Muted is checked first, so a muted contact with unseen updates still goes to the
                // muted group.
                if (statusContact.statusUpdatesMuted) {
                    mutedStatus.add(statusContact);
                } else if (statusContact.hasUnseenStatusUpdates()) {
                    unviewedStatus.add(statusContact);
                } else {
                    viewedStatus.add(statusContact);
                }
            }

            // The result is unseen, then seen, then muted. Within each group, contacts keep their
            // earlier order, which setStatusData made newest first.
            List<StatusContact> sortedStatuses = new ArrayList<>();
            sortedStatuses.addAll(unviewedStatus);
            sortedStatuses.addAll(viewedStatus);
            sortedStatuses.addAll(mutedStatus);

            // Only the model's list is replaced. The adapter and allData keep the lists they were
            // given earlier.
            statusDataModel.data.userContacts = sortedStatuses;
        }
    }

    public void search(final String text) {
        // Any pending search is dropped before the checks, so a search call that returns early
        // also cancels the one queued before it.
        handlerForSearchTyping.removeCallbacksAndMessages(null);

        if (getActivity() == null) return;

        if (!(getActivity() instanceof HomeActivity))
            return;

        // Searches run only while HomeActivity reports this fragment as the active one.
        if (!((HomeActivity) getActivity()).isFragmentActive(StatusFragment.this))
            return;

        // Debounce: typing "a" then "ab" within 200 ms cancels the "a" search, so only "ab" is
        // run.
        handlerForSearchTyping.postDelayed(() -> searchStatus(text), 200);
    }

    @Override
    protected void statusSendingFailed(Status status) {
        super.statusSendingFailed(status);
        // Reloads from the database only, with no server call, so the failed state stored for the
        // status is drawn.
        getStatusListDB(false);
    }

    @Override
    protected void statusSendingSuccess(Status status) {
        super.statusSendingSuccess(status);
        // Events that arrive before the first load are ignored.
        if (statusDataModel == null) return;
        if (statusDataModel.data.userStatus.contains(status)) {
            // Replaces the equal own entry with the incoming object so its new state is drawn;
            // statuses not in the list are ignored.
            statusDataModel.data.userStatus.set(statusDataModel.data.userStatus.indexOf(status), status);
            setMyStatus(statusDataModel.data.userStatus);
        }
    }

    @Override
    protected void statusUpdated(Status status) {
        super.statusUpdated(status);
        if (statusDataModel == null) return;

        // Statuses whose userId matches the signed-in user update the own row. Any other status is
        // searched for among the contacts.
        if (status.userId.equals(UserSingleton.getInstance().getUser()._id)) {
            for (Status myStatus : statusDataModel.data.userStatus) {
                if (myStatus.equals(status)) {
                    // The first equal own status is replaced and the row is redrawn, and the
                    // method stops there.
                    statusDataModel.data.userStatus.set(statusDataModel.data.userStatus.indexOf(myStatus), status);
                    setMyStatus(statusDataModel.data.userStatus);
                    return;
                }
            }
        } else {
            // done breaks the outer loop once the first matching contact status has been replaced
            // and that contact's row updated.
            boolean done = false;
            for (StatusContact statusContact : statusDataModel.data.userContacts) {
                for (Status contactStatus : statusContact.status) {
                    if (contactStatus.equals(status)) {
                        done = true;
                        statusContact.status.set(statusContact.status.indexOf(contactStatus), status);
                        homeStatusAdapter.updateOrAddItem(statusContact);
                        break;
                    }
                }

                if (done) {
                    break;
                }
            }
        }
    }

    @Override
    protected void statusRemoved(String statusId) {
        super.statusRemoved(statusId);

        // A removal is handled by reloading the whole list from the database rather than by
        // editing the model in memory.
        getStatusListDB(false);
    }

    @Override
    protected void statusRefresh() {
        super.statusRefresh();

        // A refresh also reloads only from the database, with no server call.
        getStatusListDB(false);
    }

    /**
     * Generates a status state array. In the array, the possible state of the specific
     * status is mapped. Indexes are mapped such that index0 => allStatus.get(0)
     * <p>
     * Possible state of a status are:
     * <ul>
     * <li>Normal - 0</li>
     * <li>Failed - 1</li>
     * </ul>
     *
     * @param allStatus The list of all statuses
     * @return The generated status array
     */
    private int[] generateStatusStateArray(List<Status> allStatus) {
        // An empty or null list gives a zero-length array. setMyStatus calls this only with a
        // non-empty list.
        if (allStatus == null || allStatus.isEmpty()) {
            return new int[0];
        }

        int[] res = new int[allStatus.size()];

        // Example: status values 3, 2, 1 give [0, 1, 0]. Only value 2 counts as failed; the
        // sending value 1 maps to normal.
        for (int i = 0; i < allStatus.size(); i++) {
            // See the javadoc for details
            if (allStatus.get(i).status == 2) {
                // Failed case
                res[i] = 1;
            } else {
                // Normal case
                res[i] = 0;
            }
        }

        return res;
    }
}
