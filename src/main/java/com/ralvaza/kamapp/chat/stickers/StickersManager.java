/*
 * Controls a sticker picker shown as a full-screen popup over the activity. A toggle requests
 * sticker categories from the server and opens the popup, which holds a row of category icons and
 * a ViewPager of category grids kept in step with each other. Page 0 is always the recent category
 * read from shared preferences, so icon indexes passed to clickOfCategory map to page and bar
 * child index plus one. Picking a sticker closes the popup, notifies the listener and refreshes
 * the recent page. Popup height and margins come from the stored keyboard height and from setters
 * fed by keyboard visibility.
 */
package com.ralvaza.kamapp.chat.stickers;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponse;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.models.GetStickersData;
import com.ralvaza.kamapp.models.StickerCategory;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsImage;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

public class StickersManager {

    // category bar and pages:
    private HorizontalScrollView hsvStickers;
    private LinearLayout llForStickersCategory;
    private ViewPager vpStickers;

    // popup window and its anchor:
    private PopupWindow popupWindow;
    private ViewGroup stickersRootLayout;
    private View stickersMain;

    public enum StickerState { OPENED , CLOSED , IN_ANIMATION }
    /**
     * Set to OPENED when the popup is shown and to CLOSED when it is dismissed; toggling, back
     * handling and keyboard changes branch on it.
     */
    private StickerState currentStickerState = StickerState.CLOSED;

    /**
     * Holds the last server response. It stays null until loadStickers succeeds, and while it is
     * null setStickers does nothing.
     */
    private GetStickersData stickersData;
    /**
     * The popup content height in pixels, seeded from the stored keyboard height.
     */
    private int menuHeight;
    private int menuBottomMargin = 0;
    private boolean isKeyboardShowing = false;

    private Activity activity;
    private OnStickersManageListener listener;
    /**
     * True when a stored recent category exists, in which case the pager stays on page 0 instead
     * of moving to page 1.
     */
    private boolean firstShowRecent = false;

    /**
     * Resolves the category bar, pager and scroll view from the layout inside the activity.
     * openMenu later rebinds these fields to the popup's own copies.
     */
    public StickersManager (Activity activity , int stickersMainId , OnStickersManageListener listener) {
        this.stickersMain = activity.findViewById(stickersMainId);
        this.llForStickersCategory = stickersMain.findViewById(R.id.llStickersCategory);
        this.vpStickers = stickersMain.findViewById(R.id.stickersViewPager);
        this.hsvStickers = stickersMain.findViewById(R.id.hvStickersCategory);

        this.menuHeight = KamappApplication.getEnterpriseSharedPreferences().getKeyboardHeight();

        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Returns true when the back press was handled by closing the open popup.
     */
    public boolean onBackPressed(){
        if(currentStickerState == StickerState.OPENED) {
            closeMenu();
            return true;
        } else {
            return false;
        }
    }

    public void openMenu(){
        if(currentStickerState == StickerState.OPENED)
            return;

        // Inflates with the context of the stickers layout's grandparent, so stickersMain must sit
        // at least two levels deep in the view tree.
        View popupView = LayoutInflater.from(((View)stickersMain.getParent().getParent()).getContext()).inflate(R.layout.layout_stickers_menu, null , false);
        stickersRootLayout = popupView.findViewById(R.id.stickersRootLayout);
        // Tapping the root area outside the panel closes the popup.
        stickersRootLayout.setOnClickListener((v)-> closeMenu());

        // From here on these fields point at the popup's views, so setStickers, paging and
        // highlighting act on what is visible.
        this.llForStickersCategory = popupView.findViewById(R.id.llStickersCategory);
        this.vpStickers = popupView.findViewById(R.id.stickersViewPager);
        this.hsvStickers = popupView.findViewById(R.id.hvStickersCategory);

        // This local shadows the field. The field remains the anchor passed to showAtLocation
        // below.
        RelativeLayout stickersMain = popupView.findViewById(R.id.stickersMain);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) stickersMain.getLayoutParams();
        // Without the keyboard, the panel gets 20px side margins and a bottom margin of
        // menuBottomMargin + 80px, for example 180px when the margin is 100. With the keyboard
        // showing, only the height is set and the inflated margins stay.
        if(!isKeyboardShowing) {
            layoutParams.height = menuHeight;
            layoutParams.setMargins(20 , 0 , 20 , menuBottomMargin + 80);
        } else {
            layoutParams.height = menuHeight;
        }
        stickersMain.setLayoutParams(layoutParams);

        // If data is already loaded this fills the categories now. On the first toggle the request
        // is usually still pending, and loadStickers' callback calls setStickers again when the
        // data arrives.
        setStickers();

        // width and height
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Not focusable, so the popup does not take focus from the activity window.
        popupWindow.setFocusable(false);
        popupWindow.setBackgroundDrawable(null);
        // Anchored on the in-activity stickers layout (the field, not the local above) and shown
        // at the bottom of that window.
        popupWindow.showAtLocation(this.stickersMain, Gravity.BOTTOM, 0, 0);

        currentStickerState = StickerState.OPENED;
        listener.onStickersOpened();

    }

