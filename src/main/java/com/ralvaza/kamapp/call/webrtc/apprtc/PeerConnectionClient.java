/*
 * Runs one call's WebRTC peer connection. It builds a factory, adds a local audio track and, in
 * video calls that have a capturer, a camera track, then drives the offer or answer and passes ICE
 * candidates between the connection and the PeerConnectionEvents listener. Work asked for through
 * the public methods is queued on one single-threaded executor, so it runs in call order. That
 * order matters: createPeerConnectionFactory must come before createPeerConnection, which must
 * come before createOffer, createAnswer or setRemoteDescription. A created description passes
 * through createObserver, then setLocalDescription, then localSetObserver before it reaches the
 * listener, and remote candidates wait in a queue until the remote description is set. The first
 * error sets isError, after which most queued work does nothing, and close disposes everything and
 * shuts the executor down.
 */
package com.ralvaza.kamapp.call.webrtc.apprtc;

import android.content.Context;
import android.util.Log;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * One call's peer connection: the factory, the local audio and video tracks, the offer or answer,
 * the remote description and ICE candidates, mute, camera and stats. All work runs in order on one
 * background thread; results go to the {@link PeerConnectionEvents} listener (CallActivity), which
 * moves them to the UI thread.
 */
public class PeerConnectionClient {
    private static final String TAG = "PeerConnectionClient";
    /**
     * Both local tracks are added under this single stream id, so the other side receives them as
     * one stream.
     */
    private static final String STREAM_ID = "kamapp-stream";
    private static final String AUDIO_TRACK_ID = "kamapp-audio";
    private static final String VIDEO_TRACK_ID = "kamapp-video";

    /**
     * Call settings, in the order CallActivity passes them. Only the video settings are kept: the
     * codec choices, loopback, tracing, the audio-engine switches and the data channel (no call of
     * this app uses one) do not apply to this client.
     */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoMaxBitrate;

