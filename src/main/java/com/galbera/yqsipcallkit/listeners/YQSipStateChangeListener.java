/*
 * Callbacks for account state: logging in, registration success or failure, creation failure,
 * deletion, client shutdown, logout success or failure, and disconnection.
 */
package com.galbera.yqsipcallkit.listeners;

public interface YQSipStateChangeListener {

    void userLogining();

    void userDidRegisteSuccess(String message);

    void userDidRegisteFail(String message);

    void createUserFail(String message);

    void userDeleting();

    void userClientShutdown();

    void userLoginOutFail(String message);

    void userLogoutSuccess();

    void userIsDisconnected();
}
