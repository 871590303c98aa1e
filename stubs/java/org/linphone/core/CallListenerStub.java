/* Stand-in for the Linphone SDK's CallListenerStub, see README: call events, called on the main looper. */
package org.linphone.core;

public class CallListenerStub {
    public void onStatsUpdated(Call call, CallStats stats) {
    }
}
