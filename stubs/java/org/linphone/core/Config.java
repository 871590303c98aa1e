/* Stand-in for the Linphone SDK's Config, see README: the path of the core's configuration file. */
package org.linphone.core;

public class Config {
    final String path;

    /**
     * This stub only keeps the path; the SDK's Config loads the file's settings.
     */
    Config(String path) {
        this.path = path;
    }
}
