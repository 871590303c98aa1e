/* Stand-in for the Linphone SDK's LogLevel, see README: a log level, lowest first. */
package org.linphone.core;

public enum LogLevel {
    Debug, Trace, Message, Warning, Error, Fatal
}
