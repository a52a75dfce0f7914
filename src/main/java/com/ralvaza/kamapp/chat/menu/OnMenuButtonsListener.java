/*
 * Click callbacks for the six attachment buttons in MenuManager's popup.
 */
package com.ralvaza.kamapp.chat.menu;

public interface OnMenuButtonsListener {
    void onGalleryClicked();
    void onCameraClicked();
    void onContactClicked();
    void onFileClicked();
    void onVideoClicked();
    void onLocationClicked();
}
