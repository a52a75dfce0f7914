/*
 * Shows a chat attachment menu as a full-screen popup anchored at the bottom of an activity view,
 * and hides it again. openMenu inflates a fresh layout on each open, wires six buttons to
 * OnMenuButtonsListener, sizes the panel, shows the popup and then calls OnMenuManageListener;
 * closeMenu dismisses it and reports back. currentMenuState stops a second popup from opening, and
 * back presses, toggles and keyboard changes all close through closeMenu. Height, margin and
 * keyboard values are read only when the next openMenu builds the panel.
 */
package com.ralvaza.kamapp.chat.menu;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.utils.AnimationUtils;

public class MenuManager {

    /**
     * Panel height given to the menu on each open, first taken from the stored keyboard height.
     */
    private int menuHeight;
    private int menuBottomMargin = 0;
    private MenuState currentMenuState = MenuState.CLOSED;
    /**
     * Anchor view: its parent's context inflates the menu, the popup is placed at the bottom
     * relative to it, and setMenuHeight resizes it.
     */
    private View menuMain;
    private PopupWindow popupWindow;
    private ViewGroup menuRootLayout;
    private LinearLayout file, camera, gallery, video, location, contact;

    private OnMenuManageListener listener;
    private OnMenuButtonsListener buttonsListener;

    private boolean isKeyboardShowing = false;

    private boolean showOnlyOverKeyboard;

    /**
     * menuMainViewId must resolve in the activity's current layout, because openMenu and
     * setMenuHeight dereference menuMain.
     */
    public MenuManager(Activity activity, int menuMainViewId, OnMenuManageListener listener, boolean showOnlyOverKeyboard, OnMenuButtonsListener buttonsListener) {
        this.menuMain = activity.findViewById(menuMainViewId);
        this.menuHeight = KamappApplication.getEnterpriseSharedPreferences().getKeyboardHeight();
        this.listener = listener;
        this.buttonsListener = buttonsListener;
        this.showOnlyOverKeyboard = showOnlyOverKeyboard;
    }

    /**
     * Returns true only when an open menu was closed, so the caller can treat the back press as
     * consumed.
     */
    public boolean onBackPressed() {
        if (currentMenuState == MenuState.OPENED) {
            closeMenu();
            return true;
        }

        return false;
    }

    public void openMenu() {
        // Without this early return, a second popup would be stacked over the first.
        if (currentMenuState == MenuState.OPENED) {
            return;
        }

        View menuView = LayoutInflater.from(((View) menuMain.getParent()).getContext()).inflate(R.layout.layout_chat_attachment_menu, null, false);
        menuRootLayout = (ViewGroup) menuView.findViewById(R.id.menuRootLayout);
        // The root fills the whole popup, so a tap that no button consumes closes the menu.
        menuRootLayout.setOnClickListener(view -> {
            closeMenu();
        });

        file = (LinearLayout) menuRootLayout.findViewById(R.id.file);
        camera = (LinearLayout) menuRootLayout.findViewById(R.id.camera);
        gallery = (LinearLayout) menuRootLayout.findViewById(R.id.gallery);
        video = (LinearLayout) menuRootLayout.findViewById(R.id.video);
        location = (LinearLayout) menuRootLayout.findViewById(R.id.location);
        contact = (LinearLayout) menuRootLayout.findViewById(R.id.contact);

        // These clicks only forward to buttonsListener and leave the menu open.
        file.setOnClickListener(view -> buttonsListener.onFileClicked());
        camera.setOnClickListener(view -> buttonsListener.onCameraClicked());
        gallery.setOnClickListener(view -> buttonsListener.onGalleryClicked());
        video.setOnClickListener(view -> buttonsListener.onVideoClicked());
        location.setOnClickListener(view -> buttonsListener.onLocationClicked());
        contact.setOnClickListener(view -> buttonsListener.onContactClicked());

        RelativeLayout menuLayout = menuView.findViewById(R.id.menuMain);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menuLayout.getLayoutParams();
        // Over the keyboard the panel only takes menuHeight. Otherwise it also gets margins: with
        // menuBottomMargin 100, the bottom margin is 180.
        if (isKeyboardShowing || showOnlyOverKeyboard) {
            params.height = menuHeight;
        } else {
            params.height = menuHeight;

            // Without the keyboard the menu floats above the input area with side margins
            int leftMargin = 20;
            int rightMargin = 20;
            int topMargin = 0;
            int bottomMargin = menuBottomMargin + 80;
            params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        }

        menuLayout.setLayoutParams(params);

        // Full-screen size lets the root catch outside taps. A non-focusable popup leaves input
        // focus with the window below, so back presses come through onBackPressed instead.
        popupWindow = new PopupWindow(menuView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(false);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.showAtLocation(menuMain, Gravity.BOTTOM, 0, 0);
        currentMenuState = MenuState.OPENED;

        listener.onMenuOpened();
    }

    /**
     * Each button appears after its own delay: gallery and contact at 150, camera and location at
     * 175, file and video at 200.
     */
    protected void handleButtonsOnOpen() {
        singleButtonAnimationOn(file, 200);
        singleButtonAnimationOn(camera, 175);
        singleButtonAnimationOn(gallery, 150);
        singleButtonAnimationOn(video, 200);
        singleButtonAnimationOn(location, 175);
        singleButtonAnimationOn(contact, 150);
    }

    protected void singleButtonAnimationOn(View view, int delay) {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.VISIBLE);
                AnimationUtils.scale(view, 0.6f, 1f, 150, null);
            }
        }, delay);
    }

    public void closeMenu() {
        // If nothing is showing, this does nothing and the listener is not called, so repeated
        // calls are harmless.
        if (popupWindow != null && popupWindow.isShowing()) {
            currentMenuState = MenuState.CLOSED;
            popupWindow.dismiss();
            listener.onMenuClosed();
        }
    }

    public void onMenuToggle() {
        if (currentMenuState == MenuState.CLOSED) {
            openMenu();
        } else if (currentMenuState == MenuState.OPENED) {
            closeMenu();
        }
    }

    /**
     * All six buttons become invisible together after the same 400 delay.
     */
    protected void handleButtonsOnClose() {
        singleButtonAnimationOff(location, 400);
        singleButtonAnimationOff(video, 400);
        singleButtonAnimationOff(gallery, 400);
        singleButtonAnimationOff(contact, 400);
        singleButtonAnimationOff(camera, 400);
        singleButtonAnimationOff(file, 400);
    }

    protected void singleButtonAnimationOff(View view, int delay) {
        // INVISIBLE keeps each button's layout space, so the panel does not reflow.
        new Handler().postDelayed(() -> view.setVisibility(View.INVISIBLE), delay);
    }

    /**
     * An open popup keeps its size; the new height applies at the next openMenu, while the
     * anchor's params change now.
     */
    public void setMenuHeight(int menuHeight) {
        this.menuHeight = menuHeight;
        menuMain.getLayoutParams().height = menuHeight;
    }

    /**
     * Read only in openMenu's branch for a hidden keyboard that is not forced over the keyboard.
     */
    public void setMenuBottomMargin(int menuBottomMargin) {
        this.menuBottomMargin = menuBottomMargin;
    }

    public void setKeyboardShowing(boolean keyboardShowing) {
        isKeyboardShowing = keyboardShowing;

        // The open panel was sized for the old keyboard state, so it is closed; reopening rebuilds
        // it with the new branch.
        if (currentMenuState == MenuState.OPENED) {
            closeMenu();
        }
    }

    public enum MenuState {OPENED, CLOSED, IN_ANIMATION}
}
