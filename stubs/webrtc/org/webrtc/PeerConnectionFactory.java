/*
 * Stand-in for org.webrtc.PeerConnectionFactory (WebRTC Android library): served builds need native code that cannot
 * load on the JVM; this plain stand-in makes peer connections, sources and tracks.
 */
package org.webrtc;

public class PeerConnectionFactory {
    private static volatile boolean initialized;

    public static class Options {
    }

    public static class InitializationOptions {
        private InitializationOptions() {
        }

        public static Builder builder(android.content.Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        private Options options;

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        /**
         * The factory is dropped, unlike the library's builder, which keeps it for encoding; this
         * stub encodes nothing.
         */
        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory videoEncoderFactory) {
            return this;
        }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory videoDecoderFactory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory();
        }
    }

    private boolean disposed;

    private PeerConnectionFactory() {
    }

    /**
     * Only sets a flag, where the library loads its native code and sets up its internals.
     */
    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        checkNotDisposed();
        return new PeerConnection(configuration, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkNotDisposed();
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkNotDisposed();
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        checkNotDisposed();
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkNotDisposed();
        VideoTrack track = new VideoTrack(id);
        source.addTrack(track);
        return track;
    }

    public void dispose() {
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        }
    }
}
