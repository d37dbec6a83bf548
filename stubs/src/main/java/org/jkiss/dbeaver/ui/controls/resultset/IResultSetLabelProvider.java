// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.controls.resultset;

/** Cell label provider of a result set (only named by classes left out of the build). */
public interface IResultSetLabelProvider {
}
