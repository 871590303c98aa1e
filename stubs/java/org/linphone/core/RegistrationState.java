/* Stand-in for the Linphone SDK's RegistrationState, see README: an account's registration state. */
package org.linphone.core;

public enum RegistrationState {
    None, Progress, Ok, Cleared, Failed
}
