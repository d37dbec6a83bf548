// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.data;

import java.util.List;

public record DBDRowIdentifier(Object getEntity, List<DBDAttributeBinding> getAttributes) {
    public boolean isValidIdentifier() { return !getAttributes.isEmpty(); }
}
