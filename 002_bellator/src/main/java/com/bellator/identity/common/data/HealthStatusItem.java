/*
 * Holds one parsed health item's name, status and message; the package-private constructor limits
 * creation to code in this package, such as the factory.
 */
package com.bellator.identity.common.data;

public class HealthStatusItem {
    String name;
    String status;
    String errorMessage;

    HealthStatusItem(String name, String status, String errMsg) {
        this.name = name;
        this.status = status;
        this.errorMessage = errMsg;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

}
