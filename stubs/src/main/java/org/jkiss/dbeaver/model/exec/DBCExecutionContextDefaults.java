// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.model.struct.rdb.*;

/** Current catalog (null for H2 here) and schema of a context. */
public interface DBCExecutionContextDefaults {
    DBSCatalog getDefaultCatalog();

    DBSSchema getDefaultSchema();
}
