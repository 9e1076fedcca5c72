/* Stand-in for the Facebook Android SDK's sign-in dialog error (see README). */
package com.facebook.android;

public class DialogError extends Throwable {
    /**
     * Takes only a message; the SDK's constructor also takes an error code and a failing URL.
     */
    public DialogError(String message) {
        super(message);
    }
}
