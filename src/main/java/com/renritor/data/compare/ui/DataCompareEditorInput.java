/*
 * Builds the input for an Eclipse compare editor that places two database objects side by side.
 * The constructor stores both objects and titles the editor with their full UI names joined by " /
 * ". prepareInput later wraps each object in a CompareItem and returns one two-way DiffNode with
 * no ancestor. Each CompareItem reports the content type "databasedata", and exposes its object
 * both through getEntity and through the DBSWrapper interface.
 */
package com.renritor.data.compare.ui;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSWrapper;

public class DataCompareEditorInput extends CompareEditorInput
{
    private static final String CONTENT_TYPE_DATA_ID = "org.jkiss.dbeaver.data";
    private static final String CONTENT_TYPE_DATA_EXT = "databasedata";

    private static final Log log = Log.getLog(DataCompareEditorInput.class);

    private DBSObject leftEntity;
    private DBSObject rightEntity;

    public DataCompareEditorInput(DBSObject leftEntity, DBSObject rightEntity)
    {
        super(new CompareConfiguration());
        this.leftEntity = leftEntity;
        this.rightEntity = rightEntity;

        setTitle(DBUtils.getObjectFullName(leftEntity, DBPEvaluationContext.UI) + " / " + DBUtils.getObjectFullName(rightEntity, DBPEvaluationContext.UI));
    }

    protected Object prepareInput(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException

    {
        CompareItem leftItem = new CompareItem(leftEntity);
        CompareItem rightItem = new CompareItem(rightEntity);
        // No common ancestor: two-way comparison
        CompareItem ancestorItem = null;
        // The kind is fixed at CONFLICTING instead of being computed, because no content is
        // compared at this point; the node only carries the two sides.
        return new DiffNode(null, Differencer.CONFLICTING, ancestorItem, leftItem, rightItem);
    }

    static class CompareItem implements ITypedElement, DBSWrapper
    {
        private String name;
        private DBSObject entity;

        public CompareItem(DBSObject entity) {
            this.entity = entity;
        }

        public DBSObject getEntity() {
            return this.entity;
        }

        public String getName() {
            // A null entity yields an empty name instead of a NullPointerException.
            return this.entity == null ? "" : this.entity.getName();
        }

        /**
         * The type string is what selects the viewer for this content.
         */
        public String getType() {
            return CONTENT_TYPE_DATA_EXT;
        }

        public Image getImage() {
            // No icon is supplied for either side.
            return null;
        }

        @Override
        public DBSObject getObject() {
            // Returns the same object as getEntity, so code that unwraps DBSWrapper instances
            // reaches the compared entity.
            return this.entity;
        }
    }

}
