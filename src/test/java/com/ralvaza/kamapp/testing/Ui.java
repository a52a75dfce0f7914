package com.ralvaza.kamapp.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.SplashActivity;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.contacts.ContactsSingleton;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.managers.socket.SocketManager;
import com.ralvaza.kamapp.models.SignInDataModel;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.notifications.FirebaseMessageHandler;
import com.ralvaza.kamapp.singletons.UserSingleton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The user's hands and eyes on the app under Robolectric, and the start of a new process. */
public final class Ui {

    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new HashMap<>();

    private Ui() {
    }

    /** A new process: no cached client, preferences, singletons or file provider paths; BASE_URL at the stand-in before the first request. */
    public static void newProcess(ServerStandIn server) {
        SocketManager lastSocket = ReflectionHelpers.getStaticField(SocketManager.class, "socketManager");
        if (lastSocket != null) lastSocket.closeAndDisconnectEnterpriseSocket(); // it ended with the last process
        ReflectionHelpers.setStaticField(RetrofitClient.class, "retrofitClient", null);
        ReflectionHelpers.setStaticField(KamappApplication.class, "mAppPreferences", null);
        ReflectionHelpers.setStaticField(UserSingleton.class, "singleton", null);
        ReflectionHelpers.setStaticField(SocketManager.class, "socketManager", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(ContactsSingleton.class, "singleton", null);
        ContactsSingleton.isInSyncMode = false;
        KamappApplication.getEnterpriseSharedPreferences().setCustomString("BASE_URL", server.baseUrl());
        KamappApplication.getEnterpriseSharedPreferences().setKeyboardHeight(600); // the device's keyboard, measured once
        // the device's push service hands the app its token, as Firebase does on a first start
        Robolectric.setupService(FirebaseMessageHandler.class).onNewToken("push-token-1");
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("es");
        // the device's shared storage holds the app's external files (Android/data/<package>), as on a phone
        ShadowEnvironment.setExternalStorageDirectory(app.getExternalFilesDir(null).toPath().getParent().getParent().getParent());
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /** The state the app keeps after a sign-up (as the demo user), for a second start. */
    public static UserModel signedUpEarlier() throws IOException {
        SignInDataModel signIn = RetrofitClient.registration().demoSignUp().execute().body();
        UserSingleton.getInstance().updateToken(signIn.data.newToken);
        UserSingleton.getInstance().updateUser(signIn.data.user);
        KamappApplication.getEnterpriseSharedPreferences().setCustomInt("SIGN_UP_FLOW", 99);
        KamappApplication.getEnterpriseSharedPreferences().setCustomString("USERNAME_LOGIN", signIn.data.user.phoneNumber);
        return signIn.data.user;
    }

    /** Starts the app as the launcher does; past the splash's Continue where it shows one. */
    public static Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        Activity splash = controller.get();
        CONTROLLERS.put(splash, controller);
        show(splash);
        if (!splash.isFinishing()) {
            waitFor(() -> splash.findViewById(R.id.buttonLogin).isShown());
            click(splash, R.id.buttonLogin);
        }
        return splash;
    }

    /** Follows the activity that from started (of type next, if given), builds and shows it; from ends if it finished, as on Android. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> next) throws Exception {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), started[0]);
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(started[0].getComponent().getClassName());
        if (next != null) assertEquals(next, cls);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, started[0]).setup();
        CONTROLLERS.put(controller.get(), controller);
        if (from.isFinishing() && CONTROLLERS.containsKey(from)) CONTROLLERS.remove(from).pause().stop().destroy();
        show(controller.get());
        return (T) controller.get();
    }

    /** The controller of an activity that next() built: to pause and stop it when another covers it, as Android does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controller(T activity) {
        return (ActivityController<T>) CONTROLLERS.get(activity);
    }

    /** The dialog showing now (not a progress one), its texts printed. */
    public static Dialog dialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("  dialog: " + texts(d.getWindow().getDecorView(), new ArrayList<>()));
        return d;
    }

    /** Clicks the view with the id on the screen: an activity, a dialog or a view such as a list's row. */
    public static void click(Object screen, int id) {
        View v = find(screen, id);
        assertTrue(v.isEnabled() && v.performClick());
        idle(100);
    }

    public static String text(Object screen, int id) {
        return ((TextView) find(screen, id)).getText().toString();
    }

    private static View find(Object screen, int id) {
        return screen instanceof Activity ? ((Activity) screen).findViewById(id)
                : screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((View) screen).findViewById(id);
    }

    /** Prints what the user sees: the screen's shown texts. */
    public static void show(Activity a) {
        idle(100);
        System.out.println(a.getClass().getSimpleName() + ": " + texts(a.getWindow().getDecorView(), new ArrayList<>()));
    }

    public static List<String> texts(View v, List<String> out) {
        if (!v.isShown()) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString().replaceAll("\\s+", " ").trim());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the main looper run (Retrofit and socket callbacks) until the condition holds, 20 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Taps the first row of Home's chat list, once the socket is up, and shows the chat. */
    public static ChatActivity openFirstChat(HomeActivity home) throws Exception {
        RecyclerView rows = home.findViewById(R.id.rvChats);
        waitFor(() -> rows.getChildCount() > 0 && SocketManager.getInstance().isEnterpriseSocketConnect());
        assertTrue(rows.getChildAt(0).performClick());
        return next(home, ChatActivity.class);
    }

    /** Picks the item of the screen's toolbar menu as the user does; it must be showing. */
    public static void menu(Activity a, int id) {
        Menu menu = ((Toolbar) a.findViewById(R.id.tToolbar)).getMenu();
        assertTrue("menu item not shown", menu.findItem(id).isVisible());
        assertTrue(menu.performIdentifierAction(id, 0));
        idle(100);
    }

    /** The list's row that shows the text (scrolling the list and waiting for it to show), or null. */
    public static View row(RecyclerView list, String text) {
        View[] found = new View[1];
        int[] next = {0};
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i), new ArrayList<>()).contains(text)) return (found[0] = list.getChildAt(i)) != null;
            }
            if (list.getAdapter() != null && list.getAdapter().getItemCount() > 0) list.scrollToPosition(next[0]++ % list.getAdapter().getItemCount());
            return false;
        });
        return found[0];
    }

    /** The document that another app was asked to show from the screen: a VIEW of content it may read; its text. */
    public static String openedDocument(Activity from) throws IOException {
        Intent view = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return new String(from.getContentResolver().openInputStream(view.getData()).readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The finished screen's result goes back to the one that started it for a result, as Android hands it on. */
    public static void back(Activity finished, Activity to) {
        assertTrue(finished.isFinishing());
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle(100);
    }

    /** Taps the choice that reads the text in the dialog showing now (a button or a list's item). */
    public static void choose(String text) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        View choice = withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull("no choice reads " + text, choice);
        if (choice.getParent() instanceof AdapterView) { // a list dialog's item
            AdapterView<?> list = (AdapterView<?>) choice.getParent();
            assertTrue(list.performItemClick(choice, list.getPositionForView(choice), 0));
        } else assertTrue(choice.performClick());
        idle(100);
    }

    private static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps Home's tab (0 chats, 1 status, 2 calls). */
    public static void tab(Activity home, int index) {
        ((TabLayout) home.findViewById(R.id.tlPagerTabStrip)).getTabAt(index).select();
        idle(500);
    }

    /** The system hands another app's intent to the app's activity whose manifest filter takes it; that activity, built and shown. */
    public static Activity deliver(Intent intent) throws Exception {
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity takes " + intent, target);
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        show(controller.get());
        return controller.get();
    }
}
