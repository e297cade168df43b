// Stand-in for the Sinch Android RTC SDK's MissingPermissionException, which no registry here
// serves. Unchecked, as in the SDK; it names the permission that is missing.
package com.sinch.android.rtc;

public class MissingPermissionException extends RuntimeException {

    private final String requiredPermission;

    public MissingPermissionException(String requiredPermission) {
        super("Missing permission: " + requiredPermission);
        this.requiredPermission = requiredPermission;
    }

    public String getRequiredPermission() {
        return requiredPermission;
    }
}
