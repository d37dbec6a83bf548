// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.ai;

public enum AIFunctionType {
    ACTION
}