    /**
     * Acts only while a popup is showing, so repeated calls notify the listener at most once per
     * opening.
     */
    public void closeMenu(){
        if(this.popupWindow!=null && popupWindow.isShowing()){
            currentStickerState = StickerState.CLOSED;
            popupWindow.dismiss();
            listener.onStickersClosed();
        }
    }

    public void onStickersToggle(){

        // Every opening re-requests stickers from the server before showing. Any state other than
        // OPENED or CLOSED is ignored.
        if(currentStickerState == StickerState.CLOSED){
            loadStickers();
            openMenu();
        }
        else if(currentStickerState == StickerState.OPENED){
            closeMenu();
        }

    }

    public void setStickers(){
        if(stickersData == null)
            return;

        // remove old categories, keeping the first (recent) one
        llForStickersCategory.removeViews(1 , llForStickersCategory.getChildCount() - 1);
        firstShowRecent = true;

        // init recent
        StickerCategory recent = KamappApplication.getEnterpriseSharedPreferences().getStickersLikeObject();
        if(recent == null) {
            recent = new StickerCategory();
            recent.list = new ArrayList<>();
            firstShowRecent = false;
        }

        // Copied so that inserting recent at index 0 leaves the server list unchanged.
        ArrayList<StickerCategory> stickers = new ArrayList<>(stickersData.data.stickers);
        stickers.add(0, recent);

        // set stickers categories
        int i=0;
        // Only categories with a title picture get an icon. Their click indexes count pictured
        // categories from 0, and clickOfCategory maps index i to page i + 1.
        for(StickerCategory category : stickers){
            if(category.mainTitlePic != null) {
                final int j = i++;

                ImageView stickerCategory = new ImageView(activity);
                llForStickersCategory.addView(stickerCategory);

                // Icons are 40dp square with 5dp padding, for example 120px and 15px at density
                // 3.0.
                float sideImage = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP , 40 , activity.getResources().getDisplayMetrics());
                float padding = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP , 5 , activity.getResources().getDisplayMetrics());
                stickerCategory.getLayoutParams().height = (int)sideImage;
                stickerCategory.getLayoutParams().width = (int)sideImage;
                stickerCategory.setPadding((int) padding,(int) padding,(int) padding,(int) padding);
                stickerCategory.setScaleType(ImageView.ScaleType.FIT_CENTER);
                stickerCategory.setBackgroundResource(R.drawable.selector_stickers_category);

                UtilsImage.setImage(Utils.getUrlForStickers(category.mainTitlePic) , stickerCategory , true);

                stickerCategory.setOnClickListener((v)-> clickOfCategory(j));
            }
        }

        // select recent
        llForStickersCategory.getChildAt(0).setSelected(true);
        // Child 0 maps to -1, so clickOfCategory shows page 0 and highlights child 0.
        llForStickersCategory.getChildAt(0).setOnClickListener((v)-> clickOfCategory(-1));

        // set stickers view page
        try {
            StickersViewPagerAdapter adapter =
                new StickersViewPagerAdapter(stickers, (sticker)->{
                    // Toggling here closes the open popup before the listener is told, then the
                    // recent page is reloaded from preferences.
                    onStickersToggle();
                    if(listener!=null) {
                        listener.onStickerSelected(sticker);
                        refreshRecent();
                    }
                });
            vpStickers.setAdapter(adapter);
            vpStickers.addOnPageChangeListener(onPageChanged);

            // With no stored recent stickers, the pager starts on the first server category if
            // there is one.
            if(!firstShowRecent && adapter.getCount() > 1)
                vpStickers.setCurrentItem(1);

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Index i shows page i + 1 and highlights bar child i + 1, because page 0 and child 0 are the
     * recent category. For example, i = -1 shows recent and i = 2 shows page 3.
     */
    public void clickOfCategory(int i){
        vpStickers.setCurrentItem(i + 1);
        selectStickersPack(i);
    }

    private ViewPager.OnPageChangeListener onPageChanged = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        @Override
        public void onPageScrollStateChanged(int state) {}

        @Override
        public void onPageSelected(int position) {
            // Page p highlights bar child p through selectStickersPack(p - 1).
            selectStickersPack(position - 1);

            float sideImage = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP , 40 , activity.getResources().getDisplayMetrics());
            // From page 4 onward the bar scrolls to position × 40dp, for example 400px for page 5
            // at density 2.0. Earlier pages reset the scroll to the start.
            if(position >= 4)
                hsvStickers.smoothScrollTo((int) (sideImage * position) , 0);
            else
                hsvStickers.smoothScrollTo(0 , 0);
        }
    };

    /**
     * Clears every icon's selected state, then selects child i + 1 if it exists. An out-of-range
     * index leaves no icon selected.
     */
    public void selectStickersPack (int i){
        for(int j=0 ; j<llForStickersCategory.getChildCount() ; j++)
            llForStickersCategory.getChildAt(j).setSelected(false);

        View selected = llForStickersCategory.getChildAt(i+1);
        if(selected != null)
            selected.setSelected(true);
    }

    /**
     * Needs setStickers to have installed the pager adapter first. It rereads the recent stickers
     * and pushes them into the recent page.
     */
    public void refreshRecent(){
        StickerCategory recent = KamappApplication.getEnterpriseSharedPreferences().getStickersLikeObject();
        StickersViewPagerAdapter adapter = (StickersViewPagerAdapter) vpStickers.getAdapter();
        adapter.refreshRecent(recent);
    }

    /**
     * Changes the in-activity layout's params without requesting a layout. The popup picks up the
     * stored value on the next openMenu.
     */
    public void setMenuHeight(int menuHeight) {
        this.menuHeight = menuHeight;
        stickersMain.getLayoutParams().height = menuHeight;
    }

    /**
     * Takes effect on the next openMenu while the keyboard is hidden.
     */
    public void setMenuBottomMargin(int menuBottomMargin) {
        this.menuBottomMargin = menuBottomMargin;
    }

    /**
     * Hiding the keyboard while the popup is open closes the popup.
     */
    public void setKeyboardShowing(boolean showing){
        this.isKeyboardShowing = showing;
        if(currentStickerState == StickerState.OPENED && !isKeyboardShowing)
            closeMenu();
    }

    /*
     * server request:
     */

    private void loadStickers(){

        // Requests sticker data with the activity's headers, and onNewToken repeats the same
        // request. On success the response body replaces stickersData and the popup's categories
        // are rebuilt.
        RetrofitClient.kamapp().getStickers(NetworkUtils.getHeaders(activity)).enqueue(new CustomResponse<GetStickersData>(activity , false , false) {
            @Override
            public void onNewToken() { loadStickers(); }

            @Override
            public void onCustomSuccess(Call<GetStickersData> call, Response<GetStickersData> response) {
                super.onCustomSuccess(call, response);
                if(activity != null) {
                    stickersData = response.body();
                    setStickers();
                }
            }
        });

    }

}
