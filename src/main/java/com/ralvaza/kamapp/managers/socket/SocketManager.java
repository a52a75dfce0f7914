/*
 * Keeps one socket.io Manager and two namespace sockets on it: "/kamappenterprise" for chat,
 * presence, status and call events, and "/signaling" for WebRTC. Incoming enterprise events are
 * parsed with Gson or org.json, written through MessageJsonDB, RecentJsonDB or StatusDB where
 * needed, and passed on to the registered listener and as LocalBroadcastManager intents. Outgoing
 * enterprise events get the device UUID added; "sendMessage" payloads wait in a bounded queue and
 * go out one batch at a time, each batch waiting for a server ack or a 30 s timeout before the
 * next one starts. On connect, the enterprise socket logs in and starts a keepalive loop on a
 * Handler. Close calls leave the sockets open while UserSingleton reports an active call, unless a
 * forced WebRTC close is asked for.
 */
package com.ralvaza.kamapp.managers.socket;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.api.BackgroundSendingBroadcastReceiver;
import com.ralvaza.kamapp.database.tables.MessageJsonDB;
import com.ralvaza.kamapp.database.tables.RecentJsonDB;
import com.ralvaza.kamapp.database.tables.StatusDB;
import com.ralvaza.kamapp.models.BaseModel;
import com.ralvaza.kamapp.models.ChatsModel;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.models.SendTyping;
import com.ralvaza.kamapp.models.User;
import com.ralvaza.kamapp.models.call_models.CallFailedModel;
import com.ralvaza.kamapp.models.call_models.CallRequestModel;
import com.ralvaza.kamapp.models.socket_models.DeviceBlockedModelFromSocket;
import com.ralvaza.kamapp.models.socket_models.OnlineStatus;
import com.ralvaza.kamapp.models.socket_models.SendMessageErrorModel;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.status.StatusStateBroadcastReceiver;
import com.ralvaza.kamapp.status.models.Status;
import com.ralvaza.kamapp.utils.AutoDownloadManager;
import com.ralvaza.kamapp.utils.BadgeUtils;
import com.ralvaza.kamapp.utils.EmitJsonCreator;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Shared through getInstance; both sockets come from the one mManager, so dropping the manager
 * makes the next connect call build a new one.
 */
public class SocketManager {

    /**
     * Created on the first getInstance call and reused after that; creation takes no lock.
     */
    private static SocketManager socketManager;
    /**
     * Null before the first connect and after closeAndDisconnectEnterpriseSocket; every emit path
     * checks it, and emits made while it is null are dropped.
     */
    private Socket mEnterpriseSocket;
    /**
     * Set to null by closeSocketManager, which only drops the reference; connect methods rebuild
     * it through initSocketManager when they find it null.
     */
    private Manager mManager;
    /**
     * One Gson instance, used by the event handlers and the ack callback below.
     */
    private Gson gson = new Gson();
    /**
     * Delay in milliseconds between two "keepalive" emits while the enterprise socket stays
     * connected.
     */
    private static final long SOCKET_KEEP_ALIVE_PERIOD = 30000l;
    /**
     * Time in milliseconds a "sendMessage" batch waits for its ack before every message in it is
     * marked failed.
     */
    private static final long SOCKET_EMIT_TIMEOUT = 30000l;


    /**
     * Bound to the main looper by initSocketManager; if connectToEnterpriseSocket creates it
     * first, it uses the looper of the calling thread.
     */
    Handler keepAliveHandler;
    /**
     * Kept as a field so startKeepAlive can remove the pending run before it installs a new one,
     * which keeps a single keepalive chain running.
     */
    Runnable keepAliveRunnable;

    // Web rtc socket
    private Socket mWebRtcSocket;
    /**
     * Gets the signaling events; closeAndDisconnectWebRtcSocket clears it, so it must be set again
     * before the next call.
     */
    private WebRtcSocketManagerListener mWebRtcListener;

    /**
     * When null, an incoming "newmessage" raises the unread badge by one instead of notifying a
     * screen.
     */
    private SocketManagerListener mKamappListener;

    /**
     * Returns the single shared manager and creates it on the first call.
     */
    public static SocketManager getInstance()
    {
        if(socketManager == null)
        {
            socketManager = new SocketManager();
        }
        return socketManager;
    }

    public void setKamappListener(SocketManagerListener listener)
    {
        mKamappListener = listener;
    }

    public void setWebRtcListener(WebRtcSocketManagerListener listener)
    {
        mWebRtcListener = listener;
    }

