/*
 * Adds account and call operations to the shared media controls. Covers logging in to a domain
 * over a transport with a user name and password, logging out and shutting down. Calls are placed
 * by SIP number, then answered, rejected, held, resumed, toggled to video and hung up by call id.
 * The call ids used here are those that the converse listeners receive in their callbacks.
 */
package com.galbera.yqsipcallkit.wrapper;

import androidx.annotation.NonNull;

import com.galbera.yqsipcallkit.entity.YQTransportType;

import java.util.Map;

/**
 * Being public, it exposes the methods of the package-private YQBaseControll to callers outside
 * the package.
 */
public interface YQCoreManager extends YQBaseControll {

    void loginWithServer(@NonNull String domain, @NonNull YQTransportType yqTransportType,
                         @NonNull String userName, @NonNull String password);

    /**
     * Same as the four-argument login, with an optional user agent that is not marked non-null.
     */
    void loginWithServer(@NonNull String domain, @NonNull YQTransportType yqTransportType,
                         @NonNull String userName, @NonNull String password,
                         String userAgent);

    void shutDown();

    void loginOut();

    boolean isLogin();

    void sendDTMF(@NonNull String callId, char dtmf);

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
     * None of these parameters is marked non-null, unlike the call-id parameters of the other
     * methods.
     */
    void sendInfoMessage(String callId, Map<String, String> header, Object userData, String type, String subType, String content, String filePath);
}
