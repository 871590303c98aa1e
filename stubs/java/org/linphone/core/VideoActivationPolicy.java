/* Stand-in for the Linphone SDK's VideoActivationPolicy, see README: whether offered video is accepted. */
package org.linphone.core;

public class VideoActivationPolicy {
    boolean automaticallyAccept;

    public void setAutomaticallyAccept(boolean enable) {
        automaticallyAccept = enable;
    }
}
