// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.struct.rdb;

import org.jkiss.dbeaver.model.struct.DBSObjectContainer;

/** Not used by the H2 stand-in: its data sources hold schemas directly. */
public interface DBSCatalog extends DBSObjectContainer {
}
