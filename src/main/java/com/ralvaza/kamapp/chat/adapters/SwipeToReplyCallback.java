/*
 * Turns a rightward swipe on a chat message into a reply gesture without removing the item.
 * ItemTouchHelper reports swipe offsets to onChildDraw, which draws a reply icon that fades in,
 * caps how far the message can move and sets isSwiped once the cap is passed. A touch listener
 * placed on the RecyclerView during the swipe watches for the finger lifting; it sets swipeBack,
 * and on release past the cap it asks the adapter to start a reply. convertToAbsoluteDirection
 * reads swipeBack so that the released item returns to place instead of completing the swipe.
 */
package com.ralvaza.kamapp.chat.adapters;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvaza.kamapp.R;

/**
 * The fields are shared between the drawing callback and the touch listener: isSwiped records
 * whether the last frame went past the drag cap, and swipeBack records that the finger has lifted
 * or the gesture was cancelled.
 */
public class SwipeToReplyCallback extends ItemTouchHelper.Callback {
    private Drawable icon;
    private Paint paint;
    private RectF bgRect;
    private boolean swipeBack;
    private boolean isSwiped = false;
    private ChatAdapter messageAdapter;

    public SwipeToReplyCallback(ChatAdapter messageAdapter) {
        this.bgRect = new RectF();
        this.messageAdapter = messageAdapter;

        paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        // The paint fills the circle behind the icon, and its alpha is changed each frame together
        // with the icon's.
        paint.setColor(ContextCompat.getColor(messageAdapter.getContext(), R.color.message_reply_icon_background));
        paint.setStyle(Paint.Style.FILL);

        icon = ContextCompat.getDrawable(messageAdapter.getContext(), R.drawable.ic_reply_white_24);
    }

    @Override public float getSwipeVelocityThreshold(float defaultValue) {
        return super.getSwipeVelocityThreshold(defaultValue);
    }

    @Override public float getSwipeEscapeVelocity(float defaultValue) {
        return super.getSwipeEscapeVelocity(defaultValue);
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Only a swipe to the right is allowed. The same flag is given for the idle state as well
        // as the swipe state, and no drag directions are set.
        final int swipeFlags = ItemTouchHelper.RIGHT;
        return makeFlag(ItemTouchHelper.ACTION_STATE_SWIPE, swipeFlags) | makeFlag(ItemTouchHelper.ACTION_STATE_IDLE, swipeFlags);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        // After a release, returning 0 gives ItemTouchHelper no direction to finish the swipe in,
        // so it animates the view back. onSwiped is then not reached through this path. The flag
        // is cleared so the next gesture is handled normally.
        if (swipeBack) {
            swipeBack = false;
            return 0;
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    @Override
    public void onChildDraw(@NonNull Canvas canvas, @NonNull RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Each frame of an active swipe installs the listener again, replacing the previous
            // one on the RecyclerView.
            setTouchListener(recyclerView, viewHolder);
        }
        // The default translation is applied first, so the clamp further down can override it for
        // this frame.
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        ChatAdapter.BaseViewHolder baseViewHolder = ((ChatAdapter.BaseViewHolder) viewHolder);

        if(dX == 0F) {
            baseViewHolder.date.setTranslationX(0F);
        }
        else {
            View mView = viewHolder.itemView;

            // For example, on a 1080 px wide item the drag is capped at 270 px and the icon stops
            // moving at 180 px.
            int maxDragRightMargin = mView.getWidth() / 4;

            int triggerMargin = mView.getWidth() / 6;

            int dateHeight = 0;

            if (baseViewHolder.date.getVisibility() == View.VISIBLE) {
                dateHeight = baseViewHolder.date.getHeight();
            }

            // The icon is centred in the part of the item below the date header. For example, with
            // an item 200 high, a visible date 40 high and a 48 px icon: (200 − 40) / 2 − 24 = 56,
            // plus the item's top and 40.
            int iconMarginVertical = (int) ((mView.getHeight() - dateHeight) / 2f - icon.getIntrinsicHeight() / 2f);
            iconMarginVertical = iconMarginVertical + mView.getTop() + dateHeight;

            int iconTop = iconMarginVertical;
            int iconBottom = iconTop + icon.getIntrinsicHeight();

            // Up to the trigger margin, the icon follows the finger and fades in. With
            // triggerMargin 180 and dX 90, the alpha is 90 / 180 × 255 = 127. Past that point the
            // icon stays at the margin and is fully opaque.
            if (dX <= triggerMargin) {
                int iconLeft = (int) dX - icon.getIntrinsicWidth();
                int iconRight = (int) dX;

                // Only the centre of this padded rectangle is used, as the centre of the
                // background circle.
                bgRect.set(iconLeft - 20, iconTop - 20, iconRight + 20, iconBottom + 20);

                icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

                icon.setAlpha((int) (dX / triggerMargin * 255));
                paint.setAlpha((int) (dX / triggerMargin * 255));
            } else {
                int iconLeft = triggerMargin - icon.getIntrinsicWidth();
                int iconRight = triggerMargin;

                icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

                bgRect.set(iconLeft - 20, iconTop - 20, iconRight + 20, iconBottom + 20);

                icon.setAlpha(255);
                paint.setAlpha(255);
            }

            if (dX <= maxDragRightMargin) {
                isSwiped = false;

                if (!swipeBack) {
                    // Remove extra space on right side
                    baseViewHolder.date.setTranslationX(-dX);
                }

            } else {
                // Past the cap, the message is held at maxDragRightMargin, and releasing here
                // triggers the reply.
                isSwiped = true;

                // Set message max margin position
                baseViewHolder.itemView.setTranslationX(maxDragRightMargin);
                // Remove extra margin on right side
                baseViewHolder.date.setTranslationX(-maxDragRightMargin);
            }

            // The circle's radius is half the icon width plus 10, so it shows around the icon.
            canvas.drawCircle( bgRect.centerX(), bgRect.centerY(), (icon.getIntrinsicWidth() / 2f + 10), paint);
            icon.draw(canvas);
        }
    }

    private void setTouchListener(
            RecyclerView recyclerView,
            RecyclerView.ViewHolder viewHolder) {

        recyclerView.setOnTouchListener((v, event) -> {
            // Only ACTION_UP or ACTION_CANCEL sets swipeBack. Every other event clears it,
            // including moves.
            swipeBack = event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP;

            if (swipeBack && isSwiped) {
                // isSwiped is reset first, so a later event cannot fire the reply a second time
                // for the same swipe.
                isSwiped = false;

                // Start reply message on release..
                messageAdapter.onItemSwipeActivated(viewHolder.getAdapterPosition());
                viewHolder.itemView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }

            // Returning false leaves the event unconsumed, so ItemTouchHelper and the list still
            // get it.
            return false;
        });
    }

}
