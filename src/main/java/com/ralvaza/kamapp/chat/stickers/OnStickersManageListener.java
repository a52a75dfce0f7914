/*
 * Callbacks a StickersManager user receives when a sticker is picked and when the sticker popup
 * opens or closes.
 */
package com.ralvaza.kamapp.chat.stickers;

import com.ralvaza.kamapp.models.Sticker;

public interface OnStickersManageListener {
    void onStickerSelected (Sticker sticker);
    void onStickersOpened();
    void onStickersClosed();
}
