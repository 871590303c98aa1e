/* Stand-in for the Linphone SDK's StreamType, see README: a call stream's kind. */
package org.linphone.core;

public enum StreamType {
    Audio, Video, Text, Unknown
}
