/*
 * Lets the user set their profile "about" text, either from a list of texts used before or by
 * typing a new one. The used texts are a string set kept in shared preferences under
 * STATUS_CONTACT_LIST. This screen reads and writes it, and StatusAdapter shows a list copy of it.
 * Tapping a row, or returning non-empty text from the text-entry screen, sends it through
 * updateProfile. On success the server's description is added to the set, saved, made current and
 * the list is refreshed. A long press deletes one text and the menu deletes all of them.
 */
package com.ralvaza.kamapp.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponse;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.models.UserDataModel;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.utils.Toaster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import retrofit2.Call;
import retrofit2.Response;

public class SetAboutActivity extends BaseActivity {
    /**
     * Matches the text-entry result in onActivityResult.
     */
    private static final int REQUEST_CODE_ABOUT = 43200;
    /**
     * A set, so a text used twice is stored once. Its iteration order, and so the list order,
     * comes from the set implementation.
     */
    private Set<String> statusList;
    private TextView tvCurrentStatus;
    private RecyclerView rvStatusList;
    private StatusAdapter statusAdapter;
    private ImageButton btnEditStatus;
    /**
     * Taken from the STATUS extra, replaced after each successful update, and used to highlight
     * the matching row.
     */
    private String currentStatus;

    public static void start(Activity activity, String currentStatus) {
        Intent intent = new Intent(activity, SetAboutActivity.class);
        intent.putExtra("STATUS", currentStatus);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_about);
        Toolbar toolbar = findViewById(R.id.tToolbar);
        toolbar.setTitle(getString(R.string.about));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            currentStatus = bundle.getString("STATUS");
        }

        // With no saved set the screen starts from an empty HashSet.
        statusList = KamappApplication.getEnterpriseSharedPreferences().getCustomStringSet("STATUS_CONTACT_LIST");
        if (statusList == null) {
            statusList = new HashSet<>();
        }

        tvCurrentStatus = findViewById(R.id.tvCurrentStatus);
        tvCurrentStatus.setText(currentStatus);
        rvStatusList = findViewById(R.id.rvStatusList);
        statusAdapter = new StatusAdapter();
        // The adapter gets a list copy, so it must be handed a new copy after every change to
        // statusList.
        statusAdapter.setData(new ArrayList<>(statusList));
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvStatusList.setLayoutManager(layoutManager);
        rvStatusList.setAdapter(statusAdapter);
        btnEditStatus = findViewById(R.id.btnEditStatus);

        btnEditStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The entered text comes back in onActivityResult under REQUEST_CODE_ABOUT.
                EnterTextActivity.start(SetAboutActivity.this, getString(R.string.add_about),
                        currentStatus, -1, true, REQUEST_CODE_ABOUT);
            }
        });
    }

    /**
     * Writes the statusList resource into preferences as a sorted TreeSet. It changes neither the
     * statusList field nor the adapter.
     */
    private void setDefaultStatuses() {
        String[] statusArray = getResources().getStringArray(R.array.statusList);
        Set<String> defaultStatusList = new TreeSet<>(Arrays.asList(statusArray));
        KamappApplication.getEnterpriseSharedPreferences().setCustomStringSet("STATUS_CONTACT_LIST", defaultStatusList);
    }

    private void updateStatus(final String status) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.updating));
        dialog.show();
        // The current name is sent unchanged, so only the description changes.
        final String name = UserSingleton.getInstance().getUser().name;
        RetrofitClient.profile().updateProfile(name, status, NetworkUtils.getHeaders(getActivity()))
                .enqueue(new CustomResponse<UserDataModel>(getActivity(), true, true) {
                    @Override
                    public void onCustomSuccess(Call<UserDataModel> call, Response<UserDataModel> response) {
                        super.onCustomSuccess(call, response);
                        UserDataModel userDataModel = response.body();
                        UserSingleton.getInstance().updateUser(userDataModel.data.user);
                        // Stores the description the server returned, not the sent text, so the
                        // list and the title show what was saved.
                        statusList.add(userDataModel.data.user.description);
                        currentStatus = userDataModel.data.user.description;
                        tvCurrentStatus.setText(userDataModel.data.user.description);
                        KamappApplication.getEnterpriseSharedPreferences().setCustomStringSet("STATUS_CONTACT_LIST", statusList);
                        statusAdapter.setData(new ArrayList<>(statusList));
                        dialog.dismiss();
                    }

                    @Override
                    public void onCustomFailed(Call<UserDataModel> call, Response<UserDataModel> response) {
                        super.onCustomFailed(call, response);
                        dialog.dismiss();
                    }

                    @Override
                    public void onFailure(Call<UserDataModel> call, Throwable t) {
                        super.onFailure(call, t);
                        dialog.dismiss();
                    }

                    // Sends the same text again when the callback reports a new token.
                    @Override
                    public void onNewToken() {
                        updateStatus(status);
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_set_status, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.menuDeleteAll:
                onMenuDeleteAll();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the set, saves the empty set and empties the list.
     */
    private void onMenuDeleteAll() {
        statusList.clear();
        KamappApplication.getEnterpriseSharedPreferences().setCustomStringSet("STATUS_CONTACT_LIST", statusList);
        statusAdapter.setData(new ArrayList<String>(statusList));
    }

    /**
     * A text not in the set is ignored, so nothing is written.
     */
    private void onMenuDeleteItem(String status) {
        if (statusList.contains(status)) {
            statusList.remove(status);
            KamappApplication.getEnterpriseSharedPreferences().setCustomStringSet("STATUS_CONTACT_LIST", statusList);
            statusAdapter.setData(new ArrayList<String>(statusList));
        }
    }

    private void showToast(String text) {
        Toaster.with(getActivity()).text(text).duration(1).gravity(Gravity.CENTER).popup();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All four checks must pass. Other request codes, a cancel, or a missing extra are
        // ignored.
        if (requestCode == REQUEST_CODE_ABOUT && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("STRING_INPUT")) {
            String newStatus = data.getStringExtra("STRING_INPUT");
            if (statusList == null) {
                statusList = new TreeSet<>();
            }

            // Empty or null text shows a toast instead of sending a request.
            if (!TextUtils.isEmpty(newStatus)) {
                updateStatus(newStatus);
            } else {
                showToast(getString(R.string.about_cant_be_empty));
            }
        }
    }

    /**
     * Holds its own list copy. setData replaces the contents and redraws every row.
     */
    class StatusAdapter extends RecyclerView.Adapter<StatusAdapter.ViewHolder> {
        List<String> data = new ArrayList<>();

        protected void setData(List<String> data) {
            if (this.data == null) {
                this.data = new ArrayList<>();
            }
            this.data.clear();
            this.data.addAll(data);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_about, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
            // The separator is hidden on the last row only.
            holder.separator.setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);
            holder.tvStatus.setText(data.get(position));
            // The row equal to currentStatus gets default_color; the others are black.
            holder.tvStatus.setTextColor(TextUtils.equals(currentStatus, data.get(position)) ?
                    getResources().getColor(R.color.default_color) : getResources().getColor(R.color.black));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at click time rather than the bound position, and skips
                    // NO_POSITION while the list is changing.
                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                        updateStatus(data.get(holder.getAdapterPosition()));
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ContextThemeWrapper wrapper = new ContextThemeWrapper(SetAboutActivity.this, R.style.PopupMenu);
                    PopupMenu popupMenu = new PopupMenu(wrapper, holder.itemView, Gravity.BOTTOM | Gravity.END);
                    popupMenu.getMenuInflater().inflate(R.menu.menu_delete, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.menuDelete && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                                onMenuDeleteItem(data.get(holder.getAdapterPosition()));
                            }
                            // Returning false still lets the deletion above take effect.
                            return false;
                        }
                    });
                    popupMenu.show();
                    // Returning true consumes the long press, so the row's click does not also
                    // start an update.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            public TextView tvStatus;
            public View separator;

            public ViewHolder(View itemView) {
                super(itemView);
                tvStatus = itemView.findViewById(R.id.tvStatus);
                separator = itemView.findViewById(R.id.separator);
            }
        }
    }
}
