/* Stand-in for the Linphone SDK's IceState, see README: a stream's ICE state; the stand-in does no ICE. */
package org.linphone.core;

public enum IceState {
    /**
     * Only NotActivated exists here; the SDK's IceState also has failed, in-progress and
     * connection states.
     */
    NotActivated
}
