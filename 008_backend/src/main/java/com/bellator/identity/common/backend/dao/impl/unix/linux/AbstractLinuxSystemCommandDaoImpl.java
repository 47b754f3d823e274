/*
 * Supplies the Linux reboot command, a shutdown -r template returned with its %TIMEWAIT% token
 * still unreplaced.
 */
package com.bellator.identity.common.backend.dao.impl.unix.linux;

import com.bellator.identity.common.backend.dao.impl.unix.AbstractUnixSystemCommandDaoImpl;

public abstract class AbstractLinuxSystemCommandDaoImpl extends AbstractUnixSystemCommandDaoImpl {

    private static final String REBOOT_COMMAND = "shutdown -r %TIMEWAIT%";

    protected String getRebootCommand() {
        return REBOOT_COMMAND;
    }
}
