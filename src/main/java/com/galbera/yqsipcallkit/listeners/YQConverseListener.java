/*
 * Adds two events to the call callbacks: a running talk-duration count, and an incoming call
 * reported with its id, remote address, number, display name and a video flag.
 */
package com.galbera.yqsipcallkit.listeners;

public interface YQConverseListener extends OnCallListener {
        /**
         * 即时通话时长回调
         *
         * @param durationCount 即时通话时长
         */
        void onDurationCount(long durationCount);

        /**
         * 呼入消息监听
         *
         * @param orignCallId 本线通话的Id
         */
        void onIncomingCallReceived(String orignCallId, String remoteAddress, String remoteNumber, String displayName, boolean isVideo);
}
