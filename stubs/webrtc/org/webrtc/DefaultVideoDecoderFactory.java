/*
 * Stand-in for org.webrtc.DefaultVideoDecoderFactory (WebRTC Android library): served builds need native code that
 * cannot load on the JVM; this plain stand-in only hands the factory to PeerConnectionFactory.Builder.
 */
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