    /**
     * Builds a fresh Manager for the base URL in UserSingleton, and creates the keepalive handler
     * on the main looper if none exists yet. It does not open a socket: sockets are made per
     * namespace in the connect methods.
     */
    public void initSocketManager()
    {
        // The previous Manager is only dereferenced here, not closed.
        if(mManager != null)
        {
            mManager = null;
        }

        try
        {
            if(keepAliveHandler == null)
            {
                keepAliveHandler = new Handler(Looper.getMainLooper());
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        try {

            // Create socket; OkHttp verifies the host name itself
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .build();

            // The same OkHttpClient serves both HTTP polling and websocket transport, so both use
            // one client configuration.
            IO.Options socketOptions = new IO.Options();
            socketOptions.callFactory = okHttpClient;
            socketOptions.webSocketFactory = okHttpClient;
            socketOptions.forceNew = true;
            // Connection timeout for the manager, in milliseconds.
            socketOptions.timeout = 20000;
            // Transports in the listed order, websocket first and long polling second.
            socketOptions.transports = new String[]{"websocket", "polling"};

            // set URI
            mManager = new Manager(new URI(UserSingleton.getInstance().getBaseUrl()), socketOptions);

        } catch (URISyntaxException e) {
            // On a malformed base URL mManager stays null and the listener, if one is set, gets
            // onSocketFailed.
            e.printStackTrace();
            Timber.d(e, "EXCEPTION ERROR: %s", e.toString());
            socketFailedDialog();

        }
    }

    /**
     * Clears the reference only; any socket built from the old manager is closed separately by its
     * own close method.
     */
    public void closeSocketManager()
    {
        if(mManager != null)
        {
            mManager = null;
        }
    }

    /**
     * Enterprise socket
     * */
    public void connectToEnterpriseSocket()
    {
        // Builds the enterprise namespace socket from scratch, attaches every server event handler
        // and then connects. Calling it again replaces the old socket, so handlers never pile up
        // on one instance.
        Timber.e("Connecting to enterprise socket");
        // Removes the handlers and closes the old socket before the field is replaced, so a stale
        // socket cannot deliver events a second time.
        if(mEnterpriseSocket != null)
        {
            mEnterpriseSocket.off();
            mEnterpriseSocket.close();
            mEnterpriseSocket.disconnect();
            mEnterpriseSocket = null;
        }

        try
        {
            if(keepAliveHandler == null)
            {
                // Handler() takes the current thread's looper and throws on a thread without one;
                // the catch keeps the connect going with the handler still null, and
                // startKeepAlive then does nothing.
                keepAliveHandler = new Handler();
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        // Lets connect be called without an earlier initSocketManager.
        if(mManager == null)
        {
            Timber.e("Socket manager is null");
            initSocketManager();
        }

        mEnterpriseSocket = mManager.socket("/" + "kamappenterprise");

        // Runs on every connect of this socket: it sends the login payload through the normal emit
        // path, which adds the UUID, then broadcasts SOCKET_CONNECT and restarts the keepalive
        // chain.
        mEnterpriseSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONObject tmp = EmitJsonCreator.createEmitEnterpriseLoginMessage();
                Timber.w("CONNECTED TO ENTERPRISE SOCKET: %s", tmp.toString());
                SocketManager.this.getInstance().emitEnterpriseMessage("login", tmp);

                LocalBroadcastManager.getInstance(KamappApplication.getAppContext()).sendBroadcast(new Intent("SOCKET_CONNECT"));
                startKeepAlive();
            }
        });

        // Both error events are only logged; reconnection is left to the socket.io client and to
        // tryToReconnectToEnterprise.
        mEnterpriseSocket.on("error", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Timber.w("EVENT ERROR");

            }
        });

