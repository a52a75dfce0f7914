/*
 * Builds one preview page per Message for a ViewPager, choosing an image, video or audio fragment
 * from the message type and the attached file's MIME type. Like the edit adapter, it tracks the
 * primary fragment through setPrimaryItem. It rebuilds all pages after each notifyDataSetChanged,
 * because getItemPosition answers POSITION_NONE. The list given to the constructor may be null:
 * getCount treats that as zero pages, and setData creates a list on first use.
 */
package com.ralvaza.kamapp.gallery.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.ralvaza.kamapp.gallery.fragments.BaseMediaPagerFragment;
import com.ralvaza.kamapp.gallery.fragments.FragmentPreviewAudio;
import com.ralvaza.kamapp.gallery.fragments.FragmentPreviewImage;
import com.ralvaza.kamapp.gallery.fragments.FragmentPreviewVideo;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MediaPreviewPagerAdapter extends FragmentStatePagerAdapter {

    private List<Message> data;
    private BaseMediaPagerFragment currentFragment;


    public MediaPreviewPagerAdapter(FragmentManager fragmentManager, List<Message> data) {
        super(fragmentManager);
        this.data = data;
    }

    public List<Message> getData() {
        return data;
    }

    @Override
    public BaseMediaPagerFragment getItem(int i) {
        // The checks run in order, so a message of type 6 becomes an image page whatever its MIME
        // type. A MIME type that matches none of the three checks yields null.
        if (data.get(i).type == 6 ||
                Utils.isMimeTypeImage(data.get(i).file.file.mimeType)) {
            return FragmentPreviewImage.newInstance(data.get(i), data.get(i)._id);
        } else if (Utils.isMimeTypeVideo(data.get(i).file.file.mimeType)) {
            return FragmentPreviewVideo.newInstance(data.get(i));
        } else if (Utils.isMimeTypeAudio(data.get(i).file.file.mimeType)) {
            return FragmentPreviewAudio.newInstance(data.get(i));
        }
        return null;
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (currentFragment != object) {
            currentFragment = (BaseMediaPagerFragment) object;
        }
        super.setPrimaryItem(container, position, object);
    }

    public void deleteItemAtPosition(int position) {
        data.remove(position);
        notifyDataSetChanged();
    }

    public BaseMediaPagerFragment getCurrentFragment() {
        return currentFragment;
    }

    public Message getMessageAtPosition(int position) {
        return data.get(position);
    }

    /**
     * Unlike addData, this always clears and always notifies, so passing a null or empty list
     * empties the pager.
     */
    public void setData(List<Message> data) {
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        this.data.clear();
        if (data != null && data.size() > 0) {
            this.data.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void addData(List<Message> data) {
        if (data != null && data.size() > 0) {
            this.data.addAll(data);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
