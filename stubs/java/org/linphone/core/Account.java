/* Stand-in for the Linphone SDK's Account, see README: a SIP registration, sent through the core's JAIN-SIP stack. */
package org.linphone.core;

public class Account {
    final Core core;
    AccountParams params;
    RegistrationState state = RegistrationState.None;
    /** The registration's Call-ID and last CSeq, kept across refreshes and the un-REGISTER. */
    String callId;
    long cseq;
    /** The credentials found when the first REGISTER went out, kept for the un-REGISTER. */
    AuthInfo authInfo;

    Account(Core core, AccountParams params) {
        this.core = core;
        this.params = params;
    }

    public AccountParams getParams() {
        return params;
    }

    /** Disabling register on a registered account sends the un-REGISTER; enabling it registers. */
    public void setParams(AccountParams params) {
        boolean wasEnabled = this.params.isRegisterEnabled();
        this.params = params;
        if (wasEnabled && !params.isRegisterEnabled()) {
            core.unregister(this);
        } else if (!wasEnabled && params.isRegisterEnabled()) {
            core.register(this);
        }
    }
}
