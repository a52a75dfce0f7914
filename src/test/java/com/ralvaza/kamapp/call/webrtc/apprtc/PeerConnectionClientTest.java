/*
 * Runs two real PeerConnectionClient instances in one process, a caller and a callee, and hands
 * the caller's offer and first ICE candidate straight to the callee without any signalling server.
 * Each client's PeerConnectionEvents are recorded by a dynamic proxy into a queue, so the test can
 * wait for named callbacks in arrival order. The callee gets the candidate before the offer, and
 * the test checks it still answers and connects.
 */
package com.ralvaza.kamapp.call.webrtc.apprtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PeerConnectionClientTest {

    /** The events of one client, in the order they came; await skips to the next of a name. */
    private static final class Events {
        /**
         * Holds the method name and first argument of every callback, in a blocking queue that
         * await can wait on.
         */
        final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
        final PeerConnectionClient.PeerConnectionEvents proxy = (PeerConnectionClient.PeerConnectionEvents) Proxy.newProxyInstance(
                PeerConnectionClient.PeerConnectionEvents.class.getClassLoader(),
                new Class<?>[]{PeerConnectionClient.PeerConnectionEvents.class},
                (p, method, args) -> {
                    // Only the first argument is kept, and null is returned for every call.
                    calls.add(new Object[]{method.getName(), args == null ? null : args[0]});
                    return null;
                });

        /**
         * The 5-second deadline covers the whole wait, not each poll: if a callback arrives after
         * 3 s, the next poll waits at most 2 s. Callbacks with other names are taken and dropped,
         * and a poll that times out returns null, which leads to fail.
         */
        Object await(String name) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            Object[] call;
            while ((call = calls.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                if (call[0].equals(name)) return call[1];
            }
            fail("no " + name);
            return null;
        }
    }

    private static PeerConnectionClient voiceClient(Events events) {
        PeerConnectionClient client = new PeerConnectionClient(RuntimeEnvironment.getApplication(), EglBase.create(),
                new PeerConnectionClient.PeerConnectionParameters(false, false, false, 480, 320, 8, 0, "VP8", true, false,
                        0, null, false, false, false, false, false, false, false, false, null),
                events.proxy);
        // The factory is made here, before createPeerConnection is called on the client.
        client.createPeerConnectionFactory(new PeerConnectionFactory.Options());
        return client;
    }

    /** The caller's candidate may arrive before its offer is applied; the call must still connect. */
    @Test
    public void candidateBeforeTheOfferIsKeptUntilTheOfferIsSet() throws Exception {
        // Both sides use the same single ICE server.
        List<PeerConnection.IceServer> servers = Collections.singletonList(new PeerConnection.IceServer("stun:stun.example"));
        Events callerEvents = new Events();
        Events calleeEvents = new Events();
        PeerConnectionClient caller = voiceClient(callerEvents);
        PeerConnectionClient callee = voiceClient(calleeEvents);

        // The caller starts without a remote offer; the callee's parameters below carry the offer.
        caller.createPeerConnection(null, new ArrayList<>(), null, new AppRTCClient.SignalingParameters(servers, true, null));
        caller.createOffer();
        SessionDescription offer = (SessionDescription) callerEvents.await("onLocalDescription");
        // The first candidate the caller gathers after making its offer.
        IceCandidate callerCandidate = (IceCandidate) callerEvents.await("onIceCandidate");

        callee.createPeerConnection(null, new ArrayList<>(), null, new AppRTCClient.SignalingParameters(servers, false, offer));
        // The candidate is added before the remote description, which is the order under test.
        callee.addRemoteIceCandidate(callerCandidate);
        callee.setRemoteDescription(offer);
        callee.createAnswer();

        assertEquals(SessionDescription.Type.ANSWER, ((SessionDescription) calleeEvents.await("onLocalDescription")).type);
        // The callee must report onConnected within await's deadline; both clients are closed
        // afterwards.
        calleeEvents.await("onConnected");
        caller.close();
        callee.close();
    }
}
