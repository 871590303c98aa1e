package com.galbera.yqsipcallkit.wrapper;

import androidx.annotation.NonNull;

import com.galbera.yqsipcallkit.entity.YQTransportType;

import java.util.Map;

/**
 * Login, call control and signalling on top of the shared controls; calls are addressed by the
 * call id given to the converse listeners.
 */
public interface YQCoreManager extends YQBaseControll {

    void loginWithServer(@NonNull String sipUserName, @NonNull YQTransportType yqTransportType,
                         @NonNull String sipAuthPassword, @NonNull String sipDomain);

    /**
     * Same as the four-argument login, with an optional realm that is not marked non-null.
     */
    void loginWithServer(@NonNull String sipId, @NonNull YQTransportType yqTransportType,
                         @NonNull String password, @NonNull String domain,
                         String realm);

    void shutDown();

    void loginOut();

    boolean isLogin();

    void sendDTMF(@NonNull String callId, char digits);

    void hangup(@NonNull String callId);

    void answer(@NonNull String callId);

    void answer(@NonNull String callId, boolean isVideo);

    void toggleVideo(@NonNull String callId);

    void reject(@NonNull String callId);

    void call(@NonNull String sipNo);

    void call(@NonNull String sipNo, boolean isVideo);

    void restoreCall(@NonNull String callId);

    void pauseCall(@NonNull String callId);

    int getCallsNumber();

    /**
     * Sends a message inside the call with the given extra headers and content type.
     */
    void sendInfoMessage(String callId, Map<String, String> extraHeaders, Object content, String contentType, String contentSubType, String methodname, String address);
}
