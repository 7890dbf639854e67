package net.belvavio.browser.it;

/** The bridge's shared revoke flag (WebAppBridge.revoke / putData). */
final class RevokeState {
    static boolean revoked;

    private RevokeState() {}
}
