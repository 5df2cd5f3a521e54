package com.veldevel.backup.core.obsdk.option;

import com.veldevel.backup.core.obsdk.enums.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.lang3.Validate;

/**
 * How long backups are kept, as a number and a unit; written to the cluster as, for example, "7d".
 */
@Getter
@AllArgsConstructor
public class RecoveryWindowOption {

    private final long value;

    private final TimeUnit unit;

    /**
     * Returns null when no value is given, meaning the window is left unset.
     */
    public static RecoveryWindowOption from(Long value, TimeUnit unit) {
        if (value == null) {
            return null;
        }
        Validate.notNull(unit, "unit must not be null");
        Validate.isTrue(value >= 0, "recovery window must not be negative");
        return new RecoveryWindowOption(value, unit);
    }

    public String format() {
        return value + unit.getValue();
    }
}
