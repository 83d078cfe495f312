/*
 * Declares native game callbacks invoked by BFActivity after SDK screens.
 */
package com.zalvitro.bf;

public class BFNative {
    public static native void startLogin();
    public static native void dirctorEnd();
    public static native void onPayEmbedWebViewClosed();
}
