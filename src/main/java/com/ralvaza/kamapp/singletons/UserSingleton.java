/*
 * Holds one shared session object for the signed-in user: a cached UserModel rebuilt from the
 * app's shared preferences, the server base address, muted and blocked id lists, and flags for
 * calls and the active screen. Each update method writes to preferences first and then rebuilds
 * the cache, so getUser reflects what these methods last stored. Sign-out sends a server request
 * with the current token and device id, clears stored credentials, closes the sockets and wipes
 * the local database. Static helpers show dialogs that end in sign-out and a jump to sign-up, tell
 * whether a chat for a given room is on screen, and compare ids with the current user's.
 */
package com.ralvaza.kamapp.singletons;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponseNoNewToken;
import com.ralvaza.kamapp.api.retrofit.interfaces.RoomRetroApiInterface;
import com.ralvaza.kamapp.api.retrofit.interfaces.UsersRetroApiInterface;
import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.configuration.PrivacyConfiguration;
import com.ralvaza.kamapp.database.DatabaseManage;
import com.ralvaza.kamapp.database.KamappDatabase;
import com.ralvaza.kamapp.database.tables.RecentJsonDB;
import com.ralvaza.kamapp.dialogs.BasicDialog;
import com.ralvaza.kamapp.managers.socket.SocketManager;
import com.ralvaza.kamapp.models.AvatarModel;
import com.ralvaza.kamapp.models.BaseModel;
import com.ralvaza.kamapp.models.ChatsDataModel;
import com.ralvaza.kamapp.models.ChatsModel;
import com.ralvaza.kamapp.models.ImageAvatarModel;
import com.ralvaza.kamapp.models.RoomModel;
import com.ralvaza.kamapp.models.User;
import com.ralvaza.kamapp.models.UserDataModel;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.registration.SignUpActivity;
import com.ralvaza.kamapp.utils.ErrorUtils;
import com.ralvaza.kamapp.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class UserSingleton {

    private static UserSingleton singleton;

    /**
     * Lazily creates the single instance on first call; every caller then shares the same cached
     * user and lists.
     */
    public static UserSingleton getInstance() {
        if (singleton == null) {
            singleton = new UserSingleton();
        }
        return singleton;
    }

    private boolean isAppActive = true;

    public boolean isActiveInternetConnection = true;
    /**
     * Cache of the current user; null means it will be rebuilt from preferences on the next
     * getUser call.
     */
    private UserModel user;

    private String baseUrl;

    /**
     * Public and mutable; setUserDetails replaces the contents of both lists with the server's
     * copy instead of merging into them.
     */
    public List<String> mutedUsers = new ArrayList<>();
    public List<String> blockedUsers = new ArrayList<>();

    public boolean isInIncomingCall = false;
    public boolean isInCall = false;
    public UserModel userInCall;

    public boolean forceStartSocketAndCheckForPinDialog = false;

    /**
     * Rebuilds the user from preferences only when the cache is empty, so later reads are served
     * from memory until an update or sign-out resets it.
     */
    public UserModel getUser() {
        if (user == null) {
            generateUser();
        }
        return user;
    }

    /**
     * Copies every stored user field, token included, into a fresh UserModel, replacing the
     * previous cached object rather than editing it.
     */
    private void generateUser(){
        user =  new UserModel();
        user._id = KamappApplication.getEnterpriseSharedPreferences().getCustomString("_idUSER");
        user.name = KamappApplication.getEnterpriseSharedPreferences().getCustomString("nameUSER");
        user.userid = KamappApplication.getEnterpriseSharedPreferences().getCustomString("user_idUSER");
        user.created = KamappApplication.getEnterpriseSharedPreferences().getCustomLong("createdUSER");
        user.description = KamappApplication.getEnterpriseSharedPreferences().getCustomString("descriptionUSER");
        user.phoneNumber = KamappApplication.getEnterpriseSharedPreferences().getCustomString("PHONE_NUMBER");

        String myThumbnailNameOnServer = KamappApplication.getEnterpriseSharedPreferences().getCustomString("thumbnailUSER");
        String myPictureNameOnServer = KamappApplication.getEnterpriseSharedPreferences().getCustomString("pictureUSER");

        // An avatar is attached only when both the thumbnail and picture names are non-empty; if
        // either one is missing, the rebuilt user carries no avatar.
        if (myThumbnailNameOnServer.length() > 0 && myPictureNameOnServer.length() > 0) {
            user.avatar = new AvatarModel();

            user.avatar.thumbnail = new ImageAvatarModel();
            user.avatar.thumbnail.nameOnServer = myThumbnailNameOnServer;

            user.avatar.picture = new ImageAvatarModel();
            user.avatar.picture.nameOnServer = myPictureNameOnServer;
        }

        user.myToken = KamappApplication.getEnterpriseSharedPreferences().getToken();
    }

    /**
     * The write must come before generateUser, because the rebuild reads only from preferences; in
     * the other order the cache would hold the old data.
     */
    public void updateUser(UserModel userTmp){
        KamappApplication.getEnterpriseSharedPreferences().setUserData(userTmp);
        generateUser();
    }

    public void updateToken(String newToken){
        KamappApplication.getEnterpriseSharedPreferences().setToken(newToken);
        generateUser();
    }

    public void updateUserNameAndImage(String newName,String newDescription,String thumbnailName,String pictureName){
        KamappApplication.getEnterpriseSharedPreferences().setUserData(newName,newDescription,thumbnailName,pictureName);
        generateUser();
    }
    public void updateUserImage(String thumbnailName,String pictureName){
        KamappApplication.getEnterpriseSharedPreferences().setUserImageData(thumbnailName,pictureName);
        generateUser();
    }

    /**
     * Builds the sender shown in chat messages from the cached user; the given file name is stored
     * as the room id, and the avatar URL is taken from the stored thumbnail name.
     */
    public User generateChatUserModel(String fileName){
        User mMessageSender = new User();
        mMessageSender.userID = getUser()._id;
        mMessageSender.name = getUser().name;
        mMessageSender.avatarURL = Utils.getMyAvatarUrl(Utils.getMyThumbnailNameOnServer());
        mMessageSender.roomID = fileName;
        return mMessageSender;
    }

    /**
     * Clearing the cache and calling getUser reloads the user from preferences, so the token is
     * read before the preference sign-out below erases it. keepToken true calls invalidToken on
     * the preferences instead of the full preference signOut.
     */
    public void singOut(Context context,boolean keepToken){
        user = null;
        signOut(context,getUser().myToken);
        if(keepToken){
            KamappApplication.getEnterpriseSharedPreferences().invalidToken();
        } else {
            KamappApplication.getEnterpriseSharedPreferences().signOut();
        }
        // Sockets are closed before the database is reset and cleared, so no socket traffic is
        // handled during the wipe.
        SocketManager.getInstance().closeAndDisconnectEnterpriseSocket();
        SocketManager.getInstance().closeSocketManager();
        FlowManager.getDatabase(KamappDatabase.class).reset();
        DatabaseManage.clearAllDataFromTables();
    }

    public boolean isAppActive() {
        return isAppActive;
    }

    public void setIsAppActive(boolean appActive) {
        isAppActive = appActive;
    }

    /**
     * Both tests must pass: for example, with the app's package in the foreground but the screen
     * off, the result is false.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isActivityFound = false;

        // Newer builds check foreground processes; older builds compare only the single top
        // running task's package with this app's package.
        if (Utils.isBuildOver(Build.VERSION_CODES.KITKAT)) {
            isActivityFound = isActivePCG(activityManager, context);
        } else {
            List<ActivityManager.RunningTaskInfo> services = activityManager.getRunningTasks(1);
            if (services.get(0).topActivity.getPackageName().equalsIgnoreCase(context.getPackageName()))
                isActivityFound = true;
        }

        boolean isScreenOn = false;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // isInteractive is used on newer builds and isScreenOn on older ones; both report whether
        // the device is awake for the user.
        if (Utils.isBuildOver(Build.VERSION_CODES.KITKAT) ? pm.isInteractive() : pm.isScreenOn()) // check if screen is on
            isScreenOn = true;

        return (isActivityFound && isScreenOn);
    }

    /**
     * Gathers the packages of every process whose importance is foreground and returns true if
     * this app's package is among them.
     */
    private boolean isActivePCG(ActivityManager activityManager, Context context) {
        try {
            // With no foreground process the set is never created; the exception that follows is
            // caught and the method returns false, as does any other failure.
            Set<String> runningApps = null;
            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    if (runningApps == null) {
                        runningApps = new HashSet<String>();
                    }
                    runningApps.addAll(Arrays.asList(processInfo.pkgList));
                }
            }


            String[] tempStrings = runningApps.toArray(new String[runningApps.size()]);
            for (String tmpString : tempStrings) {
                if (tmpString.equals(context.getPackageName())) {
                    return true;
                }


            }
        } catch (Exception e) {
        }

        return false;
    }

    private String processId;
    /**
     * Creates a 16-character random id on first use and keeps it for the life of this instance; it
     * is not written to preferences.
     */
    public String getProcessId() {
        if(TextUtils.isEmpty(processId)){
            processId = Utils.generateRandomString(16);
        }
        return processId;
    }

    /**
     * Reads the stored address on every call. A missing or empty value falls back to the built-in
     * default, and a trailing slash is added when absent, as Retrofit's baseUrl requires.
     */
    public String getBaseUrl() {
        if(KamappApplication.getEnterpriseSharedPreferences().hasPreferences("BASE_URL")){
            baseUrl = KamappApplication.getEnterpriseSharedPreferences().getCustomString("BASE_URL");
        } else {
            baseUrl = "https://web.chat-service.example";
        }
        if(TextUtils.isEmpty(baseUrl)){
            baseUrl = "https://web.chat-service.example";
        }
        if(!baseUrl.endsWith("/")){
            baseUrl = baseUrl + "/";
        }
        return baseUrl;
    }

    /**
     * Does nothing when the response has no user. Otherwise it stores name, description and avatar
     * names, applies privacy settings and replaces the muted and blocked lists.
     */
    public void setUserDetails(UserDataModel userDataModel){
        if(userDataModel.data.user != null) {
            String name = userDataModel.data.user.name;
            // Each avatar name is null unless both the avatar and that image exist, so a partial
            // avatar still passes its other name through.
            String thumbnailNameOnServer = userDataModel.data.user.avatar != null && userDataModel.data.user.avatar.thumbnail != null ? userDataModel.data.user.avatar.thumbnail.nameOnServer : null;
            String pictureNameOnServer = userDataModel.data.user.avatar != null && userDataModel.data.user.avatar.picture != null ? userDataModel.data.user.avatar.picture.nameOnServer : null;
            updateUserNameAndImage(name, userDataModel.data.user.description, thumbnailNameOnServer, pictureNameOnServer);

            // If the server sent no privacy data, the configuration currently stored is rebuilt
            // and written back, so existing settings are kept.
            PrivacyConfiguration privacyConfiguration = userDataModel.data.user.privacy != null ? new PrivacyConfiguration(userDataModel.data.user.privacy) : new PrivacyConfiguration(PrivacyConfiguration.getPrivacyConfiguration());
            privacyConfiguration.setPrivacyConfiguration();

            mutedUsers.clear();
            if (userDataModel.data.user.muted != null) {
                mutedUsers.addAll(userDataModel.data.user.muted);
            }
            blockedUsers.clear();
            if (userDataModel.data.user.blocked != null) {
                blockedUsers.addAll(userDataModel.data.user.blocked);
            }
        }
    }

    /**
     * Fetches the user's chat history with the app context and headers from NetworkUtils, stores
     * the list and announces it once stored.
     */
    public void updateRecentInBackground(){
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(UserSingleton.getInstance().getBaseUrl())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        RoomRetroApiInterface retroApiInterface = retrofit.create(RoomRetroApiInterface.class);
        Call<ChatsDataModel> call = retroApiInterface.getUserHistory(1, NetworkUtils.getHeaders(KamappApplication.getAppContext()));

        call.enqueue(new CustomResponseNoNewToken<ChatsDataModel>(KamappApplication.getAppContext(),false,false) {
            @Override
            public void onCustomSuccess(Call<ChatsDataModel> call, Response<ChatsDataModel> response) {
                super.onCustomSuccess(call, response);
                // An empty list is neither stored nor broadcast, so listeners hear only about
                // actual new data.
                if(response.body().data.list.size() > 0){
                    RecentJsonDB.addRecentList(new ArrayList<ChatsModel>(Arrays.asList(response.body().data.list.toArray(new ChatsModel[]{}))), new RecentJsonDB.OnDatabaseFinish() {
                        @Override
                        public void onAllGetRecent(List<ChatsModel> chatsModels) {
                            // The broadcast is sent from the database callback, so receivers
                            // reading recent chats see the newly stored list.
                            LocalBroadcastManager.getInstance(KamappApplication.getAppContext()).sendBroadcast(new Intent("REFRESHED_RECENT_FROM_PUSH_IN_BACKGROUND"));
                        }
                    });
                }
            }
        });
    }

    /**
     * Fire-and-forget request sending the token and this device's id; with no overrides, any
     * response handling comes from CustomResponseNoNewToken.
     */
    public void signOut(Context context1,String token){
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(UserSingleton.getInstance().getBaseUrl())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        UsersRetroApiInterface retroApiInterface = retrofit.create(UsersRetroApiInterface.class);
        Call<BaseModel> signOutCall = retroApiInterface.signOut(token,getUUID(KamappApplication.getAppContext()));

        signOutCall.enqueue(new CustomResponseNoNewToken<BaseModel>(context1,false,false) {

        });
    }

    /**
     * Uses the application context regardless of the argument. When ANDROID_ID is empty, it falls
     * back to the generated id that is stored in preferences.
     */
    public static String getUUID(Context context){
        @SuppressLint("HardwareIds") final String androidId = android.provider.Settings.Secure.getString(KamappApplication.getAppContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(androidId) ? UserSingleton.generatePrivateUUID() : androidId;
    }

    /**
     * Synchronized so two concurrent first calls cannot each generate and store a different id.
     * The id is 32 random characters followed by the current time in milliseconds, and once stored
     * it is returned on every later call.
     */
    private static synchronized String generatePrivateUUID(){
        String uuid = KamappApplication.getEnterpriseSharedPreferences().getPrivateUUID();
        if(uuid != null){
            return uuid;
        }
        uuid = Utils.generateRandomString(32);
        uuid += String.valueOf(System.currentTimeMillis());
        KamappApplication.getEnterpriseSharedPreferences().setPrivateUUID(uuid);
        return uuid;
    }

    /**
     * Together these name the screen on top and the object it shows; checkIsChatWithRoomIdActive
     * reads both to match a room.
     */
    public String activeActivityClassName;
    public Object objectForChatActivity;

    /**
     * Acts only when the given id equals this device's id. The context must be an Activity,
     * because the OK handler casts it to start sign-up and finish.
     */
    public static void deviceBlocked(String uuid,Context context){
        if(uuid.equals(UserSingleton.getUUID(KamappApplication.getAppContext()))){
            BasicDialog.startOneButtonDialog(context, context.getString(R.string.error), context.getString(R.string.device_blocked)).setOneButtonListener(new BasicDialog.OneButtonDialogListener() {
                @Override
                public void onOkClicked(BasicDialog basicDialog) {
                    // Full sign-out with credentials cleared, then cached files deleted, sign-up
                    // opened and the blocked screen closed, in that order.
                    UserSingleton.getInstance().singOut(context,false);
                    Utils.deleteAllCacheFiles();
                    SignUpActivity.startActivity((Activity) context);
                    ((Activity) context).finish();
                }
            });
        }
    }

    /**
     * Shows a message derived from the status code and, unlike deviceBlocked, always runs the same
     * sign-out and redirect flow when OK is pressed.
     */
    public static void invalidToken(Context context,int statusCode){
        BasicDialog.startOneButtonDialog(context,context.getString(R.string.error),ErrorUtils.parseError(context.getResources(),statusCode)).setOneButtonListener(new BasicDialog.OneButtonDialogListener() {
            @Override
            public void onOkClicked(BasicDialog basicDialog) {
                UserSingleton.getInstance().singOut(context,false);
                Utils.deleteAllCacheFiles();
                SignUpActivity.startActivity((Activity) context);
                ((Activity) context).finish();
            }
        });
    }

    /**
     * Returns true only when ChatActivity is the active screen and the room id derived from its
     * object equals the given id.
     */
    public static boolean checkIsChatWithRoomIdActive(String roomID){
        if(roomID == null){
            return false;
        }
        if(getInstance().activeActivityClassName != null && getInstance().activeActivityClassName.equals(ChatActivity.class.getName())){
            Object objectForChat = getInstance().objectForChatActivity;
            String generatedRoomId = "";
            // A user object yields a one-to-one room id derived from that user plus this user's
            // created time and id; a room object yields the room's own id.
            if (objectForChat instanceof UserModel) {
                generatedRoomId = Utils.generateRoomIdWithMe((UserModel) objectForChat, UserSingleton.getInstance().getUser().created, UserSingleton.getInstance().getUser()._id);
            } else if (objectForChat instanceof RoomModel) {
                generatedRoomId = Utils.generateRoomIdWithRoom((RoomModel) objectForChat );
            }
            return generatedRoomId.equals(roomID);
        } else {
            return false;
        }
    }

    /**
     * A null user is never considered the current user.
     */
    public static boolean userIsMe(UserModel user){
        if(user != null){
            return UserSingleton.userIsMe(user._id);
        }
        return false;
    }

    public static boolean userIsMe(String id){
        // Compares against the cached user's id; a null id argument gives false, since equals on
        // null returns false.
        return UserSingleton.getInstance().getUser()._id.equals(id);
    }

}
