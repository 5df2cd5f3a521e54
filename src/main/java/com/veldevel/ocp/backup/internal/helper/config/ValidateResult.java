/*
 * Value object pairing a pass/fail flag with an optional message; the one-argument factory
 * delegates to the two-argument one and leaves the message null.
 */
package com.veldevel.ocp.backup.internal.helper.config;

import lombok.Data;

@Data
public class ValidateResult {

    private boolean satisfied;

    private String message;

    public static ValidateResult build(boolean satisfied) {
        return build(satisfied, null);
    }

    public static ValidateResult build(boolean satisfied, String message) {
        ValidateResult result = new ValidateResult();
        result.setSatisfied(satisfied);
        result.setMessage(message);
        return result;
    }
}
