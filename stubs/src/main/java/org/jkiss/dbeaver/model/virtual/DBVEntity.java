// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.virtual;

import java.util.List;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;

/** The virtual entity of a result with no known key: its best identifier is the whole row. */
public record DBVEntity(List<DBDAttributeBinding> getBestIdentifier) {
}
