/*
 * Shows the outcome of one data comparison as a two-column name/value table of elapsed time and
 * row counts, plus one row per side naming the compared data container with an icon and a
 * clickable link. The constructor builds the widgets with placeholder link text, and nothing is
 * filled in until update() is given a summary. Each update() call swaps the sides when the compare
 * configuration is mirrored, rebuilds the table, relabels both links and resolves the navigator
 * icons in a UI job. The containers that update() stores are the ones a link click later opens.
 */
package com.renritor.data.compare.ui.editor.components;

import com.renritor.data.compare.model.DCSettings;
import com.renritor.data.compare.model.DCSummary;
import com.renritor.data.compare.ui.editor.DCCompareViewer;
import com.renritor.data.compare.ui.internal.DCMessages;

import java.text.MessageFormat;
import java.text.NumberFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.navigator.DBNDatabaseNode;
import org.jkiss.dbeaver.model.navigator.DBNUtils;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.navigator.NavigatorUtils;
import org.jkiss.dbeaver.utils.DurationFormat;
import org.jkiss.dbeaver.utils.DurationFormatter;

/**
 * The grid has two columns, so the statistics table and the container panel sit side by side.
 */
public final class AncestorPane extends Composite {
    private final DCCompareViewer viewer;
    private final Table statisticsTable;
    private final Label leftContainerLabel;
    private final Link leftContainerLink;
    private final Label rightContainerLabel;
    private final Link rightContainerLink;
    /**
     * Set only by update() and read by the link handler and the icon job, so both stay null until
     * the first update.
     */
    private DBSDataContainer leftContainer;
    private DBSDataContainer rightContainer;

    public AncestorPane(Composite parent, DCCompareViewer viewer) {
        super(parent, SWT.NONE);

        this.viewer = viewer;
        setLayoutData(new GridData(GridData.FILL_BOTH));
        setLayout(new GridLayout(2, false));

        statisticsTable = new Table(this, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
        UIUtils.createTableColumn(statisticsTable, SWT.LEFT, DCMessages.data_compare_editor_ancestor_summary_name_label);
        UIUtils.createTableColumn(statisticsTable, SWT.LEFT, DCMessages.data_compare_editor_ancestor_summary_value_label);

        SelectionAdapter openObjectAdapter = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // One adapter serves both links, so the container is chosen by the event source,
                // and any source other than the left link opens the right container.
                final DBSObject object = e.getSource() == leftContainerLink
                    ? leftContainer : rightContainer;

                UIUtils.runUIJob("Open object editor", monitor -> {
                    // When no navigator node is found for the object, nothing is opened.
                    final DBNDatabaseNode node = DBNUtils.getNodeByObject(monitor, object, true);
                    if (node != null) {
                        NavigatorUtils.openNavigatorNode(node, UIUtils.getActiveWorkbenchWindow());
                    }
                });
            }
        };

        // Three columns give each side one row: caption, icon label, link.
        final Composite containerPanel = UIUtils.createComposite(this, 3);
        containerPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

        UIUtils.createControlLabel(containerPanel, DCMessages.data_compare_editor_ancestor_container_left_title);
        leftContainerLabel = UIUtils.createLabel(containerPanel, DBIcon.TREE_TABLE);
        // The text stays "N/A" until update() replaces it with the input name.
        leftContainerLink = UIUtils.createLink(containerPanel, "N/A", openObjectAdapter);

