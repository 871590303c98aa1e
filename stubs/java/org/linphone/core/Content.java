/* Stand-in for the Linphone SDK's Content, see README: the body of an INFO message. */
package org.linphone.core;

public class Content {
    String text;
    String filePath;
    String type;
    String subtype;
    int size;
    Object userData;

    public void setUtf8Text(String text) {
        this.text = text;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }
}
