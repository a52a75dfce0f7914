/*
 * Shows the user's own statuses as rows of a RecyclerView. Each row has a state line for sending,
 * failed or sent, and a preview that is either a colored text circle or an image or video
 * thumbnail. The caller's list is kept and changed in place by setData, addData and
 * updateOrAddItem. Each Status object carries its own selection flag, which row clicks and
 * checkSelected both change. Font and background tables are loaded once from array resources in
 * the constructor and indexed by each text status's font and backgroundColor. Taps on the seen
 * count, forward, resend and the row itself all go to one OnItemClickedListener.
 */
package com.ralvaza.kamapp.status.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.configuration.PrivacyConfiguration;
import com.ralvaza.kamapp.status.models.Status;
import com.ralvaza.kamapp.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyStatusAdapter extends RecyclerView.Adapter<MyStatusAdapter.ViewHolder> {

    private Context context;
    private List<Status> data;
    /**
     * Color strings from the statusBackgroundColors array, indexed by Status.backgroundColor and
     * parsed with Color.parseColor, so each entry must be in a form that method accepts, such as
     * "#RRGGBB".
     */
    private String[] backgroundColorsArray;
    /**
     * Font resource IDs from statusFontResources, indexed by Status.font; index 0 is never looked
     * up, because font 0 means the default typeface.
     */
    private int[] fontResourceArray;
    /**
     * When true, a plain row tap also toggles the row's selection before the click is reported;
     * long presses toggle selection whatever this flag says.
     */
    private boolean isMultiSelectOn = false;

    /**
     * When false, long presses are not consumed and do not toggle selection.
     */
    private boolean canActivateMultiSelect = true;

    private OnItemClickedListener onItemClickedListener;

    /**
     * The list passed here is kept by reference, so later setData and addData calls also change
     * the caller's list. Both resource tables are filled before any row can be bound.
     */
    public MyStatusAdapter(List<Status> data, Context context) {
        this.data = data;
        this.context = context;
        getFontArray(context);
        getColorArray(context);
    }

    public interface OnItemClickedListener {
        void onItemClicked(Status statusModel);
        void onItemLongClicked(Status statusModel);
        void onItemSeenClick(Status statusModel);
        void onItemForward(Status statusModel);
        void onItemResend(Status statusModel);
    }

    public void setListener(OnItemClickedListener onItemClickedListener) {
        this.onItemClickedListener = onItemClickedListener;
    }

    public void setMultiSelectOn(boolean multiSelectOn) {
        isMultiSelectOn = multiSelectOn;
    }

    /**
     * Marks each loaded status as selected exactly when some entry of selectedList has an equal
     * _id, then redraws every row; an empty list clears every flag. Example: selected ids a and b,
     * status b: comparing with a writes false, comparing with b writes true and breaks, so a match
     * is never overwritten by a later mismatch.
     */
    public void checkSelected(List<Status> selectedList) {
        if (data == null) {
            return;
        }
        for (Status status : data) {
            if (status == null) {
                continue;
            }
            if (selectedList.size() == 0) {
                status.isSelected = false;
                continue;
            }
            for (Status selected : selectedList) {
                if (selected._id.equals(status._id)) {
                    status.isSelected = true;
                    break;
                } else {
                    status.isSelected = false;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the contents in place; a null argument is ignored and the current rows stay.
     */
    public void setData(List<Status> data) {
        if (data == null) {
            return;
        }
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        // Copying first keeps the items when the caller passes this adapter's own list, which
        // clear() would otherwise empty before addAll runs.
        List<Status> items = new ArrayList<>(data);
        this.data.clear();
        this.data.addAll(items);
        notifyDataSetChanged();
    }

    public void addData(List<Status> data) {
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        // The old size is the first new position: with 5 rows and 3 added, positions 5 to 7 are
        // reported as inserted, so only those rows are animated in.
        int startPosition = this.data.size();
        this.data.addAll(data);
        notifyItemRangeInserted(startPosition, data.size());
    }

    /**
     * Appends the status when the list holds no equal element, then writes the passed instance
     * over the element found by indexOf and redraws all rows, so a matching object with newer
     * fields takes the old one's place.
     */
    public void updateOrAddItem(Status status) {
        if (status == null) {
            return;
        }
        if (!this.data.contains(status)) {
            this.data.add(status);
        }
        int position = this.data.indexOf(status);
        if (position != -1) {
            this.data.set(this.data.indexOf(status), status);
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_my_status, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Every branch below sets the visibility of all state and preview views, because a
        // recycled holder still shows whatever its previous row set.
        holder.statusModel = data.get(position);

        // status 1: sending, status 2: sending failed
        if (holder.statusModel.status == 1) {
            // Sending: only the progress bar and the gray sending text show; seen count, forward
            // and resend are hidden.
            holder.tvTime.setText(context.getString(R.string.sending___));
            holder.tvTime.setTextColor(context.getResources().getColor(R.color.best_gray));
            holder.seenCount.setVisibility(View.GONE);
            holder.btnForward.setVisibility(View.GONE);
            holder.btnResend.setVisibility(View.GONE);
            holder.pbSending.setVisibility(View.VISIBLE);
        } else if (holder.statusModel.status == 2) {
            // Failed: red text plus the resend button, which calls onItemResend for this row.
            holder.tvTime.setText(context.getString(R.string.sending_status_failed));
            holder.tvTime.setTextColor(context.getResources().getColor(R.color.red_color));
            holder.seenCount.setVisibility(View.GONE);
            holder.btnForward.setVisibility(View.GONE);
            holder.btnResend.setVisibility(View.VISIBLE);
            holder.pbSending.setVisibility(View.GONE);
        } else {
            // Sent: the formatted time, the seen count and the forward button show.
            holder.tvTime.setText(holder.statusModel.getFormattedTime());
            holder.tvTime.setTextColor(context.getResources().getColor(R.color.best_gray));
            holder.seenCount.setVisibility(View.VISIBLE);
            holder.btnForward.setVisibility(View.VISIBLE);
            holder.btnResend.setVisibility(View.GONE);
            holder.pbSending.setVisibility(View.GONE);

            // A missing seenBy list counts as zero viewers.
            int seenSize = holder.statusModel.seenBy != null ? holder.statusModel.seenBy.size() : 0;
            {

                Drawable drawable = null;
                // With read receipts turned off and no recorded viewers, the disabled-receipt icon
                // is shown; viewers already recorded still get the normal icon and their count.
                if (!PrivacyConfiguration.isReadReceiptEnabled() && seenSize == 0) {
                    drawable = context.getResources().getDrawable(R.drawable.ic_status_receipt_disabled_24);
                } else {
                    drawable = context.getResources().getDrawable(R.drawable.ic_views_24);
                }
                // mutate() gives this drawable its own state, so the color filter does not tint
                // other drawables loaded from the same resource.
                drawable = drawable.mutate();
                drawable.setColorFilter(context.getResources().getColor(R.color.default_color), PorterDuff.Mode.SRC_ATOP);
                holder.seenCount.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
                holder.seenCount.setText(String.valueOf(seenSize));
            }
        }

        // type 3: text, type 1: image, type 2: video
        if (holder.statusModel.type == 3) {
            // Text status: the circle shows the text on an oval in the chosen background color
            // with a 3-pixel white stroke.
            holder.tvStatusPreview.setVisibility(View.VISIBLE);
            holder.ivStatusPreview.setVisibility(View.GONE);

            holder.tvStatusPreview.setText(holder.statusModel.text);

            GradientDrawable mBackground = new GradientDrawable();
            mBackground.setShape(GradientDrawable.OVAL);
            // backgroundColor must be a valid index into backgroundColorsArray.
            mBackground.setColor(Color.parseColor(backgroundColorsArray[holder.statusModel.backgroundColor]));
            mBackground.setStroke(3, Color.WHITE);
            holder.tvStatusPreview.setBackground(mBackground);

            Typeface typeface = null;
            // Font 0 leaves the typeface null, which resets a recycled view to the default font
            // instead of keeping the previous row's font.
            if (holder.statusModel.font != 0) {
                typeface = ResourcesCompat.getFont(context, fontResourceArray[holder.statusModel.font]);
            }
            holder.tvStatusPreview.setTypeface(typeface);

        } else if (holder.statusModel.type == 1) {
            holder.tvStatusPreview.setVisibility(View.GONE);
            holder.ivStatusPreview.setVisibility(View.VISIBLE);
            // Image status: a local thumbnail file is used when it exists and is not empty;
            // otherwise the image loads from the URL built from fileId.
            if (!TextUtils.isEmpty(holder.statusModel.localThumbPath)) {
                File file = new File(holder.statusModel.localThumbPath);
                if (file.exists() && file.length() > 0) {
                    Glide.with(context).load(file).into(holder.ivStatusPreview);
                } else {
                    Glide.with(context).load(Utils.getFileUrlFromId(holder.statusModel.fileId)).into(holder.ivStatusPreview);
                }
            } else {
                Glide.with(context).load(Utils.getFileUrlFromId(holder.statusModel.fileId)).into(holder.ivStatusPreview);
            }
        } else if (holder.statusModel.type == 2){
            holder.tvStatusPreview.setVisibility(View.GONE);
            holder.ivStatusPreview.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(holder.statusModel.localThumbPath)) {
                File file = new File(holder.statusModel.localThumbPath);
                if (file.exists()  && file.length() > 0) {
                    Glide.with(context).load(file).into(holder.ivStatusPreview);
                } else {
                    Glide.with(context).load(Utils.getFileUrlFromId(holder.statusModel.thumbnailId)).into(holder.ivStatusPreview);
                }
            } else {
                Glide.with(context).load(Utils.getFileUrlFromId(holder.statusModel.thumbnailId)).into(holder.ivStatusPreview);
            }
        }

        // The badge mirrors the model's isSelected flag, which clicks, long presses and
        // checkSelected set.
        if (holder.statusModel.isSelected) {
            holder.selectedBadge.setVisibility(View.VISIBLE);
        } else {
            holder.selectedBadge.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * An inner class, so its click handlers can read the adapter's listener and multi-select flags
     * and call notifyItemChanged.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvTime;
        private ImageView ivStatusPreview;
        private TextView tvStatusPreview;
        private View selectedBadge;

        private TextView seenCount;
        private ImageButton btnForward;

        private ProgressBar pbSending;
        private ImageButton btnResend;

        /**
         * Set on every bind, so each click handler acts on the status the row currently shows.
         */
        Status statusModel;

        ViewHolder(View itemView) {
            super(itemView);
            tvTime = itemView.findViewById(R.id.tvTime);
            ivStatusPreview = itemView.findViewById(R.id.ivStatusPreview);
            tvStatusPreview = itemView.findViewById(R.id.tvStatusPreview);
            selectedBadge = itemView.findViewById(R.id.selectedBadge);

            seenCount = itemView.findViewById(R.id.seenCount);
            // This is the initial seen icon. onBindViewHolder replaces it whenever a sent status
            // is bound.
            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_views_24);
            drawable = drawable.mutate();
            drawable.setColorFilter(context.getResources().getColor(R.color.default_color), PorterDuff.Mode.SRC_ATOP);
            seenCount.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
            seenCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickedListener != null) {
                        onItemClickedListener.onItemSeenClick(statusModel);
                    }
                }
            });

            btnForward = itemView.findViewById(R.id.btnForward);
            btnForward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickedListener != null) {
                        onItemClickedListener.onItemForward(statusModel);
                    }
                }
            });

            pbSending = itemView.findViewById(R.id.pbSending);
            btnResend = itemView.findViewById(R.id.btnResend);
            btnResend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickedListener != null) {
                        onItemClickedListener.onItemResend(statusModel);
                    }
                }
            });

            itemView.setOnClickListener(v -> {
                if (onItemClickedListener != null) {
                    // Toggles and redraws only this row before the listener sees the model, so the
                    // listener reads the new isSelected value. Without a listener the tap does
                    // nothing at all.
                    if (isMultiSelectOn) {
                        statusModel.isSelected = !statusModel.isSelected;
                        notifyItemChanged(getAdapterPosition());
                    }
                    onItemClickedListener.onItemClicked(statusModel);
                }
            });

            itemView.setOnLongClickListener(v -> {
                // Returning false leaves the long press unconsumed.
                if (!canActivateMultiSelect) {
                    return false;
                }

                // Unlike a tap, a long press toggles selection even when no listener is set.
                statusModel.isSelected = !statusModel.isSelected;
                notifyItemChanged(getAdapterPosition());
                if (onItemClickedListener != null) {
                    onItemClickedListener.onItemLongClicked(statusModel);
                }
                return true;
            });
        }
    }

    /**
     * Copies the resource IDs out of the typed array; an entry that is not a resource reference
     * becomes 0. recycle() returns the array to the system and must come after the last read.
     */
    private void getFontArray(Context context) {
        TypedArray typedArray = context.getResources().obtainTypedArray(R.array.statusFontResources);

        fontResourceArray = new int[typedArray.length()];
        for (int i = 0; i < typedArray.length(); i++) {
            int id = typedArray.getResourceId(i, 0);
            fontResourceArray[i] = id;
        }
        typedArray.recycle();
    }

    private void getColorArray(Context context) {
        backgroundColorsArray = context.getResources().getStringArray(R.array.statusBackgroundColors);
    }

}
