/*
 * Notifications MenuManager sends after its popup is shown or dismissed.
 */
package com.ralvaza.kamapp.chat.menu;

public interface OnMenuManageListener {
    void onMenuOpened();
    void onMenuClosed();
}
