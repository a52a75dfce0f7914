/*
 * Feeds a RecyclerView with contacts' status updates, grouped under header rows into contacts with
 * unseen updates, contacts whose updates are all seen, and muted contacts. setData builds the flat
 * row list from StatusContact objects, and updateOrAddItem stores a changed contact and regroups
 * the current rows through refreshData. The flat list data is shared by getItemViewType, each
 * holder's bindItem and the click listeners, all of which read it by adapter position. Font and
 * background colour tables are loaded from resources in the constructor and indexed by fields of a
 * contact's first status when its row is bound.
 */
package com.ralvaza.kamapp.home.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.status.models.Status;
import com.ralvaza.kamapp.status.models.StatusContact;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.view.DashStrokeFrameLayout;
import com.ralvaza.kamapp.view.roundimage.RoundImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HomeStatusAdapter extends RecyclerView.Adapter<HomeStatusAdapter.BaseViewHolder> {
    /**
     * Receives taps and long presses on user rows; it may stay null, in which case the row
     * listeners do nothing.
     */
    private OnItemClickedListener onItemClickedListener;
    /**
     * Colour strings from the statusBackgroundColors array, indexed by a status's backgroundColor
     * and parsed with Color.parseColor when a text preview is drawn.
     */
    private String[] backgroundColorsArray;

    /**
     * Both resource tables are loaded here, once, so bindItem can index them without further
     * lookups; the data field's initializer has already run before this body even though it is
     * declared further down.
     */
    public HomeStatusAdapter(Context context) {
        this.context = context;
        getFontArray(context);
        getColorArray(context);
    }

    /**
     * Font resource ids from statusFontResources, in array order; an entry that is not a resource
     * reference is stored as 0.
     */
    private int[] fontResourceArray;

    /**
     * Flat list of header and user rows in display order; positions in it are the adapter
     * positions used by every holder and listener.
     */
    private List<HomeStatusListItem> data = new ArrayList<>();
    private Context context;


    public void setListener(OnItemClickedListener onItemClickedListener) {
        this.onItemClickedListener = onItemClickedListener;
    }

    /**
     * A null argument leaves the current rows untouched; otherwise the rows are rebuilt from
     * scratch. A muted contact goes to the muted group even if it has unseen updates, since muting
     * is tested first. Example: two contacts with unseen updates, none fully seen and one muted
     * give five rows: recent header, two users, muted header, one user.
     */
    public void setData(List<StatusContact> data) {
        if (data == null)
            return;

        if (this.data == null)
            this.data = new ArrayList<>();

        this.data.clear();
        List<HomeStatusListItem> recentUserList = new ArrayList<>();
        List<HomeStatusListItem> seenUserList = new ArrayList<>();
        List<HomeStatusListItem> mutedUserList = new ArrayList<>();


        for (StatusContact statusContact : data) {
            if (statusContact.statusUpdatesMuted) {
                mutedUserList.add(new HomeStatusUserListItem(statusContact));
            } else if (statusContact.hasUnseenStatusUpdates()) {
                recentUserList.add(new HomeStatusUserListItem(statusContact));
            } else {
                seenUserList.add(new HomeStatusUserListItem(statusContact));
            }
        }

        // Groups are appended in the fixed order recent, viewed, muted, and a header is added only
        // when its group is non-empty, so an empty input yields an empty list.
        if (recentUserList.size() > 0) {
            this.data.add(new HomeStatusHeaderListItem(context.getString(R.string.recent_updates)));
            this.data.addAll(recentUserList);
        }
        if (seenUserList.size() > 0) {
            this.data.add(new HomeStatusHeaderListItem(context.getString(R.string.viewed_updates)));
            this.data.addAll(seenUserList);
        }
        if (mutedUserList.size() > 0) {
            this.data.add(new HomeStatusHeaderListItem(context.getString(R.string.muted_updates)));
            this.data.addAll(mutedUserList);
        }
        // A full refresh is signalled because positions and view types may all shift.
        notifyDataSetChanged();
    }


    /**
     * Regroups the rows already held, using each contact's current muted and seen flags, with the
     * same rules and section order as setData.
     */
    private void refreshData() {
        if (this.data == null)
            this.data = new ArrayList<>();

        // The copy is needed because this.data is cleared next and then refilled while the old
        // rows are still being read.
        List<HomeStatusListItem> oldData = new ArrayList<>(this.data);
        this.data.clear();
        List<HomeStatusListItem> recentUserList = new ArrayList<>();
        List<HomeStatusListItem> seenUserList = new ArrayList<>();
        List<HomeStatusListItem> mutedUserList = new ArrayList<>();

        for (HomeStatusListItem item : oldData) {
            // Header rows are skipped here and recreated below from the resulting groups.
            if (item instanceof HomeStatusUserListItem) {
                StatusContact statusContact = ((HomeStatusUserListItem) item).statusData;
                if (statusContact.statusUpdatesMuted) {
                    mutedUserList.add(new HomeStatusUserListItem(statusContact));
                } else if (statusContact.hasUnseenStatusUpdates()) {
                    recentUserList.add(new HomeStatusUserListItem(statusContact));
                } else {
                    seenUserList.add(new HomeStatusUserListItem(statusContact));
                }
            }

        }

        if (recentUserList.size() > 0) {

            this.data.add(new HomeStatusHeaderListItem(context.getString(R.string.recent_updates)));
            this.data.addAll(recentUserList);
        }
        if (seenUserList.size() > 0) {
            this.data.add(new HomeStatusHeaderListItem(context.getString(R.string.viewed_updates)));
            this.data.addAll(seenUserList);
        }
        if (mutedUserList.size() > 0) {
            this.data.add(new HomeStatusHeaderListItem(context.getString(R.string.muted_updates)));
            this.data.addAll(mutedUserList);
        }
        notifyDataSetChanged();
    }

    /**
     * Each user row whose contact equals the argument, by StatusContact.equals, gets the new
     * object stored in place; if no row matches, the list is only regrouped. The regroup lets a
     * contact move between sections, for example from recent to viewed once its updates are seen.
     */
    public void updateOrAddItem(StatusContact statusContact) {
        if (statusContact == null)
            return;
        for (HomeStatusListItem item : data) {
            if (item instanceof HomeStatusUserListItem) {
                if (((HomeStatusUserListItem) item).statusData.equals(statusContact)) {
                    ((HomeStatusUserListItem) item).statusData = statusContact;
                }
            }
        }
        refreshData();
    }


    @Override
    public @NonNull
    BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View types are layout resource ids, so the type can be inflated directly; any type other
        // than the header layout gets a user holder.
        if (viewType == R.layout.item_status_home_header) {
            return new HeaderGroupViewHolder(LayoutInflater.from(context).inflate(viewType, parent, false));
        }
        return new UserStatusViewHolder(LayoutInflater.from(context).inflate(viewType, parent, false));

    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder viewHolder, int position) {
        // Binding is delegated to the holder, which reads its own row from data by position.
        viewHolder.bindItem(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Returning a layout id rather than a small constant lets onCreateViewHolder use the same
     * value both to choose the holder and to inflate.
     */
    @Override
    public int getItemViewType(int position) {
        if (data.get(position) instanceof HomeStatusHeaderListItem) {
            return R.layout.item_status_home_header;
        } else {
            return R.layout.item_status_home;
        }
    }

    public interface Binder {
        void bindItem(int position);
    }

    /**
     * Common base so the adapter can hold both row kinds; its bindItem does nothing and is called
     * by subclasses before they fill their views.
     */
    class BaseViewHolder extends RecyclerView.ViewHolder implements RecentRecyclerViewAdapter.Binder {
        public BaseViewHolder(View root) {
            super(root);
        }

        @Override
        public void bindItem(int position) {

        }
    }

    interface HomeStatusListItem {
        // Marker interface
    }

    class HomeStatusHeaderListItem implements HomeStatusListItem {
        String headerName;

        public HomeStatusHeaderListItem(String headerName) {
            this.headerName = headerName;
        }
    }

    class HomeStatusUserListItem implements HomeStatusListItem {
        StatusContact statusData;

        public HomeStatusUserListItem(StatusContact statusData) {
            this.statusData = statusData;
        }
    }

    class HeaderGroupViewHolder extends BaseViewHolder {
        TextView tvHeaderTitle;

        HeaderGroupViewHolder(View root) {
            super(root);
            tvHeaderTitle = root.findViewById(R.id.tvHeaderTitle);
        }

        @Override
        public void bindItem(int position) {
            super.bindItem(position);
            // The cast holds because getItemViewType gives the header layout only to header rows.
            String itemName = ((HomeStatusHeaderListItem) data.get(position)).headerName;
            tvHeaderTitle.setText(itemName);
        }
    }

    class UserStatusViewHolder extends BaseViewHolder {
        TextView tvName, tvTime, tvStatusPreview;
        ImageButton ibStatusOptions;
        RoundImageView ivStatusPreview;
        View mutedOverlay;
        DashStrokeFrameLayout statusDashCount;

        UserStatusViewHolder(View root) {
            super(root);
            tvName = root.findViewById(R.id.tvName);
            tvTime = root.findViewById(R.id.tvTime);
            tvStatusPreview = root.findViewById(R.id.tvStatusPreview);
            ibStatusOptions = root.findViewById(R.id.ibStatusOptions);
            ivStatusPreview = root.findViewById(R.id.ivStatusPreview);
            mutedOverlay = root.findViewById(R.id.mutedOverlay);
            statusDashCount = root.findViewById(R.id.statusDashCount);
            // Border colours separate seen and new segments; width, gap angle and spacing are the
            // same for every row.
            statusDashCount.setBorderColor(ContextCompat.getColor(itemView.getContext(),
                    R.color.status_count_dash_seen));
            statusDashCount.setBorderColorNew(ContextCompat.getColor(itemView.getContext(),
                    R.color.status_count_dash_new));
            statusDashCount.setBorderWidth(6f);
            statusDashCount.setBorderEmptySpaceAngle(10f);
            statusDashCount.setBorderSpacing(5f);

            // Listeners are attached once per holder and look up the row at click time, since the
            // holder is reused for different positions; NO_POSITION means the row has no current
            // adapter position, so the touch is ignored.
            itemView.setOnClickListener(it -> {
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                if (onItemClickedListener != null) {
                    // Only user rows use this holder, so the cast to HomeStatusUserListItem holds.
                    StatusContact statusContact = ((HomeStatusUserListItem) data.get(getAdapterPosition())).statusData;
                    onItemClickedListener.onItemClicked(statusContact);
                }
            });
            itemView.setOnLongClickListener(view -> {
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return false;
                if (onItemClickedListener != null) {
                    StatusContact statusContact = ((HomeStatusUserListItem) data.get(getAdapterPosition())).statusData;
                    onItemClickedListener.onLongPress(statusContact);
                }

                // Returning true consumes the long press, so the click listener does not also
                // fire when the finger lifts.
                return true;
            });
        }

        @Override
        public void bindItem(int position) {
            super.bindItem(position);
            // The time, preview and border all come from the first status in the contact's list;
            // with a null or empty list only the name and the muted overlay are set.
            StatusContact statusContact = ((HomeStatusUserListItem) data.get(position)).statusData;
            tvName.setText(statusContact.name);
            if (statusContact.status != null && !statusContact.status.isEmpty()) {
                Status firstStatus = statusContact.status.get(0);
                tvTime.setText(firstStatus.getFormattedTime());
                statusDashCount.setBorderSegmentCount(statusContact.status.size());
                statusDashCount.setBorderSegmentStatusArray(generateStatusStateArray(statusContact.status));
                // Type 3 shows the status text in a white-edged oval filled with the colour at
                // index backgroundColor of the colour table.
                if (firstStatus.type == 3) {
                    tvStatusPreview.setVisibility(View.VISIBLE);
                    ivStatusPreview.setVisibility(View.GONE);
                    tvStatusPreview.setText(firstStatus.text);
                    GradientDrawable shape = new GradientDrawable();
                    shape.setShape(GradientDrawable.OVAL);
                    shape.setColor(Color.parseColor(backgroundColorsArray[firstStatus.backgroundColor]));
                    shape.setStroke(3, Color.WHITE);
                    tvStatusPreview.setBackground(shape);
                    Typeface typeface = null;
                    // Font index 0 keeps the default typeface, since a null typeface is passed
                    // through; other indexes select an entry of fontResourceArray.
                    if (firstStatus.font != 0) {
                        typeface = ResourcesCompat.getFont(context, fontResourceArray[firstStatus.font]);
                    }
                    tvStatusPreview.setTypeface(typeface);
                } else if (firstStatus.type == 1) {
                    tvStatusPreview.setVisibility(View.GONE);
                    ivStatusPreview.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(firstStatus.localThumbPath)) {
                        File file = new File(firstStatus.localThumbPath);
                        if (file.exists() && file.length() > 0) {
                            Glide.with(context).load(file).into(ivStatusPreview);
                        } else {
                            Glide.with(context).load(Utils.getFileUrlFromId(firstStatus.fileId)).into(ivStatusPreview);
                        }
                    } else {
                        Glide.with(context).load(Utils.getFileUrlFromId(firstStatus.fileId)).into(ivStatusPreview);
                    }

                } else if (statusContact.status.get(0).type == 2) {
                    // Type 2 follows the same local-first rule but falls back to the URL built
                    // from thumbnailId instead of fileId; any other type leaves both preview views
                    // as they were.
                    tvStatusPreview.setVisibility(View.GONE);
                    ivStatusPreview.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(firstStatus.localThumbPath)) {
                        File file = new File(firstStatus.localThumbPath);
                        if (file.exists() && file.length() > 0) {
                            Glide.with(context).load(file).into(ivStatusPreview);
                        } else {
                            Glide.with(context).load(Utils.getFileUrlFromId(firstStatus.thumbnailId)).into(ivStatusPreview);
                        }
                    } else {
                        Glide.with(context).load(Utils.getFileUrlFromId(firstStatus.thumbnailId)).into(ivStatusPreview);
                    }
                }
            }
            // This runs after the status block so that, for a muted contact, the segment count of
            // 0 overrides the count set from the status list.
            if (statusContact.statusUpdatesMuted) {
                mutedOverlay.setVisibility(View.VISIBLE);
                statusDashCount.setBorderSegmentCount(0);
            } else mutedOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Copies resource ids out of the TypedArray so it can be recycled right away; getResourceId
     * falls back to 0 for an entry without one.
     */
    private void getFontArray(Context context) {
        TypedArray fontResources = context.getResources().obtainTypedArray(R.array.statusFontResources);
        fontResourceArray = new int[fontResources.length()];
        for (int i = 0; i < fontResources.length(); i++) {
            int resId = fontResources.getResourceId(i, 0);
            fontResourceArray[i] = resId;
        }
        fontResources.recycle();
    }

    private void getColorArray(Context context) {
        // Read once; entries are parsed per bind rather than stored as colour ints.
        backgroundColorsArray = context.getResources().getStringArray(R.array.statusBackgroundColors);
    }

    /**
     * Implemented by the host of the list; both callbacks receive the StatusContact of the user
     * row that was touched.
     */
    public interface OnItemClickedListener {
        void onItemClicked(StatusContact statusContact);

        void onLongPress(StatusContact statusContact);
    }
    /**
     * Builds one state value per status for the dashed border, in list order: 1 where the status
     * field equals 2, checked before seen, then 2 for unseen and 0 for seen. Example: statuses
     * with status 2, unseen, and seen give [1, 2, 0]; a null or empty list gives an empty array.
     */
    private int[] generateStatusStateArray(List<Status> statusList) {
        if (statusList == null || statusList.isEmpty()) return new int[0];

        int[] stateArray = new int[statusList.size()];
        for (int i = 0; i < statusList.size(); i++) {
            if (statusList.get(i).status == 2) {
                stateArray[i] = 1;
            } else if (!statusList.get(i).seen) {
                stateArray[i] = 2; // 2 for unseen
            } else {
                stateArray[i] = 0; // 0 for seen
            }
        }

        return stateArray;
    }
}
