/* Stand-in for the Linphone SDK's InfoMessage, see README: the headers and content of an INFO request. */
package org.linphone.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class InfoMessage {
    final Map<String, String> headers = new LinkedHashMap<>();
    Content content;
    Object userData;

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }
}
