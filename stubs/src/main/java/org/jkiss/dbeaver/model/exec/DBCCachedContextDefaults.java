// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.exec;

/** Catalog and schema names saved for later use; either may be null. */
public record DBCCachedContextDefaults(String catalogName, String schemaName) {
}
