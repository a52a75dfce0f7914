/*
 * Plays a list of status contacts in a ViewPager and keeps the header, the reply bar and the
 * seen-by panel in step with the status on screen. Fragments report each status change through the
 * OnStatusPreviewEventListener callbacks. onStatusShown then updates currentContact and
 * currentStatus, and onStatusSwitched also records the status in shownStatusByContact. Playback is
 * paused and resumed only through pauseCurrent and resumeCurrent. resumeCurrent refuses while a
 * hold, reply focus or the open seen-by panel is active, so each of these must be cleared before
 * playback restarts. Touches pass through dispatchTouchEvent, which sets the per-gesture flags
 * before a GestureDetector interprets navigation.
 */
package com.ralvaza.kamapp.status;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.chat.utils.MessageHelper;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.contacts.ContactsSingleton;
import com.ralvaza.kamapp.database.tables.StatusDB;
import com.ralvaza.kamapp.managers.socket.SocketManager;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.status.adapters.StatusPreviewOuterPagerAdapter;
import com.ralvaza.kamapp.status.adapters.StatusSeenAdapter;
import com.ralvaza.kamapp.status.fragments.StatusPreviewOuterFragment;
import com.ralvaza.kamapp.status.models.Status;
import com.ralvaza.kamapp.status.models.StatusContact;
import com.ralvaza.kamapp.status.utils.StatusConst;
import com.ralvaza.kamapp.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Full-screen status viewer. Pages through contacts (one StatusPreviewOuterFragment each), which
 * play their statuses in turn. A tap on the left third goes back, any other tap goes forward, a
 * long press holds the status and hides the controls, a fling down closes the viewer. A status of
 * someone else is marked seen when it is shown: locally (StatusDB, status broadcast) and for the
 * owner through the socket event "markStatusSeen" {statusId, userID}. Someone else's status can be
 * answered: the reply is sent to the private chat with the owner with the status attached. Own
 * statuses show who has seen them.
 */
public class StatusPreviewActivity extends BaseActivity implements OnStatusPreviewEventListener {

    private static final String EXTRA_STATUS_CONTACTS = "STATUS_CONTACTS";
    private static final String EXTRA_START_INDEX = "START_INDEX";
    private static final String EXTRA_SHOW_SEEN_LIST = "SHOW_SEEN_LIST";

    private ViewPager vpStatusPreview;
    private StatusPreviewOuterPagerAdapter adapter;
    private View llStatusHeader;
    private TextView tvName;
    private TextView tvTime;
    private View llReply;
    private EditText etReply;
    private Button btnSeenBy;
    private View llSeenBy;
    private TextView tvSeenByTitle;
    private StatusSeenAdapter seenAdapter;

    private GestureDetector gestureDetector;
    /**
     * Set by a long press and cleared when that gesture ends; while set, taps do not navigate and
     * playback stays paused.
     */
    private boolean isHolding = false;
    /**
     * Decided once at ACTION_DOWN and kept for the whole gesture, so a drag that starts on the
     * reply bar or the seen-by panel never reaches the gesture detector.
     */
    private boolean ignoreGesture = false;
    /**
     * Reset at each ACTION_DOWN and set by onStatusLinkPress during the child dispatch. This lets
     * onSingleTapUp skip navigation for a link tap.
     */
    private boolean linkPressed = false;
    /**
     * One-shot: consumed by the first own status shown, so later pages do not reopen the panel.
     */
    private boolean showSeenList = false;

    private StatusContact currentContact;
    private Status currentStatus;
    /**
     * Last status shown per contact, keyed by contactKey. Returning to a page reshows that status
     * instead of the contact's start status.
     */
    private final Map<String, Status> shownStatusByContact = new HashMap<>();

    private final StatusStateBroadcastReceiver statusStateReceiver = new StatusStateBroadcastReceiver(new StatusStateCallback() {
        @Override
        public void onStatusUpdated(Status status) {
            super.onStatusUpdated(status);
            // New viewers of the own status being shown.
            if (status != null && status.equals(currentStatus) && isMine(status)) {
                // Only the viewer list is copied into the status on screen, and only for an own
                // status that is currently shown.
                currentStatus.seenBy = status.seenBy;
                updateSeenBy();
            }
        }
    });

    /**
     * Starts at the first contact.
     */
    public static void start(Context context, ArrayList<StatusContact> statusContacts) {
        start(context, statusContacts, 0);
    }

