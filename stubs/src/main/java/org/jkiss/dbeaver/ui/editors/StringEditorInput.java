// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui.editors;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;

/** An editor input over a string, read by text editors through its storage. */
public class StringEditorInput implements IStorageEditorInput {
    public static final StringEditorInput EMPTY_INPUT = new StringEditorInput("<empty>", "", true, "UTF-8");

    private final String name;
    private final StringBuilder buffer;
    private final boolean readOnly;
    private final String charset;

    public StringEditorInput(String name, CharSequence value, boolean readOnly, String charset) {
        this.name = name;
        this.buffer = new StringBuilder(value);
        this.readOnly = readOnly;
        this.charset = charset;
    }

    @Override
    public IStorage getStorage() {
        return new IEncodedStorage() {
            @Override
            public InputStream getContents() {
                return new ByteArrayInputStream(buffer.toString().getBytes(Charset.forName(charset)));
            }

            @Override
            public String getCharset() {
                return charset;
            }

            @Override
            public IPath getFullPath() {
                return null;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public boolean isReadOnly() {
                return readOnly;
            }

            @Override
            public <T> T getAdapter(Class<T> adapter) {
                return null;
            }
        };
    }

    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IPersistableElement getPersistable() {
        return null;
    }

    @Override
    public String getToolTipText() {
        return name;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return null;
    }
}
