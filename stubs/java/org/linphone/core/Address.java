/* Stand-in for the Linphone SDK's Address, see README: a SIP address, parsed by JAIN-SIP. */
package org.linphone.core;

import javax.sip.address.SipURI;

public class Address {
    final javax.sip.address.Address address;

    Address(javax.sip.address.Address address) {
        this.address = address;
    }

    SipURI uri() {
        return (SipURI) address.getURI();
    }

    public void setTransport(TransportType transport) {
        try {
            uri().setTransportParam(transport.name().toLowerCase());
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    TransportType getTransport() {
        String transport = uri().getTransportParam();
        for (TransportType type : TransportType.values()) {
            if (type.name().equalsIgnoreCase(transport)) {
                return type;
            }
        }
        return TransportType.Udp;
    }

    public String asStringUriOnly() {
        return address.getURI().toString();
    }

    public String getUsername() {
        return uri().getUser();
    }

    public String getDisplayName() {
        return address.getDisplayName();
    }
}
