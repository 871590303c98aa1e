/* Stand-in for the Linphone SDK's AddressFamily, see README: the IP family of a stream's peer. */
package org.linphone.core;

public enum AddressFamily {
    Inet, Inet6, Unspec
}
