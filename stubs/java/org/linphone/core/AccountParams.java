/* Stand-in for the Linphone SDK's AccountParams, see README: an account's identity, server and register flag. */
package org.linphone.core;

public class AccountParams {
    Address identityAddress;
    Address serverAddress;
    boolean registerEnabled;

    public void setIdentityAddress(Address identityAddress) {
        this.identityAddress = identityAddress;
    }

    public void setServerAddress(Address serverAddress) {
        this.serverAddress = serverAddress;
    }

    public void setRegisterEnabled(boolean registerEnabled) {
        this.registerEnabled = registerEnabled;
    }

    public boolean isRegisterEnabled() {
        return registerEnabled;
    }

    @Override
    public AccountParams clone() {
        AccountParams copy = new AccountParams();
        copy.identityAddress = identityAddress;
        copy.serverAddress = serverAddress;
        copy.registerEnabled = registerEnabled;
        return copy;
    }
}
