/*
 * Column picker for one side of a comparison input, adding a read-only combo of that side's known
 * constraints above the inherited column list. Picking a constraint selects its columns. Editing
 * columns by hand selects the constraint with exactly that column list or clears the combo. In
 * both cases the owner's callback runs so it can re-check both sides. When attributes load, the
 * initial columns come from the key mappings already stored in the container, or else from the
 * first known constraint.
 */
package com.renritor.data.compare.ui.tools;

import com.renritor.data.compare.ui.tools.DCCompareTaskWizardPageObjects.ConstraintInfo;
import com.renritor.data.compare.ui.tools.DCCompareTaskWizardPageObjects.ContainerInfo;
import com.renritor.data.compare.ui.tools.DCCompareTaskWizardPageObjects.Input.Container;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.tools.transfer.DTUtils;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.editors.object.struct.AttributesSelectorPage;
import org.jkiss.utils.CommonUtils;

final class ConstraintSelectorPanel<T extends DBSEntityAttribute> extends AttributesSelectorPage<DBSDataContainer, T> {

    private final Container container;
    private final ContainerInfo info;
    private final Runnable callback;
    private final boolean source;
    private Combo constraintsCombo;

    public ConstraintSelectorPanel(Composite parent, String title, boolean source, Container container, Runnable callback) {
        this.source = source;
        this.container = container;
        // Construction fails at once with a NullPointerException if the container holds no info
        // for this side.
        this.info = Objects.requireNonNull(container.get(source));
        this.callback = callback;

        createControl(UIUtils.createTitledComposite(parent, title, 1, GridData.FILL_BOTH));
        setObject(info.container());
    }

    /**
     * The combo has no selection, index -1, whenever the current columns match no known
     * constraint. A non-negative index therefore means the columns come from an existing
     * constraint.
     */
    boolean isUsingExistingConstraint() {
        return constraintsCombo.getSelectionIndex() >= 0;
    }

    @Override
    public DBSObject getObject() {
        return null;
    }

    @Override
    protected Composite createPageContents(Composite parent) {
        final Composite composite = UIUtils.createPlaceholder(parent, 1);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        createConstraintCombo(composite);
        createColumnsGroup(composite);

        return composite;
    }

    private void createConstraintCombo(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(GridLayoutFactory.fillDefaults().create());
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        UIUtils.createControlLabel(composite, "Key");

        constraintsCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        constraintsCombo.setLayoutData(new GridData(GridData.FILL_BOTH));
        constraintsCombo.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            // The match is by name, so if two constraints share a name, the first one in
            // info.constraints() supplies the columns.
            String name = constraintsCombo.getItem(constraintsCombo.getSelectionIndex());
            for (ConstraintInfo constraintInfo : info.constraints()) {
                if (constraintInfo.constraint().getName().equals(name)) {
                    setSelectedColumns(constraintInfo.attributes());
                    callback.run();
                    break;
                }
            }
        }));
    }

    @Override
    protected void handleColumnsChange() {
        // Keeps the combo in step with hand edits before the owner re-checks both sides.
        setSelectedConstraint(getSelectedAttributes());

        callback.run();
    }

    @Override
    protected void onAttributesLoad() {
        // Refilled on each load in the order of info.constraints(), which keeps combo indexes
        // aligned with list positions as setSelectedConstraint requires.
        constraintsCombo.removeAll();
        for (ConstraintInfo constraintInfo : info.constraints()) {
            constraintsCombo.add(constraintInfo.constraint().getName());
        }

        // Key mappings already chosen for this input, sorted by their order value and reduced to
        // this panel's side. For example, keys with order 2 and 1 yield the order-1 column first.
        final List<DBSAttributeBase> attributes = container.mappings.stream()
            .filter(m -> m.key)
            .sorted(Comparator.comparingInt(m -> m.order))
            .map(m -> source ? m.source : m.target)
            .toList();

        // Stored keys take priority. Without them the first known constraint's columns are used,
        // and with neither the current selection is left untouched.
        final List<? extends DBSAttributeBase> selectedAttributes = !attributes.isEmpty()
            ? attributes
            : !info.constraints().isEmpty()
                ? info.constraints().getFirst().attributes()
                : null;

        if (!CommonUtils.isEmpty(selectedAttributes)) {
            setSelectedColumns(selectedAttributes);
            setSelectedConstraint(selectedAttributes);
        }

        // Runs even when nothing was selected, so the owner re-evaluates after every load.
        callback.run();
    }

    @Override
    protected List<? extends T> getAttributes(DBRProgressMonitor monitor, DBSDataContainer object) throws DBException {
        return DTUtils.getAttributes(monitor, object, object);
    }

    private void setSelectedConstraint(List<? extends DBSAttributeBase> selectedAttributes) {
        // List equality is order-sensitive, so the same columns in a different order match no
        // constraint and leave the combo cleared.
        constraintsCombo.deselectAll();
        for (int i = 0; i < info.constraints().size(); i++) {
            if (info.constraints().get(i).attributes().equals(selectedAttributes)) {
                constraintsCombo.select(i);
                break;
            }
        }
    }

}
