/* Stand-in for the Linphone SDK's TransportType, see README: a SIP transport. */
package org.linphone.core;

public enum TransportType {
    Udp, Tcp, Tls, Dtls
}
