// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.model.exec.*;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;

public record AbstractExecutionSource(DBSDataContainer getDataContainer, DBCExecutionContext getExecutionContext,
                                      Object getExecutionController) implements DBCExecutionSource {
}