    public static void start(Context context, ArrayList<StatusContact> statusContacts, int index) {
        Intent intent = new Intent(context, StatusPreviewActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_STATUS_CONTACTS, statusContacts);
        intent.putExtra(EXTRA_START_INDEX, index);
        context.startActivity(intent);
    }

    public static void start(Activity activity, Status status) {
        start(activity, status, false);
    }

    /**
     * One status alone. showSeenList opens the list of who has seen it (own statuses).
     */
    public static void start(Activity activity, Status status, boolean showSeenList) {
        ArrayList<Status> statusList = new ArrayList<>();
        statusList.add(status);
        // An own status is titled with the "my status" string; anyone else's uses the phone
        // number.
        String name = isMine(status) ? activity.getString(R.string.my_status) : status.phoneNumber;
        ArrayList<StatusContact> statusContacts = new ArrayList<>();
        StatusContact statusContact = new StatusContact(name, statusList);
        statusContact.userId = status.userId;
        statusContact.phoneNumber = status.phoneNumber;
        statusContacts.add(statusContact);

        Intent intent = new Intent(activity, StatusPreviewActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_STATUS_CONTACTS, statusContacts);
        intent.putExtra(EXTRA_SHOW_SEEN_LIST, showSeenList);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_preview);

        ArrayList<StatusContact> statusContacts = getIntent().getParcelableArrayListExtra(EXTRA_STATUS_CONTACTS);
        int startIndex = getIntent().getIntExtra(EXTRA_START_INDEX, 0);
        showSeenList = getIntent().getBooleanExtra(EXTRA_SHOW_SEEN_LIST, false);
        // With nothing to show, the screen closes before any view or adapter is bound.
        if (statusContacts == null || statusContacts.isEmpty()) {
            finish();
            return;
        }

        llStatusHeader = findViewById(R.id.llStatusHeader);
        tvName = findViewById(R.id.tvName);
        tvTime = findViewById(R.id.tvTime);
        llReply = findViewById(R.id.llReply);
        etReply = findViewById(R.id.etReply);
        btnSeenBy = findViewById(R.id.btnSeenBy);
        llSeenBy = findViewById(R.id.llSeenBy);
        tvSeenByTitle = findViewById(R.id.tvSeenByTitle);

        RecyclerView rvStatusSeen = findViewById(R.id.rvStatusSeen);
        rvStatusSeen.setLayoutManager(new LinearLayoutManager(this));
        seenAdapter = new StatusSeenAdapter(new ArrayList<>(), this);
        rvStatusSeen.setAdapter(seenAdapter);
        btnSeenBy.setOnClickListener(v -> setSeenByVisible(llSeenBy.getVisibility() != View.VISIBLE));
        findViewById(R.id.btnCloseSeenBy).setOnClickListener(v -> setSeenByVisible(false));

