/*
 * Binds call-log entries to list rows. Each row shows the other party's name, an avatar, a
 * call-type icon, a coloured arrow and a line of date plus call time. The name comes back
 * asynchronously from the contacts singleton and falls back to the raw phone number. All entries
 * live in one list field: the four data methods change it in place and then notify RecyclerView,
 * and the view holder's click handlers read the same list by adapter position. The optional
 * listener gets row clicks, long presses and taps on the call-type icon.
 */
package com.ralvaza.kamapp.home.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.contacts.ContactsSingleton;
import com.ralvaza.kamapp.models.CallLogModel;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsImage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CallLogsRecyclerViewAdapter extends RecyclerView.Adapter<CallLogsRecyclerViewAdapter.ViewHolder> {

    private OnItemClickedListener onItemClickedListener;
    /**
     * Shared by binding, the data methods and the click handlers. The constructor keeps the
     * caller's list itself, so setData and addData change that same list object when it is
     * non-null.
     */
    private List<CallLogModel> data;
    private Context context;

    public CallLogsRecyclerViewAdapter(List<CallLogModel> data, Context context) {
        this.data = data;
        this.context = context;
    }

    public void setListener(OnItemClickedListener onItemClickedListener) {
        this.onItemClickedListener = onItemClickedListener;
    }

    /**
     * Clears and refills the held list, then redraws every row, instead of replacing the
     * reference.
     */
    public void setData(List<CallLogModel> data) {
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Only the new tail is announced. With 5 held items and 3 added, the insert is reported at
     * start 5 with count 3, covering positions 5 to 7.
     */
    public void addData(List<CallLogModel> data) {
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        int oldSize = this.data.size();
        this.data.addAll(data);
        notifyItemRangeInserted(oldSize, data.size());
    }

    public void clearData(){
        this.data.clear();
        notifyDataSetChanged();
    }

    public void removeCallLog(CallLogModel callLogModel) {
        this.data.remove(callLogModel);
        notifyDataSetChanged();
    }

    public List<CallLogModel> getData() {
        return data;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_call_log, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CallLogModel callLog = data.get(position);
        // The name is set inside the callback, so it shows once the lookup reports back. A null
        // contact means the number itself is displayed.
        ContactsSingleton.getInstance().getContactWithFormattedNumber(callLog.targetUser.phoneNumber, new ContactsSingleton.GetContact() {
            @Override
            public void getContact(ContactModel contactModel) {
                String name;// the display name of the target user
                if (contactModel != null)
                    name = contactModel.displayName;
                else
                    name = callLog.targetUser.phoneNumber;

                holder.name.setText(name);
            }
        });

        String avatarUrl = Utils.getAvatarUrl(callLog.targetUser);
        // The image is loaded only when the URL is non-empty and the user's profile-picture flag
        // allows it. Otherwise the default contact drawable is set directly.
        if (avatarUrl.length() > 0 && callLog.targetUser.shouldShowProfilePicture()) {
            // Clearing first stops a reused holder from showing the previous row's picture while
            // the new one loads.
            holder.avatar.setImageDrawable(null);
            UtilsImage.setImage(avatarUrl, holder.avatar, true, holder.progressForAvatar, null, R.drawable.ic_avatar_contact);
        } else {
            holder.avatar.setImageResource(R.drawable.ic_avatar_contact);
        }

        // A callType of 2 gets the video icon; every other value gets the voice-call icon.
        if (callLog.callType == 2)
            holder.ivCallType.setImageResource(R.drawable.ic_video_default_24);
        else
            holder.ivCallType.setImageResource(R.drawable.ic_call_default_24);

        // set other details

        if (callLog.isMeInitiator) {
            // For calls the user started, statuses 2, 4 and 7 get the red outgoing arrow, while 3
            // and any other value get the green one.
            if (callLog.callStatus == 2)
                holder.callOtherDetails.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call_made_red_18, 0, 0, 0);
            else if (callLog.callStatus == 4)
                holder.callOtherDetails.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call_made_red_18, 0, 0, 0);
            else if (callLog.callStatus == 3)
                holder.callOtherDetails.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call_made_green_18, 0, 0, 0);
            else if (callLog.callStatus == 7)
                holder.callOtherDetails.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call_made_red_18, 0, 0, 0);
            else
                holder.callOtherDetails.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call_made_green_18, 0, 0, 0);

        } else {
            // For incoming calls, statuses 4, 6 and 3 get the red incoming arrow; every other
            // value gets the green one.
            if (callLog.callStatus == 4)
                holder.callOtherDetails.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call_received_red_18, 0, 0, 0);
            else if (callLog.callStatus == 6)
                holder.callOtherDetails.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call_received_red_18, 0, 0, 0);
            else if (callLog.callStatus == 3)
                holder.callOtherDetails.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call_received_red_18, 0, 0, 0);
            else
                holder.callOtherDetails.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call_received_green_18, 0, 0, 0);

        }

        holder.callOtherDetails.setText(generateOtherDetails(callLog, context));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * An inner, non-static class, so its click handlers can reach the adapter's listener and data
     * list.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView callOtherDetails;
        ProgressBar progressForAvatar;
        ImageView avatar;
        RelativeLayout parentView;
        ImageView ivCallType;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.nameOfUser);
            callOtherDetails = itemView.findViewById(R.id.callOtherDetailsTV);
            progressForAvatar = itemView.findViewById(R.id.avatarProgressBar);
            avatar = itemView.findViewById(R.id.avatar);
            parentView = itemView.findViewById(R.id.parentView);
            parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time instead of being captured at bind time,
                    // so it still matches after inserts or removals. NO_POSITION, which means the
                    // item is gone or not yet laid out, is ignored.
                    int position = getAdapterPosition();
                    if (onItemClickedListener != null && position != RecyclerView.NO_POSITION)
                        onItemClickedListener.onItemClicked(data.get(position));
                }
            });
            // The press counts as handled even when no listener is set or the position is invalid.
            parentView.setOnLongClickListener(view -> {
                int position = getAdapterPosition();
                if (onItemClickedListener != null && position != RecyclerView.NO_POSITION)
                    onItemClickedListener.onItemLongClicked(data.get(position));
                // Returning true marks the long press as consumed.
                return true;
            });
            ivCallType = itemView.findViewById(R.id.ivCallType);
            ivCallType.setOnClickListener(view -> {
                int position = getAdapterPosition();
                if (onItemClickedListener != null && position != RecyclerView.NO_POSITION)
                    onItemClickedListener.onCallButton(data.get(position));
            });
        }
    }


    /**
     * Joins the day text and the call time, for example the "today" string, then ", ", then
     * getCallTime().
     */
    private String generateOtherDetails(CallLogModel callLog, Context context) {
        String date = generateDateCall(callLog.timeOfCall, context.getResources());
        return date + ", " + callLog.getCallTime();
    }

    /**
     * Returns "today" or "yesterday" text, else a formatted date. The year test below uses the
     * current year, so a call from an earlier year gets the "d/M/yy" format.
     */
    private String generateDateCall(long timeMillis, Resources res) {
        Calendar today = Calendar.getInstance();
        Calendar callDate = Calendar.getInstance();
        callDate.setTimeInMillis(timeMillis);
        // Both year and day of year must match, so the same calendar day in another year doesn't
        // count as today.
        if (today.get(Calendar.YEAR) == callDate.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == callDate.get(Calendar.DAY_OF_YEAR))
            return res.getString(R.string.today);
        // add() rolls the year over as well, so on January 1 this checks December 31 of the
        // previous year.
        today.add(Calendar.DAY_OF_YEAR, -1); // subtract a day
        if (today.get(Calendar.YEAR) == callDate.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == callDate.get(Calendar.DAY_OF_YEAR))
            return res.getString(R.string.yesterday);
        // A fresh instance is needed because today has been moved back a day. On January 1, a call
        // from December 20 would otherwise match the shifted year and get "MMMM d".
        if (Calendar.getInstance().get(Calendar.YEAR) != callDate.get(Calendar.YEAR))
            return Utils.generateDate("d/M/yy", timeMillis);
        else
            return Utils.generateDate("MMMM d", timeMillis);
    }

    /**
     * All three callbacks receive the model at the clicked row's current position.
     */
    public interface OnItemClickedListener {
        public void onItemClicked(CallLogModel callLogModel);

        public void onCallButton(CallLogModel callLogModel);

        public void onItemLongClicked(CallLogModel callLogModel);
    }
}
