/* Stand-in for the Linphone SDK's LogCollectionState, see README: whether log lines are collected to a file. */
package org.linphone.core;

public enum LogCollectionState {
    Disabled, Enabled, EnabledWithoutPreviousLogHandler
}
