/*
 * Unchecked failure that carries, alongside the message and cause, the domain folder that could
 * not be processed, so callers can report which domain failed.
 */
package com.talnolio.serversetup.updater.exceptions;

import java.io.File;

public class CantProcessDomainException extends ServerUpdaterException {

    private static final long serialVersionUID = -7908965696225873837L;
    private final File domainRoot;

    public CantProcessDomainException(String error, File domainRoot, Throwable cause) {
        super(error, cause);
        this.domainRoot = domainRoot;
    }

    public File getDomainRoot() {
        return domainRoot;
    }

}
