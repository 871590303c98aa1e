/* Stand-in for the Linphone SDK's AuthInfo, see README: the credentials a digest challenge is answered with. */
package org.linphone.core;

public class AuthInfo {
    final String username;
    final String password;
    final String domain;

    AuthInfo(String username, String password, String domain) {
        this.username = username;
        this.password = password;
        this.domain = domain;
    }
}
