// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.ai;

import java.util.Map;
import org.jkiss.dbeaver.DBException;

/** A function the AI chat can call (registered at host.standin.aiFunctions). */
public interface AIFunction {
    AIFunctionResult callFunction(AIFunctionContext context, Map<String, Object> arguments) throws DBException;
}
