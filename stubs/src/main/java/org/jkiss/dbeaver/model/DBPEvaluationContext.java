// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model;

/** UI gives plain names; DML gives quoted identifiers. */
public enum DBPEvaluationContext {
    UI, DML
}