        /**
         * Every argument other than the five video values is accepted only to keep the caller's
         * argument order and is dropped here.
         */
        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
                                        int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate,
                                        String videoCodec, boolean videoCodecHwAcceleration,
                                        boolean videoFlexfecEnabled, int audioStartBitrate, String audioCodec,
                                        boolean noAudioProcessing, boolean aecDump,
                                        boolean saveInputAudioToFile, boolean useOpenSLES,
                                        boolean disableBuiltInAEC, boolean disableBuiltInAGC,
                                        boolean disableBuiltInNS, boolean disableWebRtcAGCAndHPF,
                                        Object dataChannelParameters) {
            this.videoCallEnabled = videoCallEnabled;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
        }
    }

    /**
     * What the peer connection reports. Called on the client's background thread.
     */
    public interface PeerConnectionEvents {
        /**
         * The local offer or answer is set and must be sent to the other side.
         */
        void onLocalDescription(final SessionDescription sdp);

        /**
         * A candidate gathered locally by the peer connection, to be signalled to the other side.
         */
        void onIceCandidate(final IceCandidate candidate);

        /**
         * Local candidates the peer connection has withdrawn, to be removed on the other side too.
         */
        void onIceCandidatesRemoved(final IceCandidate[] candidates);

        /**
         * ICE connection state reached CONNECTED; FAILED is reported through onPeerConnectionError
         * instead.
         */
        void onIceConnected();

        /**
         * ICE connection state went to DISCONNECTED, which WebRTC may later turn back into
         * CONNECTED.
         */
        void onIceDisconnected();

        /**
         * The connection to the other side is up: the call is connected.
         */
        void onConnected();

        /**
         * The overall peer connection state went to DISCONNECTED; its FAILED state becomes an
         * error report.
         */
        void onDisconnected();

        /**
         * Sent at the end of closeInternal, after every object this client holds has been
         * disposed.
         */
        void onPeerConnectionClosed();

        /**
         * Sent on every stats poll that enableStatsEvents schedules.
         */
        void onPeerConnectionStatsReady(final StatsReport[] reports);

        /**
         * Sent at most once per client: reportError sets isError before calling it, and later
         * errors are only logged.
         */
        void onPeerConnectionError(final String description);
    }

    /**
     * The one worker thread. The stats task is scheduled on it too, so a poll never runs at the
     * same time as other queued work. close shuts it down right after queueing closeInternal.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final Context appContext;
    private final EglBase rootEglBase;
    private final PeerConnectionParameters peerConnectionParameters;
    private final PeerConnectionEvents events;

    /**
     * Built on the executor by createPeerConnectionFactory; createPeerConnectionInternal returns
     * without doing anything while it is null.
     */
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    private VideoCapturer videoCapturer;
    /**
     * True while capture is paused, so startVideoSource and stopVideoSource never call the
     * capturer twice in a row. It stays false after the first startCapture in
     * createPeerConnectionInternal.
     */
    private boolean videoCapturerStopped;
    private SurfaceTextureHelper surfaceTextureHelper;
    private VideoSource videoSource;
    private VideoTrack localVideoTrack;
    /**
     * Sender of the local video track. It is null in audio-only calls, and setVideoMaxBitrate then
     * returns without doing anything.
     */
    private RtpSender localVideoSender;
    private VideoTrack remoteVideoTrack;
    private VideoSink localRender;
    /**
     * Empty until createPeerConnection supplies the sinks and again after close, so a remote video
     * track arriving then is attached to nothing.
     */
    private List<VideoSink> remoteSinks = Collections.emptyList();
    /**
     * Holds the created description between createObserver and localSetObserver, because
     * onSetSuccess receives no description.
     */
    private SessionDescription localSdp;
    /**
     * Remote candidates that came before the remote description; the peer connection can only
     * take them after it. Null once the remote description is set.
     */
    private List<IceCandidate> queuedRemoteCandidates = new ArrayList<>();
    /**
     * Mute state kept even before the audio track exists; createPeerConnectionInternal applies it
     * to the track when it creates it.
     */
    private boolean enableAudio = true;
    /**
     * Set once by reportError. The queued tasks check it, and most of them stop when it is true.
     */
    private boolean isError;
    /**
     * The periodic stats poll. It is cancelled before a new one is scheduled and again in
     * closeInternal.
     */
    private ScheduledFuture<?> statsTask;

    public PeerConnectionClient(Context appContext, EglBase eglBase,
                                PeerConnectionParameters peerConnectionParameters,
                                PeerConnectionEvents events) {
        this.appContext = appContext;
        this.rootEglBase = eglBase;
        this.peerConnectionParameters = peerConnectionParameters;
        this.events = events;
    }

    /**
     * Initialises the WebRTC library at once (other factories may be built right after) and
     * builds this client's factory in the background.
     */
    public void createPeerConnectionFactory(final PeerConnectionFactory.Options options) {
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(appContext).createInitializationOptions());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Both codec factories share the root EGL context, so hardware codecs can work on
                // the same textures the renderers use. The two true flags are
                // DefaultVideoEncoderFactory's switches for Intel VP8 and H.264 high profile.
                factory = PeerConnectionFactory.builder().setOptions(options)
                        .setVideoEncoderFactory(new DefaultVideoEncoderFactory(
                                rootEglBase.getEglBaseContext(), true, true))
                        .setVideoDecoderFactory(new DefaultVideoDecoderFactory(rootEglBase.getEglBaseContext()))
                        .createPeerConnectionFactory();
            }
        });
    }

    /**
     * Builds the peer connection with the local tracks. Local video goes to localRender, remote
     * video to remoteSinks. Without a capturer the call has no local video.
     */
    public void createPeerConnection(final VideoSink localRender, final List<VideoSink> remoteSinks,
                                     final VideoCapturer videoCapturer,
                                     final AppRTCClient.SignalingParameters signalingParameters) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Any exception, for example from a failing capturer, becomes one reported error,
                // which sets isError so that later queued steps stop.
                try {
                    createPeerConnectionInternal(localRender, remoteSinks, videoCapturer, signalingParameters);
                } catch (Exception e) {
                    reportError("Failed to create peer connection: " + e.getMessage());
                }
            }
        });
    }

    private void createPeerConnectionInternal(VideoSink localRender, List<VideoSink> remoteSinks,
                                              VideoCapturer videoCapturer,
                                              AppRTCClient.SignalingParameters signalingParameters) {
        // The factory is null when createPeerConnectionFactory was not called before this. After
        // an error nothing more is built.
        if (factory == null || isError) {
            Log.e(TAG, "Peerconnection factory is not created");
            return;
        }
        this.localRender = localRender;
        this.remoteSinks = remoteSinks;
        this.videoCapturer = videoCapturer;
        PeerConnection.RTCConfiguration configuration =
                new PeerConnection.RTCConfiguration(signalingParameters.iceServers);
        // Connection, ICE and track events go to peerConnectionObserver, which forwards them to
        // events.
        peerConnection = factory.createPeerConnection(configuration, peerConnectionObserver);

        List<String> streamIds = Collections.singletonList(STREAM_ID);
        audioSource = factory.createAudioSource(new MediaConstraints());
        localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        // Applies a mute that setAudioEnabled recorded before the track existed.
        localAudioTrack.setEnabled(enableAudio);
        // Audio is sent in every call; only the video track depends on the call type.
        peerConnection.addTrack(localAudioTrack, streamIds);

        // Video needs both a video call and a capturer; otherwise localVideoTrack and
        // localVideoSender stay null.
        if (peerConnectionParameters.videoCallEnabled && videoCapturer != null) {
            // Frames are captured into a texture on its own thread, named CaptureThread, sharing
            // the root EGL context.
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglBase.getEglBaseContext());
            // false tells the source that the frames are not a screencast.
            videoSource = factory.createVideoSource(false);
            videoCapturer.initialize(surfaceTextureHelper, appContext, videoSource.getCapturerObserver());
            // Capture starts at once at the configured size and frame rate, so
            // videoCapturerStopped stays false.
            videoCapturer.startCapture(peerConnectionParameters.videoWidth,
                    peerConnectionParameters.videoHeight, peerConnectionParameters.videoFps);
            localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
            localVideoTrack.setEnabled(true);
            if (localRender != null) {
                localVideoTrack.addSink(localRender);
            }
            // The sender is kept so that setVideoMaxBitrate can change its encodings later.
            localVideoSender = peerConnection.addTrack(localVideoTrack, streamIds);
        }
    }

    /**
     * Starts the offer chain: on success createObserver sets the offer as the local description
     * and localSetObserver hands it to events. It does nothing before the peer connection exists
     * or after an error.
     */
    public void createOffer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError) {
                    peerConnection.createOffer(createObserver, sdpConstraints());
                }
            }
        });
    }

    /**
     * Same chain as createOffer. WebRTC can only answer once the remote offer has been set through
     * setRemoteDescription.
     */
    public void createAnswer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError) {
                    peerConnection.createAnswer(createObserver, sdpConstraints());
                }
            }
        });
    }

    /**
     * On success remoteSetObserver applies the candidates queued so far; a failure goes to
     * reportError.
     */
    public void setRemoteDescription(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError) {
                    peerConnection.setRemoteDescription(remoteSetObserver, sdp);
                }
            }
        });
    }

    /**
     * Candidates are queued while queuedRemoteCandidates is non-null, even before the peer
     * connection exists, and added directly once drainCandidates has nulled it. The check and the
     * add hold the client's lock, as drainCandidates does.
     */
    public void addRemoteIceCandidate(final IceCandidate candidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (isError) {
                    return;
                }
                synchronized (PeerConnectionClient.this) {
                    if (queuedRemoteCandidates != null) {
                        queuedRemoteCandidates.add(candidate);
                    } else if (peerConnection != null) {
                        peerConnection.addIceCandidate(candidate);
                    }
                }
            }
        });
    }

    public void removeRemoteIceCandidates(final IceCandidate[] candidates) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null || isError) {
                    return;
                }
                // Candidates still waiting are applied first, so that all of them can be removed.
                drainCandidates();
                peerConnection.removeIceCandidates(candidates);
            }
        });
    }

    /**
     * The mute state is stored even when no track exists yet, so createPeerConnectionInternal can
     * apply it later.
     */
    public void setAudioEnabled(final boolean enable) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                enableAudio = enable;
                if (localAudioTrack != null) {
                    localAudioTrack.setEnabled(enableAudio);
                }
            }
        });
    }

    /**
     * Caps the video send bitrate; null lifts the cap.
     */
    public void setVideoMaxBitrate(final Integer maxBitrateKbps) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null || localVideoSender == null || isError) {
                    return;
                }
                // Every encoding of the sender gets the same cap. For example, 800 kbps becomes
                // 800000 bps on each encoding, and null clears the cap on all of them.
                RtpParameters parameters = localVideoSender.getParameters();
                for (RtpParameters.Encoding encoding : parameters.encodings) {
                    encoding.maxBitrateBps = maxBitrateKbps == null ? null : maxBitrateKbps * 1000;
                }
                // The sender refuses the parameters by returning false; that is only logged and
                // reported to no one.
                if (!localVideoSender.setParameters(parameters)) {
                    Log.e(TAG, "RtpSender.setParameters failed.");
                }
            }
        });
    }

    /**
     * With enable, reports the connection's statistics every periodMs until disabled or closed.
     */
    public void enableStatsEvents(final boolean enable, final int periodMs) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Any running poll is cancelled first, so at most one stats task exists. A call
                // with enable false therefore just stops polling.
                if (statsTask != null) {
                    statsTask.cancel(false);
                    statsTask = null;
                }
                if (enable) {
                    // The initial delay of 0 gives a report at once. periodMs must be above zero,
                    // which scheduleAtFixedRate requires.
                    statsTask = executor.scheduleAtFixedRate(new Runnable() {
                        @Override
                        public void run() {
                            getStats();
                        }
                    }, 0, periodMs, TimeUnit.MILLISECONDS);
                }
            }
        });
    }

    /**
     * Runs on the executor from statsTask and returns early once the connection is gone or an
     * error has been reported.
     */
    private void getStats() {
        if (peerConnection == null || isError) {
            return;
        }
        // The null selector asks for the statistics of the whole connection rather than one track.
        // The reports reach events through the observer.
        boolean success = peerConnection.getStats(new StatsObserver() {
            @Override
            public void onComplete(StatsReport[] reports) {
                events.onPeerConnectionStatsReady(reports);
            }
        }, null);
        if (!success) {
            Log.e(TAG, "getStats() returns false!");
        }
    }

    /**
     * Resumes only a capture that stopVideoSource paused, using the same size and frame rate as
     * the first start.
     */
    public void startVideoSource() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (videoCapturer != null && videoCapturerStopped) {
                    videoCapturer.startCapture(peerConnectionParameters.videoWidth,
                            peerConnectionParameters.videoHeight, peerConnectionParameters.videoFps);
                    videoCapturerStopped = false;
                }
            }
        });
    }

    public void stopVideoSource() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (videoCapturer != null && !videoCapturerStopped) {
                    try {
                        // stopCapture blocks until the capturer stops. An interruption restores
                        // the thread's interrupt flag, and the capture is still marked as stopped.
                        videoCapturer.stopCapture();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    videoCapturerStopped = true;
                }
            }
        });
    }

    public void switchCamera() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The null handler means the result of the switch is not reported.
                if (videoCapturer instanceof CameraVideoCapturer && peerConnectionParameters.videoCallEnabled && !isError) {
                    ((CameraVideoCapturer) videoCapturer).switchCamera(null);
                } else {
                    Log.d(TAG, "Will not switch camera, video caputurer is not a camera");
                }
            }
        });
    }

    /**
     * Releases everything in the background; onPeerConnectionClosed follows.
     */
    public void close() {
        // closeInternal is queued behind any work already waiting. shutdown then lets queued tasks
        // finish but rejects any later execute, so no method of this client can be used after
        // close.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                closeInternal();
            }
        });
        executor.shutdown();
    }

    /**
     * Order matters here. The connection goes first, the capturer is stopped before its source and
     * texture helper are disposed, and the factory goes last because it made all the other
     * objects.
     */
    private void closeInternal() {
        if (statsTask != null) {
            statsTask.cancel(false);
            statsTask = null;
        }
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            videoCapturerStopped = true;
            videoCapturer.dispose();
            videoCapturer = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        // Drops the references to the views' sinks; remoteSinks goes back to an empty list rather
        // than null so that onAddTrack's loop stays valid.
        localRender = null;
        remoteSinks = Collections.emptyList();
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
        // Reported only after every disposal above has run.
        events.onPeerConnectionClosed();
    }

    /**
     * Remote audio is always requested; remote video only in video calls, as "true" or "false"
     * from Boolean.toString.
     */
    private MediaConstraints sdpConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
                Boolean.toString(peerConnectionParameters.videoCallEnabled)));
        return constraints;
    }

    /**
     * Called from remoteSetObserver and removeRemoteIceCandidates. Once it runs with a peer
     * connection the queue becomes null, and addRemoteIceCandidate then adds each new candidate
     * directly. Without a peer connection the queue is kept as it is.
     */
    private synchronized void drainCandidates() {
        if (queuedRemoteCandidates != null && peerConnection != null) {
            for (IceCandidate candidate : queuedRemoteCandidates) {
                peerConnection.addIceCandidate(candidate);
            }
            queuedRemoteCandidates = null;
        }
    }

    /**
     * Every error is logged, but only the first one sets isError and reaches events.
     */
    private void reportError(final String errorMessage) {
        Log.e(TAG, "Peerconnection error: " + errorMessage);
        if (!isError) {
            isError = true;
            events.onPeerConnectionError(errorMessage);
        }
    }

    private final PeerConnection.Observer peerConnectionObserver = new PeerConnection.Observer() {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            events.onIceCandidate(candidate);
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
            events.onIceCandidatesRemoved(candidates);
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            // Only CONNECTED, DISCONNECTED and FAILED are acted on; the other ICE states are
            // ignored.
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                events.onIceConnected();
            } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                events.onIceDisconnected();
            } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                reportError("ICE connection failed.");
            }
        }

        @Override
        public void onConnectionChange(final PeerConnection.PeerConnectionState newState) {
            // These are the overall connection states, which also cover the DTLS handshake; FAILED
            // is reported as a DTLS failure.
            if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
                events.onConnected();
            } else if (newState == PeerConnection.PeerConnectionState.DISCONNECTED) {
                events.onDisconnected();
            } else if (newState == PeerConnection.PeerConnectionState.FAILED) {
                reportError("DTLS connection failed.");
            }
        }

        @Override
        public void onAddTrack(final RtpReceiver receiver, final MediaStream[] mediaStreams) {
            // Only remote video tracks in video calls are handled here; remote audio tracks are
            // left to WebRTC.
            final MediaStreamTrack track = receiver.track();
            if (track instanceof VideoTrack && peerConnectionParameters.videoCallEnabled) {
                remoteVideoTrack = (VideoTrack) track;
                remoteVideoTrack.setEnabled(true);
                // The same remote track is attached to every sink that createPeerConnection
                // supplied.
                for (VideoSink sink : remoteSinks) {
                    remoteVideoTrack.addSink(sink);
                }
            }
        }
    };

    /**
     * An SdpObserver that reports failures; each use overrides the success it waits for.
     */
    private abstract class SdpStep implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            reportError("setSDP error: " + error);
        }
    }

    /**
     * Made an offer or answer: it becomes the local description.
     */
    private final SdpObserver createObserver = new SdpStep() {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // Stored for localSetObserver. The description is set only while the connection is
            // still open and no error has been reported.
            localSdp = sdp;
            if (peerConnection != null && !isError) {
                peerConnection.setLocalDescription(localSetObserver, sdp);
            }
        }
    };

    /**
     * The local description is set: it goes to the other side.
     */
    private final SdpObserver localSetObserver = new SdpStep() {
        @Override
        public void onSetSuccess() {
            // Sends the description that createObserver stored, once WebRTC has accepted it as
            // local.
            events.onLocalDescription(localSdp);
        }
    };

    /**
     * The remote description is set: candidates held back until now can be applied.
     */
    private final SdpObserver remoteSetObserver = new SdpStep() {
        @Override
        public void onSetSuccess() {
            // The remote description is now set, so candidates queued before it can be added.
            drainCandidates();
        }
    };
}
