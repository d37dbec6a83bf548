// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.ai;

import org.jkiss.dbeaver.model.runtime.DBRRunnableWithReturn;

/** A function call's result: its kind, a text, and an action to run (may be null). */
public record AIFunctionResult(AIFunctionType getType, String getText, DBRRunnableWithReturn<?> getCallback) {
}
