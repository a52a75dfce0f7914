/*
 * Lists the current user's own status posts and lets the user post new ones, open or forward one,
 * resend a failed one, and select several to delete or copy. The list arrives in an intent extra
 * for the first draw and is reloaded from StatusDB on every resume and every refresh. Upload
 * callbacks from StatusSenderActivity each update a single row in the adapter. A long press enters
 * multi-select mode, where isMultiSelectOn, selectedStatusList, the toolbar title and tint, and
 * the selection menu group are kept in step; cancelMultipleSelect resets all of them. Media picked
 * from the gallery or camera returns through onActivityResult and is passed to
 * NewMediaStatusActivity.
 */
package com.ralvaza.kamapp.status;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvaza.kamapp.ForwardMessagesActivity;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponseNoNewToken;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.database.tables.StatusDB;
import com.ralvaza.kamapp.dialogs.MediaSelectDialog;
import com.ralvaza.kamapp.dialogs.TwoButtonDefaultDialog;
import com.ralvaza.kamapp.gallery.GalleryActivity;
import com.ralvaza.kamapp.gallery.models.GalleryFile;
import com.ralvaza.kamapp.models.BaseModel;
import com.ralvaza.kamapp.status.adapters.MyStatusAdapter;
import com.ralvaza.kamapp.status.models.Status;
import com.ralvaza.kamapp.status.models.StatusDeletePost;
import com.ralvaza.kamapp.utils.AnimationUtils;
import com.ralvaza.kamapp.utils.Toaster;
import com.ralvaza.kamapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class MyStatusActivity extends StatusSenderActivity {


    /**
     * Holds the list taken from the intent; it is pruned in place after deletions.
     */
    private ArrayList<Status> myStatusList;
    private MyStatusAdapter statusAdapter;
    private LinearLayoutManager statusAdapterLayoutManager;
    private RecyclerView rvMyStatus;
    /**
     * Set in onCreateOptionsMenu. The selection-mode methods dereference it, so they require the
     * options menu to have been created first.
     */
    private Menu menu;
    private boolean isMultiSelectOn = false;
    /**
     * Holds the statuses picked in multi-select mode, in the order they were picked. Its size
     * drives the toolbar title and decides whether selection mode is active.
     */
    private List<Status> selectedStatusList = new ArrayList<>();

    public static void start(Activity activity, ArrayList<Status> myStatusList) {
        Intent intent = new Intent(activity, MyStatusActivity.class);
        // The list travels as a parcelable extra under "STATUS_LIST", the same key onCreate reads
        // back.
        intent.putParcelableArrayListExtra("STATUS_LIST", myStatusList);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_status);
        myStatusList = getIntent().getParcelableArrayListExtra("STATUS_LIST");

        toolbar = findViewById(R.id.tToolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.my_status);

        // The adapter starts from the intent list, so rows appear before the database query in
        // onResume returns.
        statusAdapter = new MyStatusAdapter(myStatusList, this);
        rvMyStatus = findViewById(R.id.rvMyStatus);
        statusAdapterLayoutManager = new LinearLayoutManager(this);
        rvMyStatus.setLayoutManager(statusAdapterLayoutManager);
        rvMyStatus.setAdapter(statusAdapter);
        statusAdapter.setListener(onItemClickedListener);
        // The primary button adds a photo or video status; the secondary button adds a text
        // status.
        findViewById(R.id.fabPrimary).setOnClickListener(v -> onPrimaryFabClick());
        findViewById(R.id.fabSecondary).setOnClickListener(v -> onSecondaryFabClick());
        ((TextView) findViewById(R.id.statusExpireLabel)).setText(getString(R.string.status_expire_label, 24));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up statuses that were posted or deleted while another
        // screen was in front.
        getMyStatusListDB();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void getMyStatusListDB() {
        StatusDB.getMyStatusList(data -> statusAdapter.setData(data));
    }

    private void onPrimaryFabClick() {
        MediaSelectDialog msd = MediaSelectDialog.newInstance();
        msd.setListener(new MediaSelectDialog.OnMediaSelectOptionSelected() {
            @Override
            public void onGallery() {
                // Gallery picks use request code 1, and video and photo captures use request code
                // 2; onActivityResult reads a different extra key for each code.
                GalleryActivity.startGalleryActivity(
                        getActivity(),
                        GalleryActivity.GalleryContent.MIXED,
                        null,
                        30,
                        30,
                        1
                );
            }

            @Override
            public void onRecordVideo() {
                GalleryActivity.startVideoRecord(
                        getActivity(),
                        30,
                        2
                );
            }

            @Override
            public void onTakePhoto() {
                GalleryActivity.startPhotoRecord(
                        getActivity(),
                        2
                );
            }
        });
        msd.show(getSupportFragmentManager(), "MediaSelectDialog");
    }

    private void onSecondaryFabClick() {
        NewTextStatusActivity.start(this);
    }

    @Override
    public void onBackPressed() {
        // A non-empty selection is cleared instead of leaving the screen, so the first back press
        // only exits selection mode.
        if (selectedStatusList != null && selectedStatusList.size() > 0) {
            deselectAllMessages();
            onMultipleSelectDeactivated();
        } else super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_my_status, menu);
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menuDeleteStatus:
                onMenuDeleteStatus();
                return true;
            case R.id.menuCopyTextStatus:
                onMenuCopyTextStatus();
                return true;
            // The toolbar up arrow behaves like the back key, so it also clears a selection before
            // leaving.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onMenuDeleteStatus() {
        TwoButtonDefaultDialog.showDialog(
                getActivity(),
                getString(R.string.delete_status_confirmation),
                getString(R.string.delete),
                getString(R.string.cancel),
                new TwoButtonDefaultDialog.OnDialogButtonListener() {
                    @Override
                    public void onPositiveClicked(TwoButtonDefaultDialog dialog) {
                        dialog.dismiss();
                        // Statuses with a server id are deleted on the server first and removed
                        // locally only when that call succeeds. Statuses without an id are removed
                        // from the database directly. For example, selecting one posted status and
                        // one unsent status puts one in each list.
                        List<Status> offlineDeleteList = new ArrayList<>();
                        List<Status> postedStatusList = new ArrayList<>();

                        for (Status s : selectedStatusList) {
                            if (!TextUtils.isEmpty(s._id))
                                postedStatusList.add(s);
                            else offlineDeleteList.add(s);
                        }

                        if (!offlineDeleteList.isEmpty()) {
                            StatusDB.removeStatusList(offlineDeleteList, () -> {
                                // Each deletion path removes its own statuses from the in-memory
                                // list, redraws the rows, sends a refresh broadcast through
                                // StatusStateBroadcastReceiver, and leaves selection mode.
                                if (myStatusList != null) myStatusList.removeAll(offlineDeleteList);
                                statusAdapter.notifyDataSetChanged();
                                StatusStateBroadcastReceiver.sendStatusRefresh(getActivity());
                                cancelMultipleSelect();
                            });
                        }

                        StatusDeletePost deletePost = new StatusDeletePost(postedStatusList);
                        // This is the server-side deletion. The failure path removes nothing
                        // locally and does not clear the selection here.
                        RetrofitClient.users().deleteStatusList(deletePost, NetworkUtils.getHeaders(getActivity())).enqueue(new CustomResponseNoNewToken<BaseModel>(getActivity(), false, false) {
                            @Override
                            public void onCustomSuccess(Call<BaseModel> call, Response<BaseModel> response) {
                                super.onCustomSuccess(call, response);
                                StatusDB.removeStatusList(postedStatusList, () -> {
                                    if (myStatusList != null) myStatusList.removeAll(postedStatusList);
                                    statusAdapter.notifyDataSetChanged();
                                    StatusStateBroadcastReceiver.sendStatusRefresh(MyStatusActivity.this.getActivity());
                                    cancelMultipleSelect();
                                    Toaster.with(MyStatusActivity.this.getActivity()).text(R.string.status_deleted).gravity(Gravity.CENTER).duration(Toast.LENGTH_SHORT).popup();
                                    // Once no rows remain, the screen closes.
                                    if (statusAdapter.getItemCount() == 0) MyStatusActivity.this.finish();
                                });
                            }

                            @Override
                            public void onCustomFailed(Call<BaseModel> call, Response<BaseModel> response) {
                                super.onCustomFailed(call, response);
                            }
                        });
                    }

                    @Override
                    public void onNegativeClicked(TwoButtonDefaultDialog dialog) {
                        dialog.dismiss();
                    }
        });
    }

    private void onMenuCopyTextStatus() {
        // The user name read from preferences is passed to each status's getFormattedText.
        String userName = KamappApplication.getEnterpriseSharedPreferences().getCustomString("nameUSER");
        StringBuilder textToCopy = new StringBuilder();
        for(Status s : selectedStatusList){
            // A newline goes before every entry except the first, so selected statuses A, B and C
            // produce "A\nB\nC" with no trailing newline.
            if(selectedStatusList.indexOf(s) != 0)textToCopy.append("\n");
            textToCopy.append(s.getFormattedText(userName));
        }

        Utils.copyTextAndShowToast(textToCopy.toString(), this);
        cancelMultipleSelect();
    }

    private void removeSelectedStatusList(){
        if(myStatusList != null && !myStatusList.isEmpty()){
            myStatusList.removeAll(selectedStatusList);
            statusAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears the selection data first and then resets the menu, title and bar colors, the same two
     * steps onBackPressed runs.
     */
    private void cancelMultipleSelect(){
        deselectAllMessages();
        onMultipleSelectDeactivated();

    }
    /**
     * Does nothing until the adapter exists. It turns off selection mode in both this activity and
     * the adapter, then hands the now-empty list to the adapter's checkSelected.
     */
    public void deselectAllMessages() {
        if (selectedStatusList != null && statusAdapter != null) {
            isMultiSelectOn = false;
            statusAdapter.setMultiSelectOn(false);
            selectedStatusList.clear();
            statusAdapter.checkSelected(selectedStatusList);
        }
    }

    /**
     * Shows the selection menu group and fades the toolbar background from default_color to
     * default_color_light over 200 ms. Each animated color is copied to the status bar on Lollipop
     * and later, so both bars change together.
     */
    private void onMultipleSelectActivated() {
        menu.setGroupVisible(R.id.groupStatusSelected, true);
        AnimationUtils.crossfadeViewBackground(toolbar, ContextCompat.getColor(this, R.color.default_color), ContextCompat.getColor(this, R.color.default_color_light), 200, animator -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setStatusBarColor((Integer) animator.getAnimatedValue());
            }
        });
    }

    /**
     * Reverses onMultipleSelectActivated: it hides the selection actions, restores the title that
     * the selection count replaced, and fades the color back to default_color.
     */
    private void onMultipleSelectDeactivated() {
        menu.setGroupVisible(R.id.groupStatusSelected, false);
        String name = getString(R.string.my_status);
        setToolbarTitleString(name);
        AnimationUtils.crossfadeViewBackground(toolbar, ContextCompat.getColor(this, R.color.default_color_light), ContextCompat.getColor(this, R.color.default_color), 200, animator -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setStatusBarColor((Integer) animator.getAnimatedValue());
            }
        });
    }
    /**
     * getSupportActionBar may return null, in which case the title update is skipped.
     */
    private void setToolbarTitleString(String name) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;
        actionBar.setTitle(name);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void setStatusBarColor(int color) {
        Window window = getWindow();
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // let the window draw the system bar backgrounds
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    private MyStatusAdapter.OnItemClickedListener onItemClickedListener = new MyStatusAdapter.OnItemClickedListener() {
        @Override
        public void onItemClicked(Status item) {
            // In selection mode a tap toggles membership, with the item's isSelected flag deciding
            // whether it is added to or removed from selectedStatusList. Outside selection mode a
            // tap opens the preview.
            if(isMultiSelectOn){
                if(item.isSelected) onMultiSelectStatusAdded(item);
                else onMultiSelectStatusRemoved(item);
            } else StatusPreviewActivity.start(MyStatusActivity.this, item);
            // Every row is redrawn after any tap so the selection marks stay current.
            if (rvMyStatus.getAdapter() != null)
                rvMyStatus.getAdapter().notifyDataSetChanged();
        }

        @Override
        public void onItemLongClicked(Status item) {
            // A long press always turns selection mode on, then adds or removes the pressed item
            // by its isSelected flag, the same way a tap does in selection mode.
            isMultiSelectOn = true;
            statusAdapter.setMultiSelectOn(isMultiSelectOn);
            if(item.isSelected) onMultiSelectStatusAdded(item);
            else onMultiSelectStatusRemoved(item);
        }

        @Override
        public void onItemResend(Status item) {
            // Resend works only while the inherited uploadService is set; otherwise the press does
            // nothing. The row is updated with status 1 before the service call, so the change
            // shows immediately.
            if (uploadService != null) {
                item.status = 1;
                statusAdapter.updateOrAddItem(item);
                uploadService.resendStatus(item);
            }
        }

        @Override
        public void onItemForward(Status selectedStatus) {
            ForwardMessagesActivity.start(getActivity(), selectedStatus);
        }

        @Override
        public void onItemSeenClick(Status item) {
            // Opens the same preview as a plain tap but passes the extra true flag.
            StatusPreviewActivity.start(MyStatusActivity.this, item, true);
        }
    };

    private void onMultiSelectStatusAdded(Status item) {
        // The size check must run before add, because afterwards the size can never be zero; only
        // the first selected item switches on the selection visuals. The title then shows the
        // count, so selecting a second status sets it to "2".
        if (selectedStatusList.size() == 0) onMultipleSelectActivated();
        selectedStatusList.add(item);
        setToolbarTitleString(String.valueOf(selectedStatusList.size()));
        refreshMenuIconState();
    }

    private void onMultiSelectStatusRemoved(Status item) {
        selectedStatusList.remove(item);
        // Removing the last selected status leaves selection mode entirely; otherwise the count
        // title and the copy item's visibility are updated.
        if (selectedStatusList.size() == 0) {
            onMultipleSelectDeactivated();
            isMultiSelectOn = false;
            statusAdapter.setMultiSelectOn(isMultiSelectOn);
        } else{
            setToolbarTitleString(String.valueOf(selectedStatusList.size()));
            refreshMenuIconState();
        }
    }

    // Copying is offered only when every selected status is a text status
    private void refreshMenuIconState(){
        // An empty selection keeps allText true, and a single status of any type other than 3
        // hides the copy item. For example, types 3 and 3 show it, while types 3 and 1 hide it.
        boolean allText = true;
        for (Status s: selectedStatusList)
            if(s.type != 3)allText = false;
        menu.findItem(R.id.menuCopyTextStatus).setVisible(allText);
    }

    /**
     * Like the two overrides below, this runs the base handling and then inserts or updates the
     * single changed status in the adapter.
     */
    @Override
    protected void statusUpdated(Status status) {
        super.statusUpdated(status);
        statusAdapter.updateOrAddItem(status);
    }

    @Override
    protected void statusSendingFailed(Status status) {
        super.statusSendingFailed(status);
        statusAdapter.updateOrAddItem(status);
    }

    @Override
    protected void statusSendingSuccess(Status status) {
        super.statusSendingSuccess(status);
        statusAdapter.updateOrAddItem(status);
    }

    @Override
    protected void statusRefresh() {
        super.statusRefresh();
        // The adapter null check makes a refresh that arrives before onCreate has built the
        // adapter do nothing.
        StatusDB.getMyStatusList(data -> {
            if(statusAdapter != null)
                statusAdapter.setData(data);
        });
    }

    @Override
    protected void onTimerTick() {
        super.onTimerTick();
        // All rows are rebound on every tick of the inherited timer.
        statusAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Code 1 is a gallery pick whose files come in "selectedMedia"; code 2 is a capture whose
        // files come in "PATHS_TO_UPLOAD". Both open NewMediaStatusActivity, and a result other
        // than RESULT_OK does nothing. Only other request codes reach the superclass.
        if(requestCode == 1){
            if(resultCode == RESULT_OK){
                ArrayList<GalleryFile> statusMedia = data.getParcelableArrayListExtra("selectedMedia");
                NewMediaStatusActivity.start(
                        getActivity(),
                        statusMedia
                );
            }
        } else if(requestCode == 2){
            if(resultCode == RESULT_OK){
                ArrayList<GalleryFile> statusMedia = data.getParcelableArrayListExtra("PATHS_TO_UPLOAD");
                NewMediaStatusActivity.start(
                        getActivity(),
                        statusMedia
                );
            }
        }else super.onActivityResult(requestCode, resultCode, data);


    }
}
