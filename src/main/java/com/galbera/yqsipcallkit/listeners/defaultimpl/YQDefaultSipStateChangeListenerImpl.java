/*
 * Implements every YQSipStateChangeListener callback as a no-op, so a subclass overrides only the
 * state changes it cares about.
 */
package com.galbera.yqsipcallkit.listeners.defaultimpl;

import com.galbera.yqsipcallkit.listeners.YQSipStateChangeListener;

/**
 * Concrete, so an instance can serve directly as a listener that ignores all account state
 * changes.
 */
public class YQDefaultSipStateChangeListenerImpl implements YQSipStateChangeListener {
    @Override
    public void userLogining() {

    }

    @Override
    public void userDidRegisteSuccess(String message) {

    }

    @Override
    public void userDidRegisteFail(String message) {

    }

    @Override
    public void createUserFail(String message) {

    }

    @Override
    public void userDeleting() {

    }

    @Override
    public void userClientShutdown() {

    }

    @Override
    public void userLoginOutFail(String message) {

    }

    @Override
    public void userLogoutSuccess() {

    }

    @Override
    public void userIsDisconnected() {

    }
}
