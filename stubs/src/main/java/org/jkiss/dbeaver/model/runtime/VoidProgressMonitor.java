// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.runtime;

public class VoidProgressMonitor extends DefaultProgressMonitor {
    public VoidProgressMonitor() { super(null); }
}
