// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver;

public class DBException extends Exception {
    public DBException(String message) { super(message); }
    public DBException(String message, Throwable cause) { super(message, cause); }
}
