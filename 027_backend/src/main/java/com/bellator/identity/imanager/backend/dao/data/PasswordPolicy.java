/*
 * Mutable holder for a named password policy: a required strength, minimum and maximum days
 * between changes, and a history check size. It is identified through the Identifiable getId and
 * setId pair, and its setters store values exactly as given.
 */
package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.common.security.PasswordStrength;
import com.bellator.identity.common.data.Identifiable;

public class PasswordPolicy implements Identifiable<Integer> {

    /**
     * Boxed Integer, so it can be null, unlike the int day and history fields.
     */
    private Integer id;

    private String name;

    private PasswordStrength passwordStrength;

    /**
     * Zero until set, since the class has no constructor or initializer; the setter does not
     * compare it with maximumPasswordChangeDays.
     */
    private int minimumPasswordChangeDays;

    private int maximumPasswordChangeDays;

    /**
     * Also zero until setPasswordHistoryCheckSize is called.
     */
    private int passwordHistoryCheckSize;

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PasswordStrength getPasswordStrength() {
        return passwordStrength;
    }

    public void setPasswordStrength(PasswordStrength passwordStrength) {
        this.passwordStrength = passwordStrength;
    }

    public int getMinimumPasswordChangeDays() {
        return minimumPasswordChangeDays;
    }

    public void setMinimumPasswordChangeDays(int minimumPasswordChangeDays) {
        this.minimumPasswordChangeDays = minimumPasswordChangeDays;
    }

    public int getMaximumPasswordChangeDays() {
        return maximumPasswordChangeDays;
    }

    public void setMaximumPasswordChangeDays(int maximumPasswordChangeDays) {
        this.maximumPasswordChangeDays = maximumPasswordChangeDays;
    }

    public int getPasswordHistoryCheckSize() {
        return passwordHistoryCheckSize;
    }

    public void setPasswordHistoryCheckSize(int passwordHistoryCheckSize) {
        this.passwordHistoryCheckSize = passwordHistoryCheckSize;
    }
}
