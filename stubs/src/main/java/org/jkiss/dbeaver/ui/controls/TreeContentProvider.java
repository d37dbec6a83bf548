// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.controls;

import java.util.Collection;

import org.eclipse.jface.viewers.ITreeContentProvider;

/** Tree content over a collection or array input; subclasses give the children. */
public abstract class TreeContentProvider implements ITreeContentProvider {
    @Override
    public Object[] getElements(Object input) {
        if (input instanceof Collection<?> collection) {
            return collection.toArray();
        }
        return input instanceof Object[] array ? array : new Object[0];
    }

    @Override
    public Object getParent(Object element) {
        return null;
    }
}
