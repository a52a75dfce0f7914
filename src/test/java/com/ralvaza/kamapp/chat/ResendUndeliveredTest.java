/*
 * Sends the app's traffic through a local TCP relay (Network) so the test can cut the app's
 * connection while the server keeps running. Two texts are sent while the relay is cut, and the
 * test waits until the adapter marks both as not sent. It then restores the relay, broadcasts a
 * connectivity change and checks that the server holds both texts in order under the app user's
 * id. BASE_URL is pointed at the relay after newProcess and before launch, and the
 * ProcessLifecycleOwner is set up so the app's process start and stop callbacks run.
 */
package com.ralvaza.kamapp.chat;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.google.gson.JsonElement;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.chat.adapters.ChatAdapter;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.managers.socket.SocketManager;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.testing.OtherUser;
import com.ralvaza.kamapp.testing.ServerStandIn;
import com.ralvaza.kamapp.testing.Ui;
import com.ralvaza.kamapp.utils.cryptor.Cryptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Texts sent while the server is unreachable reach it once the system reports connectivity
 * again, in a fresh app start that had nothing to resend (KamappApplication's ON_START run).
 */
@RunWith(RobolectricTestRunner.class)
public class ResendUndeliveredTest {

    @Test
    public void textsSentOfflineReachTheServerWhenConnectivityReturns() throws Exception {
        try (ServerStandIn server = ServerStandIn.start(); Network network = new Network(URI.create(server.baseUrl()).getPort())) {
            Ui.newProcess(server);
            // Only the app uses the relay; berta and the test reach the server directly, so
            // cutting the relay disconnects just the app.
            KamappApplication.getEnterpriseSharedPreferences().setCustomString("BASE_URL", network.baseUrl());
            OtherUser berta = OtherUser.signUp(server, "+34600000001", "Berta");
            UserModel me = Ui.signedUpEarlier();
            String room = berta.roomIdWith(me);
            berta.post("message/send", "{\"roomID\":\"" + room + "\",\"type\":1,\"localID\":\"hi\",\"message\":\""
                    + Cryptor.getInstance().encryptString("Hi") + "\"}");
            Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class); // the process's start and stop

            ChatActivity chat = Ui.openFirstChat(Ui.next(Ui.launch(), HomeActivity.class));
            network.cut();
            // Waiting until the socket reports disconnected means both texts are sent while the
            // app has no connection.
            Ui.waitFor(() -> !SocketManager.getInstance().isEnterpriseSocketConnect());
            for (String text : new String[]{"one", "two"}) {
                ((EditText) chat.findViewById(R.id.etMessage)).setText(text);
                Ui.click(chat, R.id.ibRecordSend);
            }
            ChatAdapter adapter = (ChatAdapter) chat.rvMessages.getAdapter();
            Ui.waitFor(() -> adapter.getData().stream().filter(m -> m.status == -2).count() == 2); // shown as not sent

            // restore only reopens the relay to new connections; the broadcast below is the
            // system's signal that the app reacts to.
            network.restore();
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // The wait allows for the resend to go out asynchronously after the broadcast.
            Ui.waitFor(() -> mineOnServer(berta, room, me).size() == 2);
            assertEquals(List.of("one", "two"), mineOnServer(berta, room, me));
        }
    }

    /**
     * Keeps only messages whose userID is the app user's, so berta's "Hi" is left out; the order
     * follows the server's list.
     */
    private static List<String> mineOnServer(OtherUser berta, String room, UserModel me) {
        List<String> texts = new ArrayList<>();
        for (JsonElement m : berta.messages(room)) {
            if (me._id.equals(m.getAsJsonObject().get("userID").getAsString())) {
                texts.add(Cryptor.getInstance().decryptString(m.getAsJsonObject().get("message").getAsString()));
            }
        }
        return texts;
    }

    /** The device's way to the server: a TCP relay that the test cuts and restores. */
    private static final class Network implements AutoCloseable {
        /**
         * Port 0 lets the system choose a free port, and the socket is bound to loopback only,
         * with a backlog of 50.
         */
        private final ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        /**
         * Every socket opened through the relay, so cut can close live connections; copy-on-write
         * lets the accept thread add while the test thread iterates in cut.
         */
        private final List<Socket> open = new CopyOnWriteArrayList<>();
        /**
         * volatile so the accept thread sees cut and restore made on the test thread.
         */
        private volatile boolean up = true;

        Network(int serverPort) throws IOException {
            daemon(() -> {
                while (!listener.isClosed()) {
                    // accept throws once the listener is closed, the catch swallows it, and the
                    // loop condition then ends the thread.
                    try {
                        Socket app = listener.accept();
                        // While cut, new connections are closed at once, so the app sees a failure
                        // rather than waiting.
                        if (!up) {
                            app.close();
                            continue;
                        }
                        // Each app connection gets its own connection to the server, copied in
                        // both directions by two threads.
                        Socket server = new Socket(InetAddress.getLoopbackAddress(), serverPort);
                        open.add(app);
                        open.add(server);
                        daemon(() -> pipe(app, server));
                        daemon(() -> pipe(server, app));
                    } catch (IOException closed) {
                        // the relay is closed
                    }
                }
            });
        }

        String baseUrl() {
            return "http://127.0.0.1:" + listener.getLocalPort() + "/";
        }

        void cut() throws IOException {
            // The flag is cleared before the sockets are closed, so a connection accepted during
            // cut is refused.
            up = false;
            // Closing both ends of each pair makes the blocked transferTo calls throw, which ends
            // the pipe threads.
            for (Socket s : open) s.close();
            open.clear();
        }

        void restore() {
            up = true;
        }

        @Override
        public void close() throws IOException {
            // The listener closes first, so no new pair is made while cut closes the open ones.
            listener.close();
            cut();
        }

        private static void pipe(Socket from, Socket to) {
            // Closes both sockets when this direction ends, which also stops the opposite pipe.
            try (from; to) {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException ended) {
                // either side closed
            }
        }

        private static void daemon(Runnable r) {
            Thread t = new Thread(r);
            // Daemon threads do not keep the JVM alive after the test finishes.
            t.setDaemon(true);
            t.start();
        }
    }
}
