/* Stand-in for the Linphone SDK's MediaDirection, see README: a media stream's direction. */
package org.linphone.core;

public enum MediaDirection {
    Invalid, Inactive, SendOnly, RecvOnly, SendRecv
}
