// Stand-in for the Hyphenate IM SDK's EMOptions (client settings).
package com.hyphenate.chat;

public class EMOptions {
    /** There are no contact invitations here, so the setting steers nothing. */
    public void setAcceptInvitationAlways(boolean value) {
    }
}
