package com.galbera.yqsipcallkit.entity;

/**
 * SIP transport used to reach the registration server.
 */
public enum YQTransportType {
    /**
     * Given to loginWithServer with the server address; Tcp sends the REGISTER over TCP.
     */
    Udp,
    Tcp,
    Tls,
    Dtls
}
