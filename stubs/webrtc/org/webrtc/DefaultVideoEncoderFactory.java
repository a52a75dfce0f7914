/*
 * Stand-in for org.webrtc.DefaultVideoEncoderFactory (WebRTC Android library): served builds need native code that
 * cannot load on the JVM; this plain stand-in only hands the factory to PeerConnectionFactory.Builder.
 */
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
