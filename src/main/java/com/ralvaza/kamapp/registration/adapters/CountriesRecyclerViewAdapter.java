/*
 * Shows a list of countries as one text row per entry, using each entry's display_name value, and
 * passes the tapped entry's map to a registered listener. The data list is both the source for the
 * rows and what getData returns. setData, addData and removeData change that list in place and
 * then tell RecyclerView what changed.
 */
package com.ralvaza.kamapp.registration.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvaza.kamapp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
Adapter for the list of countries
 */
public class CountriesRecyclerViewAdapter extends RecyclerView.Adapter<CountriesRecyclerViewAdapter.ViewHolder> {

    private List<Map<String, String>> data;
    private Context context;
    private OnItemClickedListener onItemClickedListener;

    public CountriesRecyclerViewAdapter(List<Map<String, String>> data, Context context) {
        this.data = data;
        this.context = context;
    }

    public void setListener(OnItemClickedListener onItemClickedListener) {
        this.onItemClickedListener = onItemClickedListener;
    }

    /**
     * Copies the incoming list before clearing so that passing the adapter's own list (for example
     * the one from getData) refills it instead of emptying it. A null field is replaced with an
     * empty list first.
     */
    public void setData(List<Map<String, String>> data) {
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        List<Map<String, String>> newData = new ArrayList<>(data);
        this.data.clear();
        this.data.addAll(newData);
        notifyDataSetChanged();
    }

    public void addData(List<Map<String, String>> data) {
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        // The size is read before appending so the inserted range starts at the old end: with 3
        // rows and 2 new ones this notifies positions 3 and 4.
        int retSize = this.data.size();
        this.data.addAll(data);
        notifyItemRangeInserted(retSize, data.size());
    }

    public void removeData() {
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        this.data.clear();
        notifyDataSetChanged();
    }

    public List<Map<String, String>> getData() {
        return data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_simple_string, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Map<String, String> country = data.get(position);
        holder.name.setText(country.get("display_name"));
        // The click handler is set again on every bind, so a recycled row reports the map for its
        // current position. With no listener set, taps do nothing.
        holder.parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickedListener != null) {
                    onItemClickedListener.onItemClicked(country);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        View parentView;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            parentView = view.findViewById(R.id.parentView);
        }
    }

    public interface OnItemClickedListener {
        void onItemClicked(Map<String, String> country);
    }

}
