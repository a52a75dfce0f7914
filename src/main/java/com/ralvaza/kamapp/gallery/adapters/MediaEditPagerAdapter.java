/*
 * Builds one editing page per GalleryFile for a ViewPager: image entries get FragmentEditImage,
 * and every other type gets FragmentEditVideo. It also gives PagerSlidingTabStrip a thumbnail and
 * a type for each tab. The list passed to the constructor is held by reference, so changes made
 * through the adapter also change the caller's list. The fragment that the pager last made primary
 * is what onUndo and setItemImage act on.
 */
package com.ralvaza.kamapp.gallery.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.ralvaza.kamapp.gallery.GalleryActivity;
import com.ralvaza.kamapp.gallery.fragments.BaseMediaPagerFragment;
import com.ralvaza.kamapp.gallery.fragments.FragmentEditImage;
import com.ralvaza.kamapp.gallery.fragments.FragmentEditVideo;
import com.ralvaza.kamapp.gallery.models.GalleryFile;
import com.ralvaza.kamapp.gallery.views.PagerSlidingTabStrip;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaEditPagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.ImageTabProvider {

    private List<GalleryFile> data;
    private BaseMediaPagerFragment currentFragment;
    /**
     * The value -1 is handed to each video page until setMaxVideoLength is called. Only pages that
     * getItem builds after that call receive the new value.
     */
    private int maxVideoLength = -1;


    public MediaEditPagerAdapter(FragmentManager fragmentManager, ArrayList<GalleryFile> data) {
        super(fragmentManager);
        this.data = data;
    }

    public List<GalleryFile> getData() {
        return data;
    }

    @Override
    public BaseMediaPagerFragment getItem(int i) {
        if (data.get(i).fileType == GalleryFile.Type.IMAGE) {
            return FragmentEditImage.newInstance(data.get(i));
        }
        return FragmentEditVideo.newInstance(data.get(i), maxVideoLength);
    }

    /**
     * FragmentStatePagerAdapter keeps its fragments by index, so a page cannot move: as in
     * MediaPreviewPagerAdapter, every fragment is rebuilt on each notifyDataSetChanged. This keeps
     * deletions from showing stale pages.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (currentFragment != object) {
            // The cast holds because getItem only returns BaseMediaPagerFragment subclasses.
            currentFragment = (BaseMediaPagerFragment) object;
        }
        super.setPrimaryItem(container, position, object);
    }

    public void deleteItemAtPosition(int position) {
        // List.remove throws IndexOutOfBoundsException for a position outside 0..size-1, and it
        // also shrinks the caller's list.
        data.remove(position);
        notifyDataSetChanged();
    }

    public BaseMediaPagerFragment getCurrentFragment() {
        return currentFragment;
    }

    public void setData(List<GalleryFile> data) {
        // A null or empty list is ignored, so this can never clear the pager. Otherwise the held
        // list is emptied and refilled in place rather than replaced.
        if (data != null && data.size() > 0) {
            this.data.clear();
            this.data.addAll(data);
            notifyDataSetChanged();
        }
    }

    public void addData(List<GalleryFile> data) {
        if (data != null && data.size() > 0) {
            this.data.addAll(data);
            notifyDataSetChanged();
        }
    }

    public void setItem(int position, GalleryFile mediaFile) {
        // A position of -1 is skipped here and in the accessors below. Any other index outside the
        // list throws from the list itself.
        if (mediaFile != null && position != -1) {
            data.set(position, mediaFile);
            notifyDataSetChanged();
        }
    }

    public void setItemImage(int position, String image) {
        // The position is only compared with -1. The image goes to whichever fragment is primary,
        // and only if that fragment is an image page; the data list is not changed.
        if (image != null && position != -1) {
            if (currentFragment instanceof FragmentEditImage) {
                ((FragmentEditImage) currentFragment).setImage(image, true);
            }
        }
    }

    public void setItemDescription(int position, String desc) {
        if (desc != null && position != -1) {
            data.get(position).description = desc;
        }
    }

    public String getItemDescription(int position) {
        return position != -1 ? data.get(position).description : "";
    }

    public String getItemColorSelection(int position) {
        // The int color is returned as text, e.g. a stored 5 comes back as "5".
        return position != -1 ? String.valueOf(data.get(position).pickedColor) : "";
    }

    public void setItemColorSelection(int position, int colorSelection) {
        if (position != -1) {
            data.get(position).pickedColor = colorSelection;
        }
    }

    public void onUndo() {
        if (currentFragment != null) {
            currentFragment.onUndo();
        }
    }

    public void setMaxVideoLength(int maxVideoLength) {
        this.maxVideoLength = maxVideoLength;
    }

    @Override
    public String getPageImageUrl(int position) {
        // Images use their own path as the tab image. Other files look for a cached file named
        // after their _id under the gallery cache path, e.g. <cache>/42 for _id 42, and give null
        // when that file does not exist.
        if (data.get(position).fileType == GalleryFile.Type.IMAGE) {
            return data.get(position).path;
        } else {
            String path = GalleryActivity.getGalleryCachePath() + "/" + data.get(position)._id;
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public GalleryFile.Type getPageType(int position) {
        return data.get(position).fileType;
    }
}