        mEnterpriseSocket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Timber.w("EVENT CONNECT ERROR");

            }
        });

        // Stores an incoming chat message, sends a delivery receipt when needed, tells the UI and
        // updates the recent chat list.
        mEnterpriseSocket.on("newmessage", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String message = args[0].toString();


                try {
                    final Message newMessage = gson.fromJson(message, Message.class);

                    // A message written by the current user is stored with status 2, the value
                    // onMessagesSentSuccess also uses; messages from others get 0.
                    if(newMessage.isFromUser(UserSingleton.getInstance().getUser()))
                    {
                        newMessage.status = 2;
                    }
                    else
                    {
                        newMessage.status = 0;
                    }

                    // The callback receives the message as stored, and every further step in it
                    // works on that object.
                    MessageJsonDB.addMessage(newMessage, new MessageJsonDB.OnReturnMessage() {
                        @Override
                        public void onGetMessage(Message message) {

                            // A "deliverMessage" receipt goes out only while the app is active and
                            // only for messages from other users; an echo of the user's own
                            // message is never acknowledged.
                            if(UserSingleton.getInstance().isAppActive())
                            {
                                if(!UserSingleton.userIsMe(message.getUser()))
                                {
                                    sendDeliveredMessage(message);
                                }
                            }

                            // With a listener, the open screen handles the message; without one,
                            // the unread badge goes up by one.
                            if(mKamappListener != null)
                            {
                                mKamappListener.onMessageReceived(message);

                            }
                            else
                            {
                                BadgeUtils.changeUnreadBadgeBy(1);
                            }
                            if(message != null)
                            {
                                // Type 2 messages are handed to AutoDownloadManager.
                                if(message.type == 2)
                                {
                                    AutoDownloadManager.getInstance().addAutoDownloadMessage(message);
                                }
                            }
                        }
                    });
                    // The recent list is updated from the parsed message itself, not from the
                    // stored copy, and REFRESH_RECENT_FROM_DB tells screens to reload it.
                    RecentJsonDB.updateRecentWithMessageModel(newMessage, new RecentJsonDB.OnDatabaseFinish() {
                        @Override
                        public void onAllGetRecent(List<ChatsModel> chats) {
                            LocalBroadcastManager.getInstance(KamappApplication.getAppContext()).sendBroadcast(new Intent("REFRESH_RECENT_FROM_DB"));
                        }
                    });



                }catch (Exception e)
                {
                    // A payload that fails to parse is logged and dropped, with no store or
                    // broadcast.
                    e.printStackTrace();
                }
            }
        });

        // Answer the server ping while the app is in use, otherwise drop the connection
        mEnterpriseSocket.on("kamappping", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Timber.i("PING");
                // The server's ping is answered with "pingok" in three cases: the app is active,
                // it is in the foreground, or a call is running. In every other case the socket
                // and manager are closed.
                if(UserSingleton.getInstance().isAppActive())
                {
                    // send PONG OK
                    Timber.i("ACTIVE IN BASE ACTIVITY");
                    sendPingOK();
                }
                else
                {
                    if(UserSingleton.getInstance().isAppInForeground(KamappApplication.getAppContext()))
                    {
                        Timber.i("APP IS IN FOREGROUND");
                        sendPingOK();
                    }
                    else if(UserSingleton.getInstance().isInCall) {
                        Timber.i("APP IS IN CALL");
                        sendPingOK();

                    }
                        else
                        {
                            Timber.i("APP IS IN BACKGROUND");
                            // The flag is set before closing so other code can tell that the
                            // socket must be restarted.
                            UserSingleton.getInstance().forceStartSocketAndCheckForPinDialog = true;
                            // isInCall was false to reach this branch, so the in-call guard inside
                            // the close method does not stop it.
                            closeAndDisconnectEnterpriseSocket();
                            closeSocketManager();
                        }

                    }

                }

        });

        // Forwards the parsed call request as INCOMING_CALL with the model under the DATA extra.
        mEnterpriseSocket.on("call_request", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String callRquest = args[0].toString();
                Timber.i("REQUEST: %s", callRquest);
                CallRequestModel requestModel = new Gson().fromJson(callRquest, CallRequestModel.class);
                LocalBroadcastManager.getInstance(KamappApplication.getAppContext()).sendBroadcast(new Intent("INCOMING_CALL").putExtra("DATA", requestModel));
            }
        });

        // Forwards the parsed failure model as CALL_FAILED under the DATA extra.
        mEnterpriseSocket.on("call_failed", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String messageString = args[0].toString();

                CallFailedModel baseModel = gson.fromJson(messageString, CallFailedModel.class);
                LocalBroadcastManager.getInstance(KamappApplication.getAppContext()).sendBroadcast(new Intent("CALL_FAILED").putExtra("DATA", baseModel));


            }
        });

        // This handler and the three after it carry no payload; each one maps a call event to one
        // broadcast action.
        mEnterpriseSocket.on("call_cancel", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                LocalBroadcastManager.getInstance(KamappApplication.getAppContext()).sendBroadcast(new Intent("CALL_CANCEL"));
            }
        });

        mEnterpriseSocket.on("call_close", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                LocalBroadcastManager.getInstance(KamappApplication.getAppContext()).sendBroadcast(new Intent("CALL_CLOSE"));
            }
        });

        mEnterpriseSocket.on("call_reject_mine", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                LocalBroadcastManager.getInstance(KamappApplication.getAppContext()).sendBroadcast(new Intent("CALL_REJECT_MINE"));
            }
        });

        mEnterpriseSocket.on("call_answer", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                LocalBroadcastManager.getInstance(KamappApplication.getAppContext()).sendBroadcast(new Intent("CALL_ANSWER"));
            }
        });

        // Only the UUID from the payload is passed on, in the DEVICE_BLOCKED broadcast.
        mEnterpriseSocket.on("device_blocked", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String object = args[0].toString();

                DeviceBlockedModelFromSocket model = gson.fromJson(object, DeviceBlockedModelFromSocket.class);

                LocalBroadcastManager.getInstance(KamappApplication.getAppContext()).sendBroadcast(new Intent("DEVICE_BLOCKED").putExtra("UUID", model.UUID));
            }
        });

        // Collects the group IDs from "groupIds". If parsing fails part way, the IDs read so far
        // are still broadcast, and a failure at the start gives an empty list.
        mEnterpriseSocket.on("delete_group", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String object = args[0].toString();
                ArrayList<String> groupRoomIdsList = new ArrayList<>();
                try {
                    JSONObject objectJson = new JSONObject(object);
                    JSONArray jsonArray = objectJson.getJSONArray("groupIds");
                    for(int i=0; i<jsonArray.length(); i++){
                        groupRoomIdsList.add(jsonArray.getString(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                LocalBroadcastManager.getInstance(KamappApplication.getAppContext()).sendBroadcast(new Intent("REMOVED_FROM_GROUP").putStringArrayListExtra("GROUP", groupRoomIdsList));
            }
        });

        // roomId stays an empty string if "conversation._id" is missing, and REMOVED_FROM_ROOM is
        // sent either way.
        mEnterpriseSocket.on("delete_room", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String object = args[0].toString();
                String roomId = "";
                try {
                    JSONObject objectJson = new JSONObject(object);
                    roomId = objectJson.getJSONObject("conversation").getString("_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                LocalBroadcastManager.getInstance(KamappApplication.getAppContext()).sendBroadcast(new Intent("REMOVED_FROM_ROOM").putExtra("ROOM_ID", roomId));
            }
        });

        // No payload is read; NEW_ROOM only tells receivers to reload.
        mEnterpriseSocket.on("new_room", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                LocalBroadcastManager.getInstance(KamappApplication.getAppContext()).sendBroadcast(new Intent("NEW_ROOM"));
            }
        });

        // The listener gets every error code, and one specific code also triggers a
        // NO_PERMISSION_SOCKET_ERROR broadcast.
        mEnterpriseSocket.on("socketerror", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String object = args[0].toString();
                try
                {
                    BaseModel model = gson.fromJson(object, BaseModel.class);
                    if(mKamappListener != null)
                    {
                        mKamappListener.onSocketError(model.code);
                    }

                    if(model.code == 4000067)
                    {
                        LocalBroadcastManager.getInstance(KamappApplication.getAppContext()).sendBroadcast(new Intent("NO_PERMISSION_SOCKET_ERROR"));
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        // The raw event arguments go to the listener unparsed.
        mEnterpriseSocket.on("newUser", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if(mKamappListener != null)
                {
                    mKamappListener.onNewUser(args);
                }
            }
        });

        // The payload is parsed as a User and passed to the listener; nothing else is done with
        // it.
        mEnterpriseSocket.on("userLeft", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String message = args[0].toString();
                try
                {
                    User model = gson.fromJson(message, User.class);
                    if(mKamappListener != null)
                    {

                        mKamappListener.onUserLeft(model);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        // Typing events reach the listener and are also broadcast as TYPING_RECEIVED, so screens
        // without the listener get them too.
        mEnterpriseSocket.on("typing", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String object = args[0].toString();
                try
                {
                    SendTyping model = gson.fromJson(object, SendTyping.class);
                    if(mKamappListener != null)
                    {
                        mKamappListener.onTyping(model);
                    }
                    Intent intent = new Intent("TYPING_RECEIVED");
                    intent.putExtra("TYPING", model);
                    LocalBroadcastManager.getInstance(KamappApplication.getAppContext()).sendBroadcast(intent);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        // Applies server status changes for a list of messages to the recent list and the message
        // store, and notifies the listener.
        mEnterpriseSocket.on("updatemessages", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String message = args[0].toString();
                try {
                    // The TypeToken lets Gson build a list of Message from a JSON array.
                    ArrayList<Message> messageList = gson.fromJson(message, (new TypeToken<List<Message>>(){}).getType());

                    // Recent entries get the seen and delivered states; the refresh broadcast goes
                    // out when that write finishes.
                    RecentJsonDB.updateSeenAndDelivered(messageList,new RecentJsonDB.OnDatabaseFinishWithoutData(){
                        @Override
                        public void onFinish() {
                            LocalBroadcastManager.getInstance(KamappApplication.getAppContext()).sendBroadcast(new Intent("REFRESH_RECENT_FROM_DB"));
                        }
                    });

                    if(mKamappListener != null)
                    {
                        mKamappListener.onMessagesUpdated(messageList);
                    }

                    // The stored messages are updated and the updated copies are announced through
                    // BackgroundSendingBroadcastReceiver.
                    MessageJsonDB.updateMessagesList(messageList, new MessageJsonDB.OnDatabaseFinish() {
                        @Override
                        public void onGetMessages(ArrayList<Message> returnMessages) {
                            BackgroundSendingBroadcastReceiver.sendMessagesUpdated(KamappApplication.getAppContext(), returnMessages);

                        }
                    });

                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        // Same pattern as typing: the listener call plus an ONLINE_STATUS_RECEIVED broadcast with
        // the parsed model.
        mEnterpriseSocket.on("onlineStatus", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String object = args[0].toString();
                try
                {
                    OnlineStatus model = gson.fromJson(object, OnlineStatus.class);
                    if(mKamappListener != null)
                    {
                        mKamappListener.onUserOnlineStatusChange(model);
                    }
                    Intent intent = new Intent("ONLINE_STATUS_RECEIVED");
                    intent.putExtra("ONLINE_STATUS", model);
                    LocalBroadcastManager.getInstance(KamappApplication.getAppContext()).sendBroadcast(intent);

                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        // Only parses and logs the payload. A second "addUserStatus" handler is registered further
        // down, and the emitter runs both, this one first.
        mEnterpriseSocket.on("addUserStatus", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String object = args[0].toString();
                final Gson gson = new Gson();
                try
                {
                    Status model = gson.fromJson(object, Status.class);
                    Timber.d(object);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // Stores the received status and broadcasts the stored result as an update.
        mEnterpriseSocket.on("markStatusSeen", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String statusObject = args[0].toString();
                try {
                    Status status = gson.fromJson(statusObject, Status.class);
                    StatusDB.addStatus(status, new StatusDB.OnFinishWithStatusResultListener() {
                        @Override
                        public void onFinish(Status returnStatus) {
                            StatusStateBroadcastReceiver.sendStatusUpdated(KamappApplication.getAppContext(), returnStatus);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Reads "statusId", removes that status, and broadcasts its removal when the delete
        // completes.
        mEnterpriseSocket.on("deleteUserStatus", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    JSONObject dataJson = new JSONObject(args[0].toString());
                    String statusId = dataJson.getString("statusId");

                    StatusDB.removeStatusById(statusId,
                            () -> StatusStateBroadcastReceiver.sendStatusRemoved(KamappApplication.getAppContext(), statusId));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        // Stores the new status and sends a general status refresh once the write finishes.
        mEnterpriseSocket.on("addUserStatus", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    StatusDB.addStatus(gson.fromJson(args[0].toString(), Status.class), new StatusDB.OnFinishWithStatusResultListener() {
                        @Override
                        public void onFinish(Status returnStatus) {
                            StatusStateBroadcastReceiver.sendStatusRefresh(KamappApplication.getAppContext());

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // Connects only after every handler is attached, so no early event is missed.
        mEnterpriseSocket.connect();


    }

    /**
     * Builds the "pingok" reply from the user ID, process ID and UUID. A put that fails leaves
     * that key out, and the rest is still sent.
     */
    private void sendPingOK()
    {
        JSONObject object = new JSONObject();
        try
        {
            object.put("userId", UserSingleton.getInstance().getUser()._id);
            object.put("processId", UserSingleton.getInstance().getProcessId());
            object.put("UUID", UserSingleton.getUUID(KamappApplication.getAppContext()));
        }catch (JSONException e)
        {
            e.printStackTrace();
        }

        Timber.i("SEND PONG OK: %s", object.toString());

        // Emits directly rather than through sendOrAddToQueue; it is only called from the ping
        // handler, which runs while mEnterpriseSocket is set.
        mEnterpriseSocket.emit("pingok", object);



    }

    /**
     * Sends the login payload again on the current socket without reconnecting; it is dropped if
     * there is no socket.
     */
    public void reLoginEnterpriseSocket()
    {
        JSONObject tmp = EmitJsonCreator.createEmitEnterpriseLoginMessage();
        Timber.w("RE LOGIN TO ENTERPRISE SOCKET: %s", tmp.toString());
        SocketManager.this.getInstance().emitEnterpriseMessage("login", tmp);
    }

    /**
     * Reconnects when there is no socket or when the existing one reports it is not connected; a
     * connected socket is left alone.
     */
    public void tryToReconnectToEnterprise()
    {
        Timber.e("Check for enterprise socket reconnect");
        if(mEnterpriseSocket != null)
        {
            if(!mEnterpriseSocket.connected())
            {
                connectToEnterpriseSocket();
            }
        }
        else
        {
            connectToEnterpriseSocket();
        }
    }

    /**
     * Returns false when no socket exists, otherwise the socket's own connected state.
     */
    public boolean isEnterpriseSocketConnect()
    {
        if(mEnterpriseSocket == null)
        {
            return false;
        }

        return mEnterpriseSocket.connected();
    }

    /**
     * Every enterprise emit goes through sendOrAddToQueue, which adds the UUID and chooses between
     * the batch queue and a direct emit.
     */
    public void emitEnterpriseMessage(String event, JSONObject o)
    {
        sendOrAddToQueue(event, o);
        Timber.w("TRY TO SEND: " + event + " :: " + o.toString());
    }

    /**
     * Each object goes through sendOrAddToQueue on its own; "sendMessage" entries added while a
     * batch is in flight are sent together in the next batch.
     */
    public void emitEnterpriseMessages(String event, List<JSONObject> list)
    {
        for(JSONObject object : list)
        {
            sendOrAddToQueue(event, object);
        }
    }

    /**
     * Sends a plain string with an ack and skips both the queue and the UUID; nothing is sent if
     * the socket is null.
     */
    public void emitEnterpriseMessageWithCallback(String event, String message , Ack callback)
    {
        if(mEnterpriseSocket != null)
        {
            Timber.i("MESSAGE: " + event + " - " + message);
            mEnterpriseSocket.emit(event, message, callback);
        }
    }

    /**
     * Tells the listener that setting up the socket failed; nothing happens without a listener.
     */
    protected void socketFailedDialog()
    {
        if(mKamappListener!=null)
            mKamappListener.onSocketFailed();
    }

    /**
     * Sends a "deliverMessage" receipt built from the message ID and the current user's ID.
     */
    protected void sendDeliveredMessage(Message message)
    {
        JSONObject tmp = EmitJsonCreator.createEmitOpenMessage(message._id, UserSingleton.getInstance().getUser()._id);
        SocketManager.getInstance().emitEnterpriseMessage("deliverMessage", tmp);
    }

    /**
     * Does nothing during a call, so an active call keeps its socket.
     */
    public void closeAndDisconnectEnterpriseSocket()
    {
        if(UserSingleton.getInstance().isInCall)
        {
            return;
        }
        
        if(mEnterpriseSocket != null)
        {
            Timber.e("Closing enterprise socket");
            // A "disconnect" event is emitted to the server before handlers are removed and the
            // socket is shut.
            mEnterpriseSocket.emit("disconnect");
            mEnterpriseSocket.off();
            mEnterpriseSocket.disconnect();
            mEnterpriseSocket.close();
            mEnterpriseSocket = null;
            // The manager is dropped as well, so the next connect to either namespace builds a new
            // one.
            closeSocketManager();
        }
    }

    /**
     * WebRTC socket
     * */

    public void connectToWebRtcSocket()
    {
        // Builds a fresh "/signaling" socket on the shared manager and maps its events onto
        // mWebRtcListener; an existing signaling socket is torn down first.
        Timber.e("Connecting to webrtc socket");
        if(mWebRtcSocket != null)
        {
            mWebRtcSocket.off();
            mWebRtcSocket.close();
            mWebRtcSocket.disconnect();
            mWebRtcSocket = null;
        }

        if(mManager == null)
        {
            Timber.e("Socket manager is null");
            initSocketManager();
        }

        mWebRtcSocket = mManager.socket("/signaling");
        mWebRtcSocket.connect();

        mWebRtcSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Timber.w("CONNECTED TO WEBRTC SOCKET");
                if(mWebRtcListener != null)
                    mWebRtcListener.onConnect();
            }
        });

        // Signaling messages, STUN lists and TURN lists are handed to the listener as raw strings;
        // each is skipped when no listener is set.
        mWebRtcSocket.on("message", new Emitter.Listener() {
            @Override
            public void call(Object... args) {

                String message = args[0].toString();
                Timber.w("MESSAGE: %s", message);
                if(mWebRtcListener != null)
                    mWebRtcListener.onMessage(message);
            }
        });

        mWebRtcSocket.on("stunservers", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String message = args[0].toString();
                Timber.w("STUN: %s", message);
                if(mWebRtcListener != null)
                    mWebRtcListener.onStun(message);
            }
        });

        mWebRtcSocket.on("turnservers", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String message = args[0].toString();
                Timber.w("TURN: %s", message);
                if(mWebRtcListener != null)
                    mWebRtcListener.onTurn(message);
            }
        });

        // "remove" and "joined" are only logged.
        mWebRtcSocket.on("remove", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Timber.w("remove: %s", args[0].toString());
            }
        });

        mWebRtcSocket.on("joined", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Timber.w("JOINED: %s", args[0].toString());

            }
        });
    }

    /**
     * This emit method and the three below it go straight to the signaling socket without a UUID,
     * and are dropped when no socket exists.
     */
    public void emitWebRtcMessage(String key, String message)
    {
        if(mWebRtcSocket != null)
        {
            Timber.i("MESSAGE: " + key + " - " + message);
            mWebRtcSocket.emit(key, message);
        }
    }

    public void emitWebRtcMessage(String key, JSONObject message)
    {
        if(mWebRtcSocket != null)
        {
            Timber.i("MESSAGE: " + key + " - " + message.toString());
            mWebRtcSocket.emit(key, message);
        }
    }

    public void emitWebRtcMessageWithCallback(String event, String message , Ack callback)
    {
        if(mWebRtcSocket != null)
        {
            Timber.i("MESSAGE: " + event + " - " + message);
            mWebRtcSocket.emit(event, message, callback);
        }
    }

    public void emitWebRtcMessage(String key)
    {
        if(mWebRtcSocket != null)
        {
            Timber.i("MESSAGE: %s", key);
            mWebRtcSocket.emit(key);
        }
    }

    /**
     * Closes unless a call is active.
     */
    public void closeAndDisconnectWebRtcSocket()
    {
        closeAndDisconnectWebRtcSocket(false);
    }

    /**
     * forceClose lets the socket close during a call; without it, an active call keeps the
     * signaling socket open.
     */
    public void closeAndDisconnectWebRtcSocket(boolean forceClose)
    {
        if(UserSingleton.getInstance().isInCall && !forceClose)
        {
            return;
        }

        if(mWebRtcSocket != null)
        {
            Timber.e("Closing web rtc socket");
            mWebRtcSocket.off();
            mWebRtcSocket.close();
            mWebRtcSocket.disconnect();
            mWebRtcSocket = null;
            // The listener is cleared with the socket, so setWebRtcListener must be called again
            // after the next connectToWebRtcSocket.
            mWebRtcListener = null;
        }
    }

    /**
     * Runs the keepalive right away, then every SOCKET_KEEP_ALIVE_PERIOD milliseconds while the
     * enterprise socket stays connected. The first check that finds it disconnected ends the
     * chain, and the next connect restarts it.
     */
    public void startKeepAlive()
    {
        if(keepAliveHandler == null)
            return;

        // Removes any pending run of the old runnable so two chains never run together.
        keepAliveHandler.removeCallbacks(keepAliveRunnable);
        keepAliveRunnable = () -> {

            if(isEnterpriseSocketConnect())
            {
                JSONObject object = new JSONObject();
                try
                {
                    object.put("userId", UserSingleton.getInstance().getUser()._id);
                }catch (JSONException e)
                {
                    e.printStackTrace();
                }
                // Goes through the normal emit path, so the UUID is added to the keepalive too.
                emitEnterpriseMessage("keepalive", object);
                Timber.w("KEEP ALIVE");
                // Schedules the next run only after a successful check; for example, a socket lost
                // at 45 s is noticed at the 60 s run, and nothing is scheduled after that.
                keepAliveHandler.postDelayed(keepAliveRunnable, SOCKET_KEEP_ALIVE_PERIOD);
            }
            else
            {
                Timber.w("KEEP ALIVE STOPPED");
            }
        };

        keepAliveHandler.post(keepAliveRunnable);
    }

    /**
     * True while one "sendMessage" batch waits for its ack or timeout; it is cleared by the first
     * of the two to arrive.
     */
    private volatile boolean isSending = false;
    /**
     * Holds up to 200 "sendMessage" payloads waiting for the next batch.
     */
    private final ArrayBlockingQueue<JSONObject> queue = new ArrayBlockingQueue<>(200);

    // Chat messages are queued and sent in batches, other events go out directly
    private void sendOrAddToQueue(String emitType, JSONObject data)
    {
        // Adds the UUID to the caller's JSONObject itself, so the caller's object also carries it
        // afterwards.
        try {
            data.put("UUID", UserSingleton.getUUID(KamappApplication.getAppContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only "sendMessage" goes through the queue; every other event is emitted right away.
        if(emitType.equals("sendMessage"))
        {
            // ArrayBlockingQueue.add throws IllegalStateException when 200 payloads are already
            // waiting.
            queue.add(data);
            checkQueue();
        }
        else
        {
            // Without a socket, non-message events are dropped, not queued.
            if(mEnterpriseSocket != null)
            {
                mEnterpriseSocket.emit(emitType, data);
            }
        }
    }

    /**
     * Starts the next batch when nothing is in flight, the queue is not empty and a socket exists.
     * It is synchronized on the manager, the same lock markResponded uses.
     */
    private synchronized void checkQueue()
    {
        Timber.w("CHECKING QUEUE: % d", queue.size());
        if(!isSending && queue.size() > 0 && mEnterpriseSocket != null)
        {
            // Set before draining, so a call from another thread cannot start a second batch at
            // the same time.
            isSending = true;
            ArrayList<JSONObject> tmp = new ArrayList<>();
            // drainTo moves every waiting payload into one list; for example, 3 queued messages
            // become one array of 3 sent in a single emit.
            queue.drainTo(tmp);

            JSONArray array = new JSONArray(tmp);
            if(mEnterpriseSocket != null)
            {
                // The Ack given here does nothing; the work after sending is done in
                // BaseSocketEmit.execute.
                new BaseSocketEmit("sendMessage", array, args -> {}).execute();

            }
        }
    }

    /**
     * A single-method action; BaseSocketEmit implements it.
     */
    interface Command
    {
        void execute();
    }

    /**
     * Sends one message batch and settles it once: either the server ack or the timeout, whichever
     * comes first, resets isSending and pulls the next batch.
     */
    class BaseSocketEmit implements  Command
    {
        String emitType;
        JSONArray emitData;
        Ack callback;
        Handler timeoutHandler;
        /**
         * Shared by the ack thread and the timeout on the main looper, and read and written only
         * under the lock in markResponded.
         */
        boolean hasResponse = false;


        public BaseSocketEmit(String emitType, JSONArray data, Ack callback)
        {
            this.emitType = emitType;
            this.emitData = data;
            this.callback = callback;
            // Each batch has its own handler, so removing its callbacks cancels only this batch's
            // timeout.
            timeoutHandler = new Handler(Looper.getMainLooper());
        }

        /**
         * Returns true only to the first caller, ack or timeout, which is how a batch is settled
         * once.
         */
        private boolean markResponded()
        {
            synchronized (SocketManager.this)
            {
                if(hasResponse)
                {
                    return false;
                }
                hasResponse = true;
                return true;
            }
        }

        @Override
        public void execute() {

            // Without an answer in time all messages of the batch are marked as failed
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the ack already came, this does nothing.
                    if(markResponded())
                    {
                        List<String> tmpLocalIdList = new ArrayList<>();
                        for(int i = 0; i < emitData.length(); i++)
                        {
                            try {
                                // Failed messages are found by the "localID" each payload carries;
                                // an entry without it is skipped.
                                tmpLocalIdList.add(emitData.getJSONObject(i).getString("localID"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        onMessagesSentFailure(tmpLocalIdList);

                        // Ends the batch and sends anything queued while it waited; for example, a
                        // batch emitted at 0 s with no ack is marked failed at 30 s and the next
                        // batch goes out right away.
                        isSending = false;
                        checkQueue();
                    }

                }
            }, SOCKET_EMIT_TIMEOUT);

            // With no socket nothing is emitted, and the timeout above then marks the whole batch
            // failed after 30 s.
            if(mEnterpriseSocket != null)
            {
                mEnterpriseSocket.emit("sendMessage", emitData, new Ack() {
                    @Override
                    public void call(Object... args) {


                        // A late ack, after the timeout, still records the returned messages but
                        // leaves isSending alone, since the timeout already reset it.
                        boolean firstResponse = markResponded();
                        timeoutHandler.removeCallbacksAndMessages(null);

                        Message[] messages;
                        // The first ack argument is one message object or an array of messages;
                        // both cases are turned into an array.
                        if(args[0] instanceof JSONObject)
                        {
                            Message tmp = gson.fromJson(args[0].toString(), Message.class);
                            messages = new Message[]{tmp};
                        }
                        else
                        {
                            String messagesJson = args[0].toString();
                            messages = gson.fromJson(messagesJson, Message[].class);
                        }


                        // Success and error handling run only when the second argument's text is
                        // not empty; in any case, the first response still frees the queue below.
                        if(!TextUtils.isEmpty(args[1].toString()))
                        {

                            SendMessageErrorModel[] messageErrorModels;

                            // Errors come as one object or an array, just as the messages do.
                            if(args[1] instanceof JSONObject)
                            {
                                SendMessageErrorModel tmp = gson.fromJson(args[1].toString(), SendMessageErrorModel.class);
                                messageErrorModels = new SendMessageErrorModel[]{tmp};
                            }
                            else
                            {
                                messageErrorModels = gson.fromJson(args[1].toString(), SendMessageErrorModel[].class);
                            }

                            // The returned messages are saved as sent before the error list is
                            // applied.
                            onMessagesSentSuccess(messages);

                            if(messageErrorModels != null && messageErrorModels.length > 0)
                            {
                                List<String> tmpList = new ArrayList<>();

                                for(SendMessageErrorModel model : messageErrorModels)
                                {
                                    // Errors are matched to stored messages by localID.
                                    tmpList.add(model.localID);
                                }

                                onMessagesSentFailure(tmpList);
                            }
                        }


                        // Only the response that settled the batch resets isSending and starts the
                        // next one.
                        if(firstResponse)
                        {
                            isSending = false;
                            checkQueue();
                        }
                    }
                });


            }
        }
    }

    /**
     * Marks each message as sent (status 2) and clears its formatted timestamp, updates the recent
     * list with the last one, then stores them all and broadcasts the stored result.
     */
    private void onMessagesSentSuccess(Message... messages)
    {
        for(Message message : messages)
        {
            message.status = 2;
            message.timestampFormatted = "";
        }

        if(messages.length > 0)
        {
            // With messages.length above 0, Math.max just gives the last index; for example, 3
            // messages give index 2.
            Message lastFromMessage = messages[Math.max(0, messages.length - 1)];
            RecentJsonDB.updateRecentWithMessageModel(lastFromMessage, new RecentJsonDB.OnDatabaseFinish() {
                @Override
                public void onAllGetRecent(List<ChatsModel> chats) {
                    LocalBroadcastManager.getInstance(KamappApplication.getAppContext()).sendBroadcast(new Intent("REFRESH_RECENT_FROM_DB"));
                }
            });
        }

        // Arrays.asList wraps the array, so the status changes made above are what gets stored.
        MessageJsonDB.addMessagesList(Arrays.asList(messages), new MessageJsonDB.OnDatabaseFinish() {
            @Override
            public void onGetMessages(ArrayList<Message> updatedMessages) {
                BackgroundSendingBroadcastReceiver.sendMessagesUpdated(KamappApplication.getAppContext(), updatedMessages);
            }
        });
    }

    /**
     * Looks up the stored messages by local ID, sets each to status -2, saves them and broadcasts
     * the saved copies; local IDs with no stored message are skipped.
     */
    private void onMessagesSentFailure(List<String> failedMessagesLocalIdList)
    {
        MessageJsonDB.getMessagesByLocaId(failedMessagesLocalIdList, new MessageJsonDB.OnDatabaseFinish() {
            @Override
            public void onGetMessages(ArrayList<Message> messages) {
                for(Message message : messages)
                {
                    message.status = -2;
                }

                MessageJsonDB.addMessagesList(messages, new MessageJsonDB.OnDatabaseFinish() {
                    @Override
                    public void onGetMessages(ArrayList<Message> updatedMessages) {
                        BackgroundSendingBroadcastReceiver.sendMessagesUpdated(KamappApplication.getAppContext(), updatedMessages);

                    }
                });
            }
        });
    }

    /**
     * Uses markMessagesUnsent in the store instead of setting the status here, and broadcasts the
     * messages it returns.
     */
    private void onMessagesSentFailureLocalIdList(List<String> failedMessagesLocalIdList)
    {
        MessageJsonDB.markMessagesUnsent(failedMessagesLocalIdList,
                messages -> BackgroundSendingBroadcastReceiver.sendMessagesUpdated(KamappApplication.getAppContext(), messages));
    }

    /**
     * Takes the localID out of each error model, then marks those messages unsent the same way as
     * the method above.
     */
    private void onMessagesSentFailureErrorModelList(List<SendMessageErrorModel> failedMessagesLocalIdList)
    {
        List<String> tmpList = new ArrayList<>();
        for(SendMessageErrorModel model : failedMessagesLocalIdList)
        {
            tmpList.add(model.localID);
        }

        MessageJsonDB.markMessagesUnsent(tmpList,
                messages -> BackgroundSendingBroadcastReceiver.sendMessagesUpdated(KamappApplication.getAppContext(), messages));
    }
}