        findViewById(R.id.btnReplySend).setOnClickListener(v -> sendReply());
        etReply.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                pauseCurrent();
            }
        });

        // The margins given to the pager adapter, converted from dp to px. At density 2.0, 72dp
        // becomes 144px and 64dp becomes 128px.
        int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, getResources().getDisplayMetrics());
        int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics());
        adapter = new StatusPreviewOuterPagerAdapter(getSupportFragmentManager(), statusContacts, topMargin, bottomMargin);
        vpStatusPreview = findViewById(R.id.vpStatusPreview);
        vpStatusPreview.setAdapter(adapter);
        // The start index is clamped into range. With 3 contacts, index 5 becomes 2 and -1 becomes
        // 0.
        vpStatusPreview.setCurrentItem(Math.max(0, Math.min(startIndex, statusContacts.size() - 1)), false);
        // The listener is added after the initial jump, so that jump does not call onPageSelected.
        vpStatusPreview.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                StatusContact contact = adapter.getData().get(position);
                Status shown = shownStatusByContact.get(contactKey(contact));
                // With no remembered status, the contact's start position picks the status.
                onStatusShown(contact, shown != null ? shown : contact.status.get(contact.getStartPosition()));
            }
        });

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                StatusPreviewOuterFragment fragment = adapter.getCurrentFragment();
                // Link taps and taps during a hold are not navigation.
                if (fragment != null && !linkPressed && !isHolding) {
                    // true means back. On a 1080px-wide pager, x below 360 goes back and anything
                    // else goes forward.
                    fragment.onClickTouchEvent(e.getX() < vpStatusPreview.getWidth() / 3f);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                isHolding = true;
                pauseCurrent();
                StatusPreviewOuterFragment fragment = adapter.getCurrentFragment();
                if (fragment != null) {
                    fragment.hideInterface();
                }
                llStatusHeader.animate().alpha(0).setDuration(200).start();
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Closes only on a downward, mostly vertical fling that passes both the distance
                // and the velocity thresholds. e1 can be null, so it is checked first.
                if (e1 != null && e2.getY() - e1.getY() > StatusConst.MIN_SWIPE_DISTANCE_Y
                        && velocityY > StatusConst.DEFAULT_SWIPE_THRESHOLD_VELOCITY
                        && Math.abs(velocityY) > Math.abs(velocityX)) {
                    finish();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            linkPressed = false;
            // The visible reply bar, seen-by panel and seen-by button keep their touches away from
            // the gesture detector.
            ignoreGesture = isInside(llReply, ev) || isInside(llSeenBy, ev) || isInside(btnSeenBy, ev);
            // Leaving the reply field restarts playback. resumeCurrent only succeeds once focus is
            // cleared, so clearFocus must come first.
            if (!ignoreGesture && etReply.hasFocus()) {
                // A touch on the status leaves the reply field.
                etReply.clearFocus();
                hideKeyboard(etReply);
                resumeCurrent();
            }
        }
        // The status views go first, so a link tap is known before the tap is read as navigation.
        boolean handled = super.dispatchTouchEvent(ev);
        if (!ignoreGesture && gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
            int action = ev.getAction();
            // Releasing or cancelling after a long press ends the hold, restores the controls and
            // header, and resumes playback.
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && isHolding) {
                isHolding = false;
                StatusPreviewOuterFragment fragment = adapter.getCurrentFragment();
                if (fragment != null) {
                    fragment.showInterface();
                }
                llStatusHeader.animate().alpha(1).setDuration(200).start();
                resumeCurrent();
            }
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(statusStateReceiver,
                new IntentFilter(StatusStateBroadcastReceiver.STATUS_STATE_BROADCAST_INTENT));
        // Playback resumes only if the reply field and the seen-by panel are not holding it
        // paused.
        if (!etReply.hasFocus() && llSeenBy.getVisibility() != View.VISIBLE) {
            resumeCurrent();
        }
    }

    @Override
    protected void onPause() {
        // The receiver is registered only while resumed, so seen-by updates arriving in the
        // background are missed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusStateReceiver);
        pauseCurrent();
        super.onPause();
    }

    @Override
    public void onUserPreviewFinished(int userPosition) {
        StatusPreviewOuterFragment fragment = adapter.getCurrentFragment();
        // Only the contact on screen moves the viewer on.
        if (fragment != null && fragment.hashCode() != userPosition) {
            return;
        }
        // After the last contact, the viewer closes.
        int next = vpStatusPreview.getCurrentItem() + 1;
        if (next < adapter.getCount()) {
            vpStatusPreview.setCurrentItem(next, true);
        } else {
            finish();
        }
    }

    @Override
    public void onStatusLinkPress(String linkUrl) {
        linkPressed = true;
        String url = linkUrl.startsWith("http://") || linkUrl.startsWith("https://") ? linkUrl : "http://" + linkUrl;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStatusSwitched(StatusContact statusContact, Status status) {
        // Recorded before the header update, so onPageSelected can later return to this status.
        shownStatusByContact.put(contactKey(statusContact), status);
        onStatusShown(statusContact, status);
        // The new status fragment is attached by a pending transaction; its timer starts after it.
        vpStatusPreview.post(this::resumeCurrent);
    }

    @Override
    public boolean onSwitchToPreviousUserIfAny() {
        // Returns false on the first page, which lets the fragment decide what to do.
        int previous = vpStatusPreview.getCurrentItem() - 1;
        if (previous >= 0) {
            vpStatusPreview.setCurrentItem(previous, true);
            return true;
        }
        return false;
    }

    private void onStatusShown(StatusContact statusContact, Status status) {
        currentContact = statusContact;
        currentStatus = status;
        // The contact is looked up only when a user id exists.
        ContactModel contact = statusContact.userId != null ? ContactsSingleton.getInstance().getContactFromServerId(statusContact.userId) : null;
        // The name is the contact's display name if set, otherwise the status contact's name,
        // otherwise the phone number.
        String name = contact != null && !TextUtils.isEmpty(contact.displayName) ? contact.displayName
                : !TextUtils.isEmpty(statusContact.name) ? statusContact.name : statusContact.phoneNumber;
        tvName.setText(name);
        tvTime.setText(status.getFormattedTime());

        boolean mine = isMine(status);
        // Reply is offered only for others' statuses whose owner is a known server contact, which
        // is the same check sendReply makes.
        llReply.setVisibility(!mine && contact != null && contact.userFromServer != null ? View.VISIBLE : View.GONE);
        btnSeenBy.setVisibility(mine ? View.VISIBLE : View.GONE);
        if (mine) {
            updateSeenBy();
            if (showSeenList) {
                showSeenList = false;
                setSeenByVisible(true);
            }
        } else {
            // Showing someone else's status closes any open seen-by panel.
            setSeenByVisible(false);
            markSeen(status);
        }
    }

    private void markSeen(Status status) {
        // Already-seen statuses and statuses without an id are skipped, so revisiting a status
        // emits nothing again.
        if (status.seen || TextUtils.isEmpty(status._id)) {
            return;
        }
        // Set locally before the asynchronous database write, so a quick revisit is already
        // skipped.
        status.seen = true;
        StatusDB.updateStatusSeenStatus(status._id, true, updatedStatus ->
                StatusStateBroadcastReceiver.sendStatusUpdated(getApplicationContext(), updatedStatus != null ? updatedStatus : status));
        try {
            JSONObject json = new JSONObject();
            json.put("statusId", status._id);
            json.put("userID", UserSingleton.getInstance().getUser()._id);
            SocketManager.getInstance().emitEnterpriseMessage("markStatusSeen", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendReply() {
        String text = etReply.getText().toString().trim();
        // Whitespace-only text is not sent.
        if (text.isEmpty() || currentStatus == null || currentContact == null) {
            return;
        }
        ContactModel contact = ContactsSingleton.getInstance().getContactFromServerId(currentContact.userId);
        if (contact == null || contact.userFromServer == null) {
            return;
        }
        UserModel me = UserSingleton.getInstance().getUser();
        // The private room is found from the owner's server user together with the current user's
        // created and _id values.
        String roomId = Utils.generateRoomIdWithMe(contact.userFromServer, me.created, me._id);
        // Passing currentStatus attaches the status to the reply.
        new MessageHelper(this, null).sendTextMessage(text, roomId, currentStatus);
        etReply.setText("");
        etReply.clearFocus();
        hideKeyboard(etReply);
        Toast.makeText(this, R.string.status_reply_sent, Toast.LENGTH_SHORT).show();
        // Focus was cleared above, so playback can resume.
        resumeCurrent();
    }

    private void updateSeenBy() {
        // The same count labels both the button and the panel title. A null viewer list gives the
        // adapter an empty list.
        int count = currentStatus.getSeenByNumber();
        btnSeenBy.setText(getString(R.string.status_seen_by_count, count));
        tvSeenByTitle.setText(getString(R.string.status_seen_by_count, count));
        seenAdapter.setData(currentStatus.seenBy != null ? currentStatus.seenBy : new ArrayList<>());
    }

    private void setSeenByVisible(boolean visible) {
        // Nothing happens when the panel is already in the requested state, so pause and resume
        // are not repeated.
        if ((llSeenBy.getVisibility() == View.VISIBLE) == visible) {
            return;
        }
        llSeenBy.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            pauseCurrent();
        } else {
            resumeCurrent();
        }
    }

    private void pauseCurrent() {
        StatusPreviewOuterFragment fragment = adapter != null ? adapter.getCurrentFragment() : null;
        if (fragment != null) {
            fragment.pausePreview();
        }
    }

    private void resumeCurrent() {
        StatusPreviewOuterFragment fragment = adapter != null ? adapter.getCurrentFragment() : null;
        // Resume is refused while finishing, holding, typing a reply or viewing the seen-by panel.
        // Each of these paths calls resumeCurrent again when it ends.
        if (fragment != null && !isFinishing() && !isHolding && !etReply.hasFocus() && llSeenBy.getVisibility() != View.VISIBLE) {
            fragment.resumePreview();
        }
    }

    private static boolean isMine(Status status) {
        UserModel me = UserSingleton.getInstance().getUser();
        // false when there is no logged-in user or it has no id.
        return me != null && me._id != null && me._id.equals(status.userId);
    }

    private static String contactKey(StatusContact statusContact) {
        // Without a user id, the name is the key, and a null name becomes the string "null".
        return statusContact.userId != null ? statusContact.userId : String.valueOf(statusContact.name);
    }

    private static boolean isInside(View view, MotionEvent ev) {
        // Hidden or gone views never capture a touch.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        // The touch's raw position is compared with the view's visible rectangle.
        return rect.contains((int) ev.getRawX(), (int) ev.getRawY());
    }
}