        UIUtils.createControlLabel(containerPanel, DCMessages.data_compare_editor_ancestor_container_right_title);
        rightContainerLabel = UIUtils.createLabel(containerPanel, DBIcon.TREE_TABLE);
        rightContainerLink = UIUtils.createLink(containerPanel, "N/A", openObjectAdapter);
    }

    public void update(DCSummary summary) {
        final DCSettings settings = summary.getSettings();

        // When mirrored, the right input is shown and opened as the left side and the left input
        // as the right side.
        if (this.viewer.getCompareConfiguration().isMirrored()) {
            this.leftContainer = settings.getRightInput().getContainer();
            this.rightContainer = settings.getLeftInput().getContainer();
        } else {
            this.leftContainer = settings.getLeftInput().getContainer();
            this.rightContainer = settings.getRightInput().getContainer();
        }

        // Clearing first keeps repeated updates from stacking rows on top of earlier ones.
        statisticsTable.removeAll();

        add(DCMessages.data_compare_editor_ancestor_summary_item_elapsed_time_label, DurationFormatter.format(summary.getCompareTime(), DurationFormat.MEDIUM));
        add(DCMessages.data_compare_editor_ancestor_summary_item_modified_rows_label, summary.getModifiedRowsCount());
        add(DCMessages.data_compare_editor_ancestor_summary_item_deleted_rows_label, summary.getDeletedRowsCount());
        add(DCMessages.data_compare_editor_ancestor_summary_item_inserted_rows_label, summary.getInsertedRowsCount());
        add(DCMessages.data_compare_editor_ancestor_summary_item_total_compared_rows_label, summary.getTotalComparedRowsCount());
        // The percentage is different rows over compared rows times 100, with at most two
        // decimals: 25 of 200 gives 12.5, and 1 of 3 gives 33.33. When zero rows were compared it
        // shows 0 rather than the NaN that 0.0/0 would produce.
        add(
            DCMessages.data_compare_editor_ancestor_summary_item_total_different_rows_label,
            MessageFormat.format(
                "{0,number} ({1,number,#.##}%)",
                summary.getTotalDifferentRowsCount(),
                summary.getTotalComparedRowsCount() == 0
                    ? 0.0
                    : ((double) summary.getTotalDifferentRowsCount() / summary.getTotalComparedRowsCount()) * 100
            )
        );

        // Packing is posted to a later pass of the UI event loop, after the new rows are in place.
        UIUtils.asyncExec(() -> UIUtils.packColumns(statisticsTable, false));

        // Link text is wrapped in an anchor so the name is clickable. The names are swapped when
        // mirrored, like the containers held for opening.
        final boolean mirrored = this.viewer.getCompareConfiguration().isMirrored();
        // The anchor tags make the name clickable. The mirrored test matches the swap applied to
        // the stored containers, so each label names the container its link opens.
        leftContainerLink.setText("<a>" + (mirrored ? settings.getRightInput() : settings.getLeftInput()).getName() + "</a>");
        leftContainerLink.setToolTipText((mirrored ? settings.getRightInput() : settings.getLeftInput()).getDescription());

        rightContainerLink.setText("<a>" + (mirrored ? settings.getLeftInput() : settings.getRightInput()).getName() + "</a>");
        rightContainerLink.setToolTipText((mirrored ? settings.getLeftInput() : settings.getRightInput()).getDescription());

        // If a container has no navigator node, its label keeps the default table icon set in the
        // constructor.
        UIUtils.runUIJob("Load objects icons", mon -> {
            DBNDatabaseNode leftContainerNode = DBNUtils.getNodeByObject(mon, leftContainer, true);
            if (leftContainerNode != null) {
                leftContainerLabel.setImage(DBeaverIcons.getImage(leftContainerNode.getNodeIcon()));
            }
            DBNDatabaseNode rightContainerNode = DBNUtils.getNodeByObject(mon, rightContainer, true);
            if (rightContainerNode != null) {
                rightContainerLabel.setImage(DBeaverIcons.getImage(rightContainerNode.getNodeIcon()));
            }
            // Re-layout the panel once the icons are set
            leftContainerLabel.getParent().layout(true, true);
        });

    }

    /**
     * Numbers are grouped by the default locale, for example 1234567 becomes "1,234,567" in an
     * English locale, and then go through the Object overload.
     */
    private void add(String name, long value) {
        add(name, NumberFormat.getInstance().format(value));
    }

    /**
     * Each call appends one row at the end of the table, so rows appear in the order update() adds
     * them.
     */
    private void add(String name, Object value) {
        final TableItem item = new TableItem(statisticsTable, SWT.NONE);
        item.setText(0, name);
        item.setText(1, DBUtils.getObjectShortName(value));
    }

}
