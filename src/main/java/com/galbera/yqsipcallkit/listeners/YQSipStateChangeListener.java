package com.galbera.yqsipcallkit.listeners;

/**
 * Registration, logout and connection state callbacks for the SIP account.
 */
public interface YQSipStateChangeListener {

    void userLogining();

    void userDidRegisteSuccess(String remoteAddress);

    void userDidRegisteFail(String remoteAddress);

    void createUserFail(String remoteAddress);

    void userDeleting();

    void userClientShutdown();

    void userLoginOutFail(String remoteAddress);

    void userLogoutSuccess();

    void userIsDisconnected();
}
