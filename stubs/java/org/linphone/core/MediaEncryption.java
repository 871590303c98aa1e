/* Stand-in for the Linphone SDK's MediaEncryption, see README: a call's media encryption. */
package org.linphone.core;

public enum MediaEncryption {
    None, SRTP, ZRTP, DTLS
}
