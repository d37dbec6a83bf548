/*
 * Builds the wizard page where the user chooses what to compare. Each comparison input pairs a
 * source data container (a table or a query) with an optional target, plus a list of attribute
 * mappings that carry include, key and key-order flags. Attribute and unique-constraint metadata
 * is loaded in background jobs into immutable ContainerInfo snapshots, which are then handed to
 * consumers on the UI thread to add or replace containers. Two table viewers share one
 * context-menu manager and keep matching column widths, and selecting a container row feeds its
 * mappings into the lower viewer. Every edit changes the in-memory Input model and then calls
 * updatePage, which refreshes both viewers and recomputes completion from the validations.
 */
package com.renritor.data.compare.ui.tools;

import com.renritor.data.compare.model.DCChangeRelation;
import com.renritor.data.compare.model.DCSettings;
import com.renritor.data.compare.model.tasks.DCCompareTaskSettings;
import com.renritor.data.compare.ui.internal.DCMessages;
import com.renritor.data.compare.ui.tools.controls.CheckboxLabelProvider;
import com.renritor.data.compare.ui.tools.controls.SQLScriptDialog;
import com.renritor.data.compare.ui.tools.controls.StringConverter;
import com.renritor.data.compare.ui.tools.controls.TypedComboBoxCellEditor;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.StyledString.Styler;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBPImage;
import org.jkiss.dbeaver.model.DBPNamedObject;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.navigator.DBNDatabaseItem;
import org.jkiss.dbeaver.model.navigator.DBNDatabaseNode;
import org.jkiss.dbeaver.model.navigator.DBNNode;
import org.jkiss.dbeaver.model.navigator.DBNProjectDatabases;
import org.jkiss.dbeaver.model.navigator.DBNUtils;
import org.jkiss.dbeaver.model.runtime.AbstractJob;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLQueryContainer;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSEntityAttributeRef;
import org.jkiss.dbeaver.model.struct.DBSEntityConstraint;
import org.jkiss.dbeaver.model.struct.DBSEntityReferrer;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.tools.transfer.DTUtils;
import org.jkiss.dbeaver.ui.BaseThemeSettings;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.UIIcon;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.controls.CenteredImageLabelProvider;
import org.jkiss.dbeaver.ui.controls.ICursorProvider;
import org.jkiss.dbeaver.ui.controls.TreeContentProvider;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetDataContainer;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetDataContainerOptions;
import org.jkiss.dbeaver.ui.dialogs.ActiveWizardPage;
import org.jkiss.dbeaver.ui.navigator.database.NavigatorThemeSettings;
import org.jkiss.dbeaver.ui.navigator.dialogs.ObjectBrowserDialog;
import org.jkiss.dbeaver.utils.GeneralUtils;
import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.StringUtils;

class DCCompareTaskWizardPageObjects extends ActiveWizardPage<DCCompareTaskWizard> {

    private static final Log log = Log.getLog(DCCompareTaskWizardPageObjects.class);
    /**
     * Space bar; the mapping table's key listener compares key codes against it to toggle a
     * mapping's include flag, and the toolbar hint tooltip shows its formatted name.
     */
    private static final KeyStroke TOGGLE_COMPARE_STROKE = KeyStroke.getInstance(SWT.SPACE);
    /**
     * Applied to mapping cells that are excluded or lack a source or target attribute, so they
     * read as not compared.
     */
    private static final Styler STRIKEOUT_STYLER = new Styler() {
        @Override
        public void applyStyles(TextStyle textStyle) {
            textStyle.strikeout = true;
        }
    };
    /**
     * Applied to included key mappings; the font is read from the theme each time a cell is
     * styled, not once when the class loads.
     */
    private static final Styler BOLD_STYLER = new Styler() {
        @Override
        public void applyStyles(TextStyle textStyle) {
            textStyle.font = BaseThemeSettings.instance.treeAndTableFontBold;
        }
    };
    /**
     * Renders the "choose target" prompt in a container row as a link; a click on that cell opens
     * the target chooser through handleContainerClick.
     */
    private static final Styler LINK_STYLER = new Styler() {
        @Override
        public void applyStyles(TextStyle textStyle) {
            textStyle.underline = true;
            textStyle.underlineStyle = SWT.UNDERLINE_LINK;
        }
    };
    /**
     * Italic hint-coloured text for the cached-rows suffix appended to result-set containers that
     * use fetched rows only.
     */
    private static final Styler HINT_STYLER = new Styler() {
        @Override
        public void applyStyles(TextStyle textStyle) {
            textStyle.font = BaseThemeSettings.instance.treeAndTableFontItalic;
            textStyle.foreground = NavigatorThemeSettings.instance.hintColor;
        }
    };

    /**
     * The page's model: each element is one comparison input. The same list object is given to the
     * container viewer as input, so a refresh after add or remove shows the change. activatePage
     * reloads from settings only while the list is empty, and the table paints its hint text while
     * it is empty.
     */
    private final List<Input.Container> containers = new ArrayList<>();
    /**
     * Shared by both tables for right-click menus; it is emptied before each fill so items from a
     * previous click never carry over, and it is disposed together with the page.
     */
    private final MenuManager menuManager = new MenuManager();

    private TableViewer containerViewer;
    private TableViewer mappingViewer;
    private Button removeInputButton;
    private Button autoAssignMappingsButton;
    private Button configureConstraintsButton;
    /**
     * System cursors obtained from the display in createControl; SWT system cursors belong to the
     * display and are not disposed by the page.
     */
    private Cursor handCursor;
    private Cursor helpCursor;

    /**
     * Immutable snapshot of one data container with its visible attributes and the unique
     * constraints usable as comparison keys. Mappings hold the attribute objects from this
     * snapshot, so replacing a snapshot requires re-binding them (see refreshMetadata).
     */
    record ContainerInfo(
        @NotNull DBSDataContainer container,
        @NotNull List<DBSAttributeBase> attributes,
        @NotNull List<ConstraintInfo> constraints
    ) {
        ContainerInfo {
            // List.copyOf gives the record its own unmodifiable lists and throws
            // NullPointerException if any element is null.
            attributes = List.copyOf(attributes);
            constraints = List.copyOf(constraints);
        }

        @NotNull
        ContainerInfo loadMetadata(@NotNull DBRProgressMonitor monitor, boolean useCachedResults) throws DBException {
            ResultSetDataContainer resultSetContainer = asResultSetContainer();
            if (resultSetContainer != null && useCachedResults != usesCachedResults()) {
                ResultSetDataContainerOptions options = resultSetContainer.getOptions();
                boolean oldOption = options.isForceFetchedRowsOnly();
                options.setForceFetchedRowsOnly(useCachedResults);
                try {
                    // The load must run inside the try, because attribute loading reads the
                    // temporarily changed option.
                    return load(monitor, container);
                } finally {
                    // Restoring in finally leaves the option unchanged when the load throws or is
                    // cancelled.
                    options.setForceFetchedRowsOnly(oldOption);
                }
            } else /* !(resultSetContainer instanceof ResultSetDataContainer) || usesCachedResults() == useCachedResults */ {
                return this;
            }
        }

        @NotNull
        static ContainerInfo load(@NotNull DBRProgressMonitor monitor, @NotNull DBSDataContainer container) throws DBException {
            monitor.beginTask("Load container metadata", 2);

            monitor.subTask("Load attributes");
            List<DBSAttributeBase> attributes = loadAttributes(monitor, container);
            monitor.worked(1);

            monitor.subTask("Load constraints");
            List<ConstraintInfo> constraints = loadConstraints(monitor, container);
            monitor.worked(1);

            return new ContainerInfo(container, attributes, constraints);
        }

        @NotNull
        static CompletableFuture<ContainerInfo> loadAsync(@NotNull DBSDataContainer container) {
            CompletableFuture<ContainerInfo> future = new CompletableFuture<>();
            Job job = new AbstractJob("Load container metadata") {
                @Override
                protected IStatus run(DBRProgressMonitor monitor) {
                    try {
                        future.complete(load(monitor, container));
                    } catch (DBException e) {
                        future.completeExceptionally(e);
                        return GeneralUtils.makeExceptionStatus(e);
                    } finally {
                        monitor.done();
                    }
                    return Status.OK_STATUS;
                }
            };
            job.schedule();
            return future;
        }

        @Nullable
        SQLQueryContainer asQueryContainer() {
            // Null when the container cannot adapt to a query container; isQuery and the label
            // code branch on that.
            return GeneralUtils.adapt(container, SQLQueryContainer.class);
        }

        boolean isQuery() {
            return asQueryContainer() != null;
        }

        @Nullable
        ResultSetDataContainer asResultSetContainer() {
            return GeneralUtils.adapt(container, ResultSetDataContainer.class);
        }

        /**
         * False for containers that do not adapt to a result-set container, so the cached-rows
         * suffix, tooltip hint and menu check state only apply to result-set inputs.
         */
        boolean usesCachedResults() {
            ResultSetDataContainer resultSetContainer = asResultSetContainer();
            return resultSetContainer != null && resultSetContainer.getOptions().isForceFetchedRowsOnly();
        }
    }

    /**
     * A unique constraint plus its attributes in reference order. That order matters:
     * findFirstMatchingConstraint tests the chosen keys as a prefix of it, and
     * autoAssignKeyByConstraintMatch pairs attributes by index.
     */
    record ConstraintInfo(
        @NotNull DBSEntityConstraint constraint,
        @NotNull List<DBSAttributeBase> attributes
    ) {
        ConstraintInfo {
            attributes = List.copyOf(attributes);
        }
    }

    /**
     * Sealed so that switches over the two row kinds are exhaustive. Container elements fill the
     * upper viewer and Mapping elements fill the lower one, and label providers switch on the
     * element kind.
     */
    sealed interface Input {
        final class Container implements Input {
            @NotNull
            final List<Mapping> mappings = new ArrayList<>();

            @NotNull
            ContainerInfo source;

            @Nullable
            ContainerInfo target;

            Container(@NotNull ContainerInfo source, @Nullable ContainerInfo target) {
                this.source = source;
                this.target = target;
            }

            @Nullable
            ContainerInfo get(boolean source) {
                return source ? this.source : target;
            }

            /**
             * Re-binds mappings to the attribute objects of a freshly loaded snapshot for one side
             * without losing the user's choices. First pass: each mapped attribute on that side is
             * replaced by the same-named new attribute, and each new attribute is consumed at most
             * once; if none is found the side becomes null and the key flag is dropped. Mappings
             * left empty on both sides are then removed. Second pass: empty sides are filled by
             * normalized-name match with the opposite attribute. Leftover attributes get new
             * one-sided mappings. Example: old mapping id->id, new source [id, created] gives
             * id->id and created-><null>.
             */
            void refreshMetadata(@NotNull ContainerInfo info, boolean source) {
                List<DBSAttributeBase> remaining = new ArrayList<>(info.attributes());
                for (Mapping mapping : mappings) {
                    DBSAttributeBase attribute = source ? mapping.source : mapping.target;
                    if (attribute == null) {
                        continue;
                    }
                    DBSAttributeBase replacement = DBUtils.findObject(remaining, attribute.getName());
                    // Removing the match means a later mapping with the same name cannot bind to
                    // the same new attribute; remove(null) when nothing matched changes nothing.
                    remaining.remove(replacement);
                    if (source) {
                        mapping.source = replacement;
                    } else /* !source */ {
                        mapping.target = replacement;
                    }
                    if (replacement == null) {
                        // A mapping that lost its attribute on this side can no longer act as a
                        // key, so keeping the flag would feed a half key into validation and
                        // saving.
                        mapping.key = false;
                    }
                }
                // A mapping whose opposite side was already null is now empty on both sides, which
                // is why the next loop can dereference the opposite side safely.
                mappings.removeIf(mapping -> mapping.source == null && mapping.target == null);
                for (Mapping mapping : mappings) {
                    if ((source ? mapping.source : mapping.target) != null) {
                        continue;
                    }
                    DBSAttributeBase opposite = source ? mapping.target : mapping.source;
                    // The opposite side is non-null here: this side is null, and mappings empty on
                    // both sides were just removed. Matching ignores underscores and case, so a
                    // renamed target column such as Order_Id can pick up the new source attribute
                    // orderid.
                    DBSAttributeBase replacement = findObjectByName(remaining, opposite.getName());
                    if (replacement != null) {
                        remaining.remove(replacement);
                        if (source) {
                            mapping.source = replacement;
                        } else /* !source */ {
                            mapping.target = replacement;
                        }
                    }
                }
                // New attributes that matched nothing get their own row with the other side
                // unspecified, so no attribute disappears from the table.
                for (DBSAttributeBase attribute : remaining) {
                    mappings.add(new Mapping(this, source ? attribute : null, source ? null : attribute));
                }
                // The snapshot is stored only after the mappings point at its attributes, so the
                // container's info and its mappings agree.
                if (source) {
                    this.source = info;
                } else /* !source */ {
                    this.target = info;
                }
            }

            /**
             * With no target it returns only the missing-target error, worded for a query or a
             * table source. Otherwise it reports: an error when no included mapping is a key; a
             * warning when every mapping is either a key or excluded, since only key columns
             * remain; a self-compare warning; and, per side, a warning when there are no unique
             * constraints or when the chosen keys are not a leading prefix of any constraint. An
             * empty mapping list hits the no-keys error because noneMatch is true on an empty
             * stream.
             */
            @NotNull
            List<Validation> validate() {
                if (target == null) {
                    String message = source.isQuery() ? DCMessages.data_compare_wizard_objects_error_no_target_query : DCMessages.data_compare_wizard_objects_error_no_target_table;
                    return List.of(new Validation.Error(message));
                }
                List<Validation> validations = new ArrayList<>();
                // Example: [id key included, name included] produces neither entry; [id key
                // included, name excluded] produces the warning; [id excluded and key, name
                // included] produces the error.
                if (mappings.stream().noneMatch(mapping -> mapping.key && mapping.include)) {
                    validations.add(new Validation.Error(DCMessages.data_compare_wizard_objects_error_no_keys_selected));
                } else if (mappings.stream().allMatch(mapping -> mapping.key || !mapping.include)) {
                    validations.add(new Validation.Warning(DCMessages.data_compare_wizard_objects_error_no_mappings_present));
                }
                if (source.container().equals(target.container())) {
                    validations.add(new Validation.Warning(NLS.bind(
                        DCMessages.data_compare_wizard_objects_warning_self_compare,
                        DBUtils.getObjectFullName(source.container(), DBPEvaluationContext.UI)
                    )));
                }
                // Iterates both snapshots; info == source picks which side's attributes
                // findFirstMatchingConstraint projects.
                for (ContainerInfo info : List.of(source, target)) {
                    if (info.constraints().isEmpty()) {
                        validations.add(new Validation.Warning(NLS.bind(
                            DCMessages.data_compare_wizard_objects_warning_no_defined_constraints,
                            DBUtils.getObjectFullName(info.container(), DBPEvaluationContext.UI)
                        )));
                    } else {
                        ConstraintInfo constraint = findFirstMatchingConstraint(info == source);
                        if (constraint == null) {
                            validations.add(new Validation.Warning(NLS.bind(
                                DCMessages.data_compare_wizard_objects_warning_no_used_constraints,
                                DBUtils.getObjectFullName(info.container(), DBPEvaluationContext.UI)
                            )));
                        }
                    }
                }
                return List.copyOf(validations);
            }

            /**
             * Requires a non-null target. First pairs attributes by position, filling the shorter
             * side with null. Then pulls in same-named counterparts, ignoring underscores and
             * case; an attribute with no such counterpart keeps its positional partner.
             * changeMappingTarget and changeMappingSource swap on collision, so every attribute
             * stays in exactly one mapping. Example: source [id, name] and target [name, id] end as
             * id->id and name->name.
             */
            void autoAssignMappings() {
                // Everything is rebuilt from scratch, so earlier manual pairings, include flags
                // and keys are discarded.
                mappings.clear();
                List<DBSAttributeBase> sourceAttributes = source.attributes();
                List<DBSAttributeBase> targetAttributes = target.attributes();
                // Example: 3 source and 2 target attributes give 3 rows, the last paired with a
                // null target.
                int size = Math.max(sourceAttributes.size(), targetAttributes.size());
                for (int i = 0; i < size; i++) {
                    DBSAttributeBase source = i < sourceAttributes.size() ? sourceAttributes.get(i) : null;
                    DBSAttributeBase target = i < targetAttributes.size() ? targetAttributes.get(i) : null;
                    mappings.add(new Mapping(this, source, target));
                }
                for (Mapping mapping : mappings) {
                    if (mapping.source != null) {
                        DBSAttributeBase matching = findObjectByName(targetAttributes, mapping.source.getName());
                        if (matching != null) {
                            // Only a found name match moves the target; changeMappingTarget swaps,
                            // so the displaced target lands in the row that held the match.
                            changeMappingTarget(mapping, matching);
                        }
                    } else if (mapping.target != null) {
                        DBSAttributeBase matching = findObjectByName(sourceAttributes, mapping.target.getName());
                        // matching may be null; then this sets a source that is already null, so
                        // the row stays target-only.
                        changeMappingSource(mapping, matching);
                    }
                }
            }

            /**
             * Tries index-paired constraints first, then name matching of single constraints'
             * attributes; returns true as soon as either assigned at least one key. It does not
             * clear existing key flags, so callers run it right after autoAssignMappings, whose
             * new mappings start with key false.
             */
            boolean autoAssignKey() {
                // first, try to assign by matching constraints on both sides
                if (autoAssignKeyByConstraintMatch()) {
                    return true;
                }
                // otherwise, try to match by constraint's attribute names
                if (autoAssignKeyByConstraintAttributeNames()) {
                    return true;
                }
                return false;
            }

            /**
             * Example: source constraints [PK(id), UQ(email)] and target [PK(uid)]: only index 0
             * is paired, both have one attribute, so the row holding id gets target uid, include
             * true, key true, order 0, and the method returns true. A pair with different
             * attribute counts is skipped, and the next index is tried.
             */
            private boolean autoAssignKeyByConstraintMatch() {
                List<ConstraintInfo> sourceConstraints = source.constraints();
                List<ConstraintInfo> targetConstraints = target.constraints();
                // consider pairs of constraints (source and target) at the same position:
                // only pairs with the same number of attributes are matched
                int count = Math.min(sourceConstraints.size(), targetConstraints.size());
                for (int i = 0; i < count; i++) {
                    ConstraintInfo sourceConstraint = sourceConstraints.get(i);
                    ConstraintInfo targetConstraint = targetConstraints.get(i);
                    if (sourceConstraint.attributes().size() != targetConstraint.attributes().size()) {
                        continue;
                    }
                    // assign the mapping for the constraint attributes
                    boolean matched = false;
                    // j becomes the key order, so the constraint's column order is kept as the
                    // comparison key order.
                    for (int j = 0; j < sourceConstraint.attributes().size(); j++) {
                        DBSAttributeBase sourceAttribute = sourceConstraint.attributes().get(j);
                        DBSAttributeBase targetAttribute = targetConstraint.attributes().get(j);
                        Mapping mapping = findMappingBySource(sourceAttribute);
                        if (mapping == null) {
                            log.debug("Can't find mapping for source key " + DBUtils.getObjectFullName(sourceAttribute, DBPEvaluationContext.UI));
                        } else {
                            // Swapping through changeMappingTarget moves uid out of whatever row
                            // held it, so uid is never mapped twice.
                            changeMappingTarget(mapping, targetAttribute);
                            mapping.include = true;
                            mapping.key = true;
                            mapping.order = j;
                            matched = true;
                        }
                    }
                    // Stops at the first pair where any attribute found its row, even if some
                    // attributes of that pair were not found.
                    if (matched) {
                        return true;
                    }
                }
                return false;
            }

            /**
             * Source-side constraints win; target-side constraints are only tried when none of the
             * source ones produced a key.
             */
            private boolean autoAssignKeyByConstraintAttributeNames() {
                return autoAssignKeyByConstraintAttributeNames(source.constraints(), true)
                    || autoAssignKeyByConstraintAttributeNames(target.constraints(), false);
            }

            /**
             * For each constraint, walks its attributes in order and stops at the first one
             * without a same-named counterpart on the other side, keeping keys already assigned
             * for that constraint. Example: source constraint (tenant_id, code) and a target with
             * TenantId but no code gives tenant_id->TenantId as key 0, then returns true. Names
             * compare without underscores or case.
             */
            private boolean autoAssignKeyByConstraintAttributeNames(
                @NotNull List<ConstraintInfo> constraints,
                boolean constraintOnSource
            ) {
                List<DBSAttributeBase> oppositeAttributes = constraintOnSource ? target.attributes() : this.source.attributes();
                for (ConstraintInfo constraint : constraints) {
                    int order = 0;
                    boolean matched = false;
                    for (DBSAttributeBase attribute : constraint.attributes()) {
                        DBSAttributeBase matching = findObjectByName(oppositeAttributes, attribute.getName());
                        if (matching == null) {
                            break;
                        }
                        Mapping mapping;
                        // Rows are always looked up by their source attribute, so for a
                        // target-side constraint the matched source attribute is the lookup key
                        // and the constraint attribute becomes the target.
                        if (constraintOnSource) {
                            mapping = findMappingBySource(attribute);
                            if (mapping == null) {
                                log.debug("Can't find mapping for source key " + DBUtils.getObjectFullName(attribute, DBPEvaluationContext.UI));
                                break;
                            }
                            changeMappingTarget(mapping, matching);
                        } else /* !constraintOnSource */ {
                            mapping = findMappingBySource(matching);
                            if (mapping == null) {
                                log.debug("Can't find mapping for source key " + DBUtils.getObjectFullName(matching, DBPEvaluationContext.UI));
                                break;
                            }
                            changeMappingTarget(mapping, attribute);
                        }
                        mapping.include = true;
                        mapping.key = true;
                        // The order counts only attributes actually assigned, so key numbers stay
                        // contiguous from 0.
                        mapping.order = order++;
                        matched = true;
                    }
                    if (matched) {
                        return true;
                    }
                }
                return false;
            }

            /**
             * Sets a row's source, and if another row already held that attribute, that row
             * receives this row's old source, so each source attribute appears in at most one row.
             * Example: A is id->x and B is name->y; changeMappingSource(A, name) gives A name->x
             * and B id->y. A null source clears the side without a swap.
             */
            void changeMappingSource(@NotNull Mapping mapping, @Nullable DBSAttributeBase source) {
                // Rejects rows that belong to a different container, whose attributes would come
                // from another snapshot.
                Assert.isLegal(mapping.container == this);
                Mapping other = null;
                if (source != null) {
                    other = findMappingBySource(source);
                }
                if (other != null) {
                    other.source = mapping.source;
                }
                mapping.source = source;
            }

            /**
             * Mirror of changeMappingSource for targets. Example: A is id->x and B is name->y;
             * changeMappingTarget(A, y) gives A id->y and B name->x. Choosing a row's current
             * target is a no-op, because the other row found is the row itself.
             */
            void changeMappingTarget(@NotNull Mapping mapping, @Nullable DBSAttributeBase target) {
                Assert.isLegal(mapping.container == this);
                Mapping other = null;
                if (target != null) {
                    other = findMappingByTarget(target);
                }
                if (other != null) {
                    other.target = mapping.target;
                }
                mapping.target = target;
            }

            @Nullable
            ConstraintInfo findFirstMatchingConstraint(boolean source) {
                ContainerInfo container = get(source);
                if (container == null) {
                    return null;
                }
                List<DBSAttributeBase> chosen = mappings.stream()
                    .filter(mapping -> mapping.key && mapping.include)
                    .sorted(Comparator.comparingInt(mapping -> mapping.order))
                    .map(mapping -> source ? mapping.source : mapping.target)
                    .toList();
                if (chosen.isEmpty()) {
                    return null;
                }
                for (ConstraintInfo constraint : container.constraints()) {
                    List<DBSAttributeBase> attributes = constraint.attributes();
                    // The size check comes first so subList cannot throw when the constraint is
                    // shorter than the chosen key list.
                    if (attributes.size() < chosen.size() || !attributes.subList(0, chosen.size()).equals(chosen)) {
                        continue;
                    }
                    return constraint;
                }
                return null;
            }

            @Nullable
            Mapping findMappingBySource(@NotNull DBSAttributeBase attribute) {
                // Compares by attribute equals, so attributes must come from the current snapshot;
                // the first row wins.
                return mappings.stream().filter(mapping -> attribute.equals(mapping.source)).findFirst().orElse(null);
            }

            @Nullable
            Mapping findMappingByTarget(@NotNull DBSAttributeBase attribute) {
                return mappings.stream().filter(mapping -> attribute.equals(mapping.target)).findFirst().orElse(null);
            }

            @Nullable
            private static <T extends DBPNamedObject> T findObjectByName(@NotNull Collection<? extends T> collection, @NotNull String name) {
                return findObjectByName(collection, DBPNamedObject::getName, name);
            }

            @Nullable
            private static <T> T findObjectByName(
                @NotNull Collection<? extends T> collection,
                @NotNull Function<? super T, String> mapper,
                @NotNull String name
            ) {
                // The first element in iteration order wins, so with both user_id and userid
                // present, the earlier one is returned.
                String nn = normalizeName(name);
                return collection.stream()
                    .filter(e -> normalizeName(mapper.apply(e)).equals(nn))
                    .findFirst()
                    .orElse(null);
            }

            @NotNull
            private static String normalizeName(@NotNull String name) {
                // Locale.ROOT keeps lower-casing independent of the default locale, for example
                // the Turkish dotted and dotless i. Example: Order_ID becomes orderid.
                return name.replace("_", "").toLowerCase(Locale.ROOT);
            }
        }

        /**
         * One row of the lower table: a source attribute and a target attribute, either of which
         * may be null. include marks the row as compared, key marks it as part of the row-matching
         * key, and order gives its zero-based position among the keys; the label shows order plus
         * one.
         */
        final class Mapping implements Input {
            @NotNull
            final Container container;

            @Nullable
            DBSAttributeBase source;

            @Nullable
            DBSAttributeBase target;

            /**
             * New rows are compared by default; rows with a missing side are still shown struck
             * out and are skipped when saving.
             */
            boolean include = true;
            boolean key;
            int order;

            /**
             * Private, so rows are only created inside Input, where Container links each row to
             * itself.
             */
            private Mapping(@NotNull Container container, @Nullable DBSAttributeBase source, @Nullable DBSAttributeBase target) {
                this.container = container;
                this.source = source;
                this.target = target;
            }

            @NotNull
            List<Validation> validate() {
                List<Validation> validations = new ArrayList<>();
                if (include && source != null && target != null && source.getDataKind() != target.getDataKind()) {
                    validations.add(new Validation.Warning(NLS.bind(
                        DCMessages.data_compare_wizard_objects_warning_different_data_types, new String[]{
                        source.getTypeName(), DBUtils.getObjectFullName(source, DBPEvaluationContext.UI),
                        target.getTypeName(), DBUtils.getObjectFullName(target, DBPEvaluationContext.UI)
                    })));
                }
                return List.copyOf(validations);
            }

            @Override
            public String toString() {
                return (source != null ? source.getName() : "<null>")
                    + " -> "
                    + (target != null ? target.getName() : "<null>")
                    + (key ? (" (key #" + order + ")") : "")
                    + (!include ? " (excluded)" : "");
            }
        }
    }

    public DCCompareTaskWizardPageObjects() {
        super(DCMessages.data_compare_wizard_name);
        setTitle(DCMessages.data_compare_wizard_objects_title);
        setDescription(DCMessages.data_compare_wizard_objects_description);
        // The page starts incomplete; completion is only recomputed from validations once inputs
        // exist.
        setPageComplete(false);
    }

    @Override
    public void createControl(@NotNull Composite parent) {
        initializeDialogUnits(parent);
        handCursor = parent.getDisplay().getSystemCursor(SWT.CURSOR_HAND);
        helpCursor = parent.getDisplay().getSystemCursor(SWT.CURSOR_HELP);
        SashForm form = new SashForm(parent, SWT.VERTICAL | SWT.SMOOTH);
        form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // containers panel
        Composite composite = new Composite(form, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        composite.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).create());
        createContainerToolBar(composite);
        containerViewer = createContainerViewer(composite);
        // mappings panel
        composite = new Composite(form, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        composite.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).create());
        createMappingsToolBar(composite);
        mappingViewer = createMappingViewer(composite);
        // Both viewers must already have all their columns, because the synchronizer checks column
        // counts and attaches listeners to the columns that exist when it is called.
        installColumnSizeSynchronizer(containerViewer.getTable(), mappingViewer.getTable());
        form.setSashWidth(6);
        form.setWeights(40, 60);
        // Decorate the sashes once they exist, using the first resize as the entry point.
        form.getChildren()[0].addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                Control control = (Control) e.widget;
                // The listener removes itself, so the paint decoration is attached only once
                // however many resizes follow.
                control.removeControlListener(this);
                for (Control child : form.getChildren()) {
                    if (child instanceof Sash sash) {
                        sash.addPaintListener(e1 -> {
                            Image image = DBeaverIcons.getImage(UIIcon.SEPARATOR_H);
                            Rectangle bounds = image.getBounds();
                            // Centres the separator icon: for a sash 600 pixels wide and an icon
                            // 16 pixels wide, x is (600 - 16) / 2 = 292.
                            e1.gc.drawImage(image, (e1.width - bounds.width) / 2, (e1.height - bounds.height) / 2);
                        });
                    }
                }
            }
        });
        setControl(form);
    }

    @Override
    public void activatePage() {
        if (!containers.isEmpty()) {
            return;
        }
        try {
            UIUtils.run(getContainer(), true, false, this::loadContainersFromInput);
        } catch (InvocationTargetException e) {
            // loadContainersFromInput wraps the DBException, so the cause is what gets shown and
            // logged.
            DBWorkbench.getPlatformUI().showError(DCMessages.data_compare_wizard_name, DCMessages.data_compare_configuration_error, e.getCause());
            log.error("Error loading data compare configuration", e.getCause());
        } catch (InterruptedException e) {
            log.debug("Interrupted");
        }
    }

    @Override
    public void deactivatePage() {
        if (!isPageComplete()) {
            return;
        }
        List<DCCompareTaskSettings.Input> inputs = new ArrayList<>();
        for (Input.Container container : containers) {
            inputs.add(saveContainerToInput(container));
        }
        getWizard().getSettings().setInputs(inputs);
    }

    @Override
    public void dispose() {
        super.dispose();
        menuManager.dispose();
    }

    @Override
    protected boolean determinePageCompletion() {
        if (containers.isEmpty()) {
            setErrorMessage(DCMessages.data_compare_wizard_objects_error_no_inputs);
            return false;
        }
        List<Validation> validations = containers.stream()
            .map(Input.Container::validate).flatMap(Collection::stream)
            .filter(Predicate.not(Validation.Ok.class::isInstance)).toList();
        // Clears any no-inputs error left from an earlier call.
        setErrorMessage(null);
        switch (validations.size()) {
            case 0 -> setMessage(null);
            case 1 -> {
                switch (validations.getFirst()) {
                    case Validation.Warning(String message) -> setMessage(message, IMessageProvider.WARNING);
                    case Validation.Error(String message) -> setMessage(message, IMessageProvider.WARNING);
                    case Validation.Ok ok -> {
                        // IGNORE
                    }
                }
            }
            default -> setMessage(DCMessages.data_compare_wizard_objects_error_multiple_issues, IMessageProvider.WARNING);
        }
        return validations.stream().noneMatch(Validation.Error.class::isInstance);
    }

    @NotNull
    private TableViewer createContainerViewer(@NotNull Composite parent) {
        TableViewer viewer = new TableViewer(parent, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
        viewer.setContentProvider(new TreeContentProvider() {
            @Override
            public Object[] getChildren(Object element) {
                // A flat list: no element has children.
                return new Object[0];
            }

            @Override
            public boolean hasChildren(Object element) {
                return false;
            }
        });
        // Selecting a container shows its mapping list in the lower table; an empty selection
        // shows an empty list. The toolbar buttons follow the selection.
        viewer.addSelectionChangedListener(e -> {
            Input.Container container = (Input.Container) containerViewer.getStructuredSelection().getFirstElement();
            mappingViewer.setInput(container != null ? container.mappings : List.of());
            updateToolbarItems();
        });
        ColumnViewerToolTipSupport.enableFor(viewer, ToolTip.NO_RECREATE);
        ICursorProvider.enableFor(viewer);
        Table table = viewer.getTable();
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        table.setHeaderVisible(true);
        // Handles only left and right mouse buttons. A right click fills the shared menu for the
        // cell's column, and a left click acts directly; an even click count is treated as a
        // double click, so counts 2 and 4 both qualify. Afterwards the row is updated so labels
        // reflect any change.
        table.addMouseListener(MouseListener.mouseDownAdapter(e -> {
            boolean contextMenu = e.button == 3;
            if (e.button != 1 && !contextMenu) {
                return;
            }
            ViewerCell cell = viewer.getCell(new Point(e.x, e.y));
            if (cell == null) {
                return;
            }
            // The menu manager is shared with the mapping table, so stale items from the last
            // right click are dropped before filling.
            if (contextMenu && !menuManager.isEmpty()) {
                menuManager.removeAll();
            }
            Object element = cell.getElement();
            if (element instanceof Input.Container container) {
                switch (cell.getColumnIndex()) {
                    case 0, 1 -> { /* STATUS OR PLACEHOLDER COLUMN */ }
                    case 2 -> {
                        if (contextMenu) {
                            fillContainerMenu(container, true, menuManager);
                        } else {
                            handleContainerClick(container, true, e.count % 2 == 0);
                        }
                    }
                    case 3 -> {
                        if (contextMenu) {
                            fillContainerMenu(container, false, menuManager);
                        } else {
                            handleContainerClick(container, false, e.count % 2 == 0);
                        }
                    }
                    // Only four columns exist, so any other index is an error.
                    default -> throw new AssertionError();
                }
            }
            if (contextMenu && !menuManager.isEmpty()) {
                Menu menu = menuManager.createContextMenu(table);
                // Menu location uses display coordinates, offset 5 pixels from the click point.
                menu.setLocation(table.toDisplay(e.x + 5, e.y + 5));
                menu.setVisible(true);
            }
            // Refreshes just the clicked row's labels after a synchronous change.
            viewer.update(cell.getElement(), null);
        }));
        table.addPaintListener((e) -> {
            if (containers.isEmpty()) {
                // Draws hint text over the empty table so the user knows to add inputs.
                UIUtils.drawMessageOverControl(table, e, DCMessages.data_compare_wizard_objects_table_hint, 0);
            }
        });
        createStatusColumn(viewer);
        TableViewerColumn column = new TableViewerColumn(viewer, SWT.LEFT);
        column.getColumn().setWidth(80);
        column.getColumn().setResizable(false);
        column.setLabelProvider(new CellLabelProvider() {
            @Override
            public void update(ViewerCell cell) {
                // IGNORE: leave blank
            }
        });
        column = new TableViewerColumn(viewer, SWT.LEFT);
        column.getColumn().setWidth(300);
        column.getColumn().setText(DCMessages.data_compare_wizard_objects_table_source);
        column.getColumn().setToolTipText(DCMessages.data_compare_wizard_objects_table_source_tip);
        column.setLabelProvider(new DelegatingMappingLabelProvider(new MappingLabelProvider(true)));
        column = new TableViewerColumn(viewer, SWT.LEFT);
        column.getColumn().setWidth(300);
        column.getColumn().setText(DCMessages.data_compare_wizard_objects_table_target);
        column.getColumn().setToolTipText(DCMessages.data_compare_wizard_objects_table_target_tip);
        column.setLabelProvider(new DelegatingMappingLabelProvider(new MappingLabelProvider(false)));
        return viewer;
    }

    @NotNull
    private TableViewer createMappingViewer(@NotNull Composite parent) {
        TableViewer viewer = new TableViewer(parent, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
        viewer.setContentProvider(new TreeContentProvider() {
            @Override
            public Object[] getChildren(Object element) {
                return new Object[0];
            }

            @Override
            public boolean hasChildren(Object element) {
                return false;
            }
        });
        ColumnViewerToolTipSupport.enableFor(viewer, ToolTip.NO_RECREATE);
        ICursorProvider.enableFor(viewer);
        Table table = viewer.getTable();
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        table.setHeaderVisible(true);
        // Same dispatch as the container table, but column 1 is the include column: a left click
        // goes to handleKeyClick and a right click to fillVisibilityMenu. Source and target
        // columns open the constraint dialog on double click.
        table.addMouseListener(MouseListener.mouseDownAdapter(e -> {
            boolean contextMenu = e.button == 3;
            if (e.button != 1 && !contextMenu) {
                return;
            }
            ViewerCell cell = viewer.getCell(new Point(e.x, e.y));
            if (cell == null) {
                return;
            }
            if (contextMenu && !menuManager.isEmpty()) {
                menuManager.removeAll();
            }
            Object element = cell.getElement();
            if (element instanceof Input.Mapping mapping) {
                switch (cell.getColumnIndex()) {
                    case 0 -> { /* STATUS COLUMN */ }
                    case 1 -> {
                        if (contextMenu) {
                            fillVisibilityMenu(mapping, menuManager);
                        } else {
                            handleKeyClick(mapping);
                        }
                    }
                    case 2 -> {
                        if (contextMenu) {
                            fillAttributeMenu(mapping, true, menuManager);
                        } else {
                            handleAttributeClick(mapping, true, e.count % 2 == 0);
                        }
                    }
                    case 3 -> {
                        if (contextMenu) {
                            fillAttributeMenu(mapping, false, menuManager);
                        } else {
                            handleAttributeClick(mapping, false, e.count % 2 == 0);
                        }
                    }
                    default -> throw new AssertionError();
                }
            }
            if (contextMenu && !menuManager.isEmpty()) {
                Menu menu = menuManager.createContextMenu(table);
                menu.setLocation(table.toDisplay(e.x + 5, e.y + 5));
                menu.setVisible(true);
            }
            viewer.update(cell.getElement(), null);
        }));
        // The space key toggles the selected row's include flag directly, without the both-sides
        // check that handleKeyClick makes; the label and checkbox still show rows with a missing
        // side as excluded.
        table.addKeyListener(KeyListener.keyPressedAdapter(e -> {
            Object element = viewer.getStructuredSelection().getFirstElement();
            if (element instanceof Input.Mapping mapping) {
                if (TOGGLE_COMPARE_STROKE.getNaturalKey() == e.keyCode) {
                    mapping.include = !mapping.include;
                    updatePage();
                }
            }
        }));
        createStatusColumn(viewer);
        TableViewerColumn column = new TableViewerColumn(viewer, SWT.LEFT);
        column.getColumn().setWidth(80);
        column.getColumn().setResizable(false);
        column.getColumn().setText(DCMessages.data_compare_wizard_objects_table_include);
        column.getColumn().setToolTipText(DCMessages.data_compare_wizard_objects_table_include_tip);
        column.setLabelProvider(new IncludeLabelProvider());
        column = new TableViewerColumn(viewer, SWT.LEFT);
        column.getColumn().setWidth(300);
        column.getColumn().setText(DCMessages.data_compare_wizard_objects_table_source);
        column.getColumn().setToolTipText(DCMessages.data_compare_wizard_objects_table_source_tip);
        column.setLabelProvider(new DelegatingMappingLabelProvider(new MappingLabelProvider(true)));
        column = new TableViewerColumn(viewer, SWT.LEFT);
        column.getColumn().setWidth(300);
        column.getColumn().setText(DCMessages.data_compare_wizard_objects_table_target);
        column.getColumn().setToolTipText(DCMessages.data_compare_wizard_objects_table_target_tip);
        column.setLabelProvider(new DelegatingMappingLabelProvider(new MappingLabelProvider(false)));
        // Target-side editor offering Skip plus every attribute of the container's current target
        // snapshot.
        column.setEditingSupport(new EditingSupport(viewer) {
            @Override
            protected CellEditor getCellEditor(Object element) {
                Input.Mapping mapping = (Input.Mapping) element;
                ArrayList<AttributeAction> items = new ArrayList<>();
                items.add(new AttributeAction.Skip());
                // The item list is built from the target snapshot each time editing starts, so it
                // reflects the latest metadata.
                items.addAll(mapping.container.target.attributes().stream()
                    .map(AttributeAction.Attribute::new).toList());
                TypedComboBoxCellEditor<AttributeAction> editor = TypedComboBoxCellEditor.create(viewer, items);
                editor.setActivationStyle(ComboBoxCellEditor.DROP_DOWN_ON_MOUSE_ACTIVATION);
                return editor;
            }

            @Override
            protected boolean canEdit(Object element) {
                return element instanceof Input.Mapping;
            }

            @Override
            protected Object getValue(Object element) {
                // Returns fresh record instances; records compare by their components, so an equal
                // item can be matched against the combo items.
                Input.Mapping mapping = (Input.Mapping) element;
                if (mapping.target != null) {
                    return new AttributeAction.Attribute(mapping.target);
                } else {
                    return new AttributeAction.Skip();
                }
            }

            @Override
            protected void setValue(Object element, Object value) {
                Input.Mapping mapping = (Input.Mapping) element;
                AttributeAction action = (AttributeAction) value;
                // Choosing an attribute goes through changeMappingTarget, so a target already used
                // by another row is swapped into it. Skip only clears this row's target and leaves
                // other rows unchanged.
                switch (action) {
                    case AttributeAction.Attribute(DBSAttributeBase target) -> mapping.container.changeMappingTarget(mapping, target);
                    case AttributeAction.Skip skip -> mapping.target = null;
                }
                updatePage();
            }
        });
        return viewer;
    }

    /**
     * Keeps same-index columns of several tables at equal width. When any column is resized, the
     * column at the same index in every other table gets its width. Example: widening source
     * column 2 of the upper table to 350 sets column 2 of the lower table to 350.
     */
    private static void installColumnSizeSynchronizer(@NotNull Table... tables) {
        // At least two tables with equal column counts are required, because widths are copied by
        // column index.
        Assert.isTrue(tables.length >= 2, "At least two viewers are required");
        for (int i = 1; i < tables.length; i++) {
            Assert.isTrue(tables[i].getColumnCount() == tables[0].getColumnCount(), "All viewers must have the same number of columns");
        }
        ControlListener listener = ControlListener.controlResizedAdapter(e -> {
            TableColumn resized = (TableColumn) e.widget;
            for (Table candidateTable : tables) {
                if (resized.getParent() != candidateTable) {
                    // The index is taken from the resized column's own table, so one listener
                    // instance serves every column of every table.
                    int index = resized.getParent().indexOf(resized);
                    TableColumn other = candidateTable.getColumn(index);
                    other.setWidth(resized.getWidth());
                }
            }
        });
        for (Table table : tables) {
            for (TableColumn column : table.getColumns()) {
                column.addControlListener(listener);
            }
        }
    }

    private void createStatusColumn(@NotNull TableViewer viewer) {
        // Narrow fixed column showing the highest-priority validation icon; its tooltip lists
        // every issue for the row.
        TableViewerColumn column = new TableViewerColumn(viewer, SWT.LEFT);
        column.getColumn().setWidth(24);
        column.getColumn().setResizable(false);
        column.getColumn().setToolTipText("Problems");
        column.setLabelProvider(new StatusLabelProvider());
    }

    /**
     * On the source column a double click reopens the chooser of the source's kind, seeded with
     * the current source. On the target column a double click does the same for an existing
     * target, while with no target a single click on the link prompt opens the chooser seeded with
     * the source container.
     */
    private void handleContainerClick(@NotNull Input.Container container, boolean source, boolean doubleClick) {
        if (source) {
            if (doubleClick) {
                changeSourceContainer(container, container.source.container());
            }
        } else if (container.target != null) {
            if (doubleClick) {
                changeTargetContainer(container, container.target.container());
            }
        } else {
            changeTargetContainer(container, container.source.container());
        }
    }

    /**
     * A double click on either attribute column opens the constraint dialog for the row's
     * container; which side was clicked does not matter.
     */
    private void handleAttributeClick(@NotNull Input.Mapping mapping, boolean source, boolean doubleClick) {
        if (doubleClick) {
            // configure constraints
            chooseConstraints(mapping.container);
        }
    }

    /**
     * Toggles the include checkbox only for rows with both sides set, since one-sided rows cannot
     * be compared.
     */
    private void handleKeyClick(@NotNull Input.Mapping mapping) {
        if (mapping.source != null && mapping.target != null) {
            mapping.include = !mapping.include;
            updatePage();
        }
    }

    /**
     * Builds the container row's context menu for one side. A cached-rows checkbox appears when
     * that side adapts to a result-set container. Replace with table, replace with query, and swap
     * appear only once a target exists.
     */
    private void fillContainerMenu(@NotNull Input.Container container, boolean source, @NotNull IMenuManager manager) {
        ContainerInfo info = container.get(source);
        if (info != null && info.asResultSetContainer() != null) {
            Action action = new Action(DCMessages.data_compare_wizard_objects_use_cached_results, IAction.AS_CHECK_BOX) {
                @Override
                public void run() {
                    // Runs a reload with the new check state; if the reload fails or is cancelled,
                    // the container's option stays unchanged.
                    setUseCachedResults(container, source, isChecked());
                }
            };
            action.setChecked(info.usesCachedResults());
            action.setToolTipText(DCMessages.data_compare_wizard_objects_use_cached_results_tip);
            manager.add(action);
            manager.add(new Separator());
        }
        if (container.target == null) {
            return;
        }
        manager.add(new Action(DCMessages.data_compare_wizard_objects_replace_with_table, DBeaverIcons.getImageDescriptor(UIIcon.SQL_TABLE)) {
            @Override
            public void run() {
                if (source) {
                    chooseTableContainer(o -> setContainerSource(container, o), container.source.container(), true);
                } else {
                    chooseTableContainer(o -> setContainerTarget(container, o), container.target.container(), false);
                }
            }
        });
        manager.add(new Action(DCMessages.data_compare_wizard_objects_replace_with_query, DBeaverIcons.getImageDescriptor(UIIcon.SQL_SCRIPT)) {
            @Override
            public void run() {
                if (source) {
                    chooseQueryContainer(o -> setContainerSource(container, o), container.source.container(), true);
                } else {
                    chooseQueryContainer(o -> setContainerTarget(container, o), container.target.container(), false);
                }
            }
        });
        manager.add(new Separator());
        // Swap exchanges the two snapshots and both sides of every row, keeping include, key flags
        // and key order, so the same keys now run from the former target.
        manager.add(new Action(DCMessages.data_compare_wizard_objects_swap_source_target, DBeaverIcons.getImageDescriptor(UIIcon.LINK_TO_EDITOR)) {
            @Override
            public void run() {
                ContainerInfo source = container.source;
                container.source = container.target;
                container.target = source;
                for (Input.Mapping mapping : container.mappings) {
                    DBSAttributeBase temp = mapping.source;
                    mapping.source = mapping.target;
                    mapping.target = temp;
                }
                updatePage();
            }
        });
    }

    private void fillAttributeMenu(@NotNull Input.Mapping mapping, boolean isSource, @NotNull IMenuManager manager) {
    }

    private void fillVisibilityMenu(@NotNull Input.Mapping mapping, @NotNull IMenuManager manager) {
    }

    /**
     * Toolbar with add tables (multiple selection), add query, and remove selected input.
     */
    private void createContainerToolBar(@NotNull Composite parent) {
        Composite toolBar = new Composite(parent, SWT.NONE);
        toolBar.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, true));
        toolBar.setLayout(GridLayoutFactory.swtDefaults().margins(0, 0).create());
        // add table input
        UIUtils.createPushButton(toolBar, null, DCMessages.data_compare_wizard_objects_add_table_tip, DBIcon.TREE_TABLE_ADD, SelectionListener.widgetSelectedAdapter(
            e -> chooseTableContainers(this::addContainer)
        ));
        // add query input
        UIUtils.createPushButton(toolBar, null, DCMessages.data_compare_wizard_objects_add_query_tip, UIIcon.SQL_SCRIPT_CREATE, SelectionListener.widgetSelectedAdapter(
            e -> chooseQueryContainer(this::addContainer, null, true)
        ));
        // remove input
        removeInputButton = UIUtils.createPushButton(toolBar, null, DCMessages.data_compare_wizard_objects_remove_tip, UIIcon.DELETE, SelectionListener.widgetSelectedAdapter(e -> {
            // Removes the selected input and then selects the row now at the same index, clamped
            // to the list. Example: removing index 2 of 3 leaves 2 rows, so index 1 is selected.
            Input.Container container = (Input.Container) containerViewer.getStructuredSelection().getFirstElement();
            int index = containers.indexOf(container);
            containers.remove(container);
            // The refresh runs before selecting so the viewer no longer contains the removed
            // container.
            updatePage();
            if (!containers.isEmpty()) {
                int newIndex = CommonUtils.clamp(index, 0, containers.size() - 1);
                containerViewer.setSelection(new StructuredSelection(containers.get(newIndex)), true);
            }
        }));
    }

    /**
     * Toolbar with auto-assign mappings, choose constraints, and a help icon whose tooltip names
     * the toggle key.
     */
    private void createMappingsToolBar(@NotNull Composite parent) {
        Composite toolBar = new Composite(parent, SWT.NONE);
        toolBar.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, true));
        toolBar.setLayout(GridLayoutFactory.swtDefaults().margins(0, 0).create());
        // auto assign
        autoAssignMappingsButton = UIUtils.createPushButton(toolBar, null, DCMessages.data_compare_wizard_objects_auto_assign_tip, UIIcon.ASTERISK, SelectionListener.widgetSelectedAdapter(e -> {
            Input.Container container = (Input.Container) containerViewer.getStructuredSelection().getFirstElement();
            // Rebuilds all mappings by position and name, then derives keys from constraints,
            // replacing any manual choices.
            container.autoAssignMappings();
            container.autoAssignKey();
            updatePage();
        }));
        // choose constraints
        configureConstraintsButton = UIUtils.createPushButton(toolBar, null, "Choose constraints", DBIcon.TREE_KEY, SelectionListener.widgetSelectedAdapter(e -> {
            Input input = (Input) containerViewer.getStructuredSelection().getFirstElement();
            // The sealed switch must cover both row kinds; a Mapping resolves to its owning
            // container.
            Input.Container container = switch (input) {
                case Input.Container c -> c;
                case Input.Mapping m -> m.container;
            };
            chooseConstraints(container);
        }));
        // hint
        Label hint = new Label(toolBar, SWT.NONE);
        hint.setLayoutData(new GridData(SWT.CENTER, SWT.END, false, true));
        hint.setImage(DBeaverIcons.getImage(DBIcon.SMALL_INFO));
        hint.setCursor(hint.getDisplay().getSystemCursor(SWT.CURSOR_HELP));
        hint.setToolTipText(NLS.bind(DCMessages.data_compare_wizard_objects_hint_tip, TOGGLE_COMPARE_STROKE.format()));
    }

    /**
     * Refreshes both viewers so labels and status icons reflect model changes, then re-evaluates
     * page completion.
     */
    private void updatePage() {
        containerViewer.refresh();
        mappingViewer.refresh();
        updatePageCompletion();
    }

    /**
     * Remove needs only a selected container; auto-assign and constraint choosing also need a
     * target, because both read the target snapshot.
     */
    private void updateToolbarItems() {
        Object element = containerViewer.getStructuredSelection().getFirstElement();
        if (element instanceof Input.Container container) {
            removeInputButton.setEnabled(true);
            autoAssignMappingsButton.setEnabled(container.target != null);
            configureConstraintsButton.setEnabled(container.target != null);
        } else {
            removeInputButton.setEnabled(false);
            autoAssignMappingsButton.setEnabled(false);
            configureConstraintsButton.setEnabled(false);
        }
    }

    /**
     * On OK, clears every key flag and then pairs the dialog's source and target attribute lists
     * by index, making each found row an included key with its list position as order. The target
     * list is read at the same index as the source list. Cancelling leaves keys untouched.
     */
    private void chooseConstraints(@NotNull Input.Container container) {
        ConstraintSelectorDialog dialog = new ConstraintSelectorDialog(getShell(), container);
        if (dialog.open() != Window.OK) {
            return;
        }
        for (Input.Mapping mapping : container.mappings) {
            mapping.key = false;
        }
        List<DBSEntityAttribute> sourceKeys = dialog.getSourceAttributes();
        List<DBSEntityAttribute> targetKeys = dialog.getTargetAttributes();
        for (int i = 0; i < sourceKeys.size(); i++) {
            Input.Mapping mapping = container.findMappingBySource(sourceKeys.get(i));
            if (mapping == null) {
                log.debug("Can't find mapping for source key " + DBUtils.getObjectFullName(sourceKeys.get(i), DBPEvaluationContext.UI));
            } else {
                // Swapping through changeMappingTarget keeps each target attribute in a single
                // row.
                container.changeMappingTarget(mapping, targetKeys.get(i));
                mapping.include = true;
                mapping.key = true;
                mapping.order = i;
            }
        }
        updatePage();
    }

    /**
     * The replacement uses the same kind of chooser as the current source: a query source reopens
     * the query dialog seeded with the current source.
     */
    private void changeSourceContainer(@NotNull Input.Container container, @NotNull DBSDataContainer origin) {
        if (container.source.isQuery()) {
            chooseQueryContainer(info -> setContainerSource(container, info), origin, true);
        } else {
            chooseTableContainer(info -> setContainerSource(container, info), origin, true);
        }
    }

    /**
     * The target chooser kind follows the source's kind, not the current target's kind.
     */
    private void changeTargetContainer(@NotNull Input.Container container, @NotNull DBSDataContainer origin) {
        if (container.source.isQuery()) {
            chooseQueryContainer(info -> setContainerTarget(container, info), origin, false);
        } else {
            chooseTableContainer(info -> setContainerTarget(container, info), origin, false);
        }
    }

    /**
     * Multi-select browser over the active project's databases. Each chosen data container is
     * loaded in its own job, so the consumer runs once per container in whatever order the loads
     * finish. A null result means the dialog was cancelled.
     */
    private void chooseTableContainers(@NotNull Consumer<ContainerInfo> consumer) {
        DBPProject project = DBWorkbench.getPlatform().getWorkspace().getActiveProject();
        DBNProjectDatabases root = project.getNavigatorModel().getRoot().getProjectNode(project).getDatabases();
        List<DBNNode> nodes = ObjectBrowserDialog.selectObjects(getShell(),
            DCMessages.data_compare_wizard_objects_choose_source_table_list,
            root,
            List.of(),
            new Class[]{DBSObjectContainer.class, DBSDataContainer.class},
            new Class[]{DBSDataContainer.class},
            null
        );
        if (nodes == null) {
            return;
        }
        for (DBNNode node : nodes) {
            if (node instanceof DBNDatabaseItem item && item.getObject() instanceof DBSDataContainer container) {
                loadContainerAsync(container, consumer);
            }
        }
    }

    /**
     * Single-select browser with the current container's navigator node preselected when an origin
     * is given.
     */
    private void chooseTableContainer(@NotNull Consumer<ContainerInfo> consumer, @Nullable DBSDataContainer origin, boolean source) {
        DBPProject project = DBWorkbench.getPlatform().getWorkspace().getActiveProject();
        DBNProjectDatabases root = project.getNavigatorModel().getRoot().getProjectNode(project).getDatabases();
        DBNDatabaseNode node = origin != null ? DBNUtils.getNodeByObject(origin) : null;
        DBNNode selectedNode = ObjectBrowserDialog.selectObject(getShell(),
            source ? DCMessages.data_compare_wizard_objects_choose_source_table : DCMessages.data_compare_wizard_objects_choose_target_table,
            root,
            node,
            new Class[]{DBSObjectContainer.class, DBSDataContainer.class},
            new Class[]{DBSDataContainer.class},
            null
        );
        if (selectedNode instanceof DBNDatabaseItem item && item.getObject() instanceof DBSDataContainer container) {
            loadContainerAsync(container, consumer);
        }
    }

    /**
     * Opens the query dialog; an existing container's query is loaded into it through the event
     * loop rather than before open. Only a container extracted after OK is loaded and passed on.
     */
    private void chooseQueryContainer(@NotNull Consumer<ContainerInfo> consumer, @Nullable DBSDataContainer origin, boolean source) {
        SQLScriptDialog dialog = new SQLScriptDialog(getShell(), source);
        if (origin != null) {
            UIUtils.asyncExec(() -> dialog.loadContainer(origin));
        }
        if (dialog.open() == Window.OK) {
            DBSDataContainer container = dialog.extractContainer();
            if (container != null) {
                loadContainerAsync(container, consumer);
            }
        }
    }

    /**
     * The consumer always runs on the UI thread; a failed load completes with a null result, so
     * nothing is delivered to the consumer.
     */
    private void loadContainerAsync(@NotNull DBSDataContainer container, @NotNull Consumer<ContainerInfo> consumer) {
        ContainerInfo.loadAsync(container).whenComplete((result, exception) -> {
            if (result != null) {
                UIUtils.asyncExec(() -> consumer.accept(result));
            }
        });
    }

    /**
     * Adds the input with no target and immediately opens the target chooser seeded with the
     * source; the new row's selection is posted so it happens after this call returns.
     */
    private void addContainer(@NotNull ContainerInfo source) {
        Input.Container container = new Input.Container(source, null);
        containers.add(container);
        updatePage();
        changeTargetContainer(container, source.container());
        UIUtils.asyncExec(() -> containerViewer.setSelection(new StructuredSelection(container), true));
    }

    private void setContainerSource(@NotNull Input.Container container, @NotNull ContainerInfo source) {
        setContainerSourceOrTarget(container, source, true);
    }

    private void setContainerTarget(@NotNull Input.Container container, @NotNull ContainerInfo target) {
        setContainerSourceOrTarget(container, target, false);
    }

    /**
     * Reloads one side's metadata with the cached-rows flag changed, in a forked, cancellable
     * operation. A failure shows an error and a cancellation is logged; both leave the option and
     * mappings as they were. On success the option is set permanently and the mappings are
     * re-bound to the new attributes.
     */
    private void setUseCachedResults(@NotNull Input.Container container, boolean source, boolean useCachedResults) {
        ContainerInfo info = container.get(source);
        if (info == null) {
            return;
        }
        ResultSetDataContainer resultSet = info.asResultSetContainer();
        if (resultSet == null) {
            return;
        }
        // A single-element array lets the lambda hand its result out, since lambdas cannot assign
        // local variables.
        ContainerInfo[] result = new ContainerInfo[1];
        try {
            UIUtils.run(getContainer(), true, true, monitor -> {
                try {
                    result[0] = info.loadMetadata(monitor, useCachedResults);
                    // A cancellation that arrives after the load finished still discards the
                    // result.
                    if (monitor.isCanceled()) {
                        throw new InterruptedException();
                    }
                } catch (DBException e) {
                    throw new InvocationTargetException(e);
                } finally {
                    monitor.done();
                }
            });
        } catch (InvocationTargetException e) {
            DBWorkbench.getPlatformUI().showError(DCMessages.data_compare_wizard_name, DCMessages.data_compare_wizard_objects_error_switch_cached_results, e.getCause());
            return;
        } catch (InterruptedException e) {
            log.debug("Loading data compare container metadata was cancelled");
            return;
        }
        // Set only after a successful reload, so the stored option always matches the snapshot
        // passed to refreshMetadata.
        resultSet.getOptions().setForceFetchedRowsOnly(useCachedResults);
        container.refreshMetadata(result[0], source);
        updatePage();
    }

    /**
     * Replacing either side discards every mapping. With a target present, mappings and keys are
     * assigned automatically; if no key could be derived, the constraint dialog opens so the page
     * does not stay on the no-keys error.
     */
    private void setContainerSourceOrTarget(@NotNull Input.Container container, @NotNull ContainerInfo info, boolean source) {
        if (source) {
            container.source = info;
        } else {
            container.target = info;
        }
        container.mappings.clear();
        // With no target chosen yet there is nothing to pair; choosing the target assigns them.
        if (container.target != null) {
            container.autoAssignMappings();
            container.autoAssignKey();
        }
        updatePage();
        updateToolbarItems();
        if (container.target != null && container.mappings.stream().noneMatch(m -> m.key)) {
            chooseConstraints(container);
        }
    }

    /**
     * Runs forked: loads every saved input, aborting on the first DBException. Results go back to
     * the UI thread, where they replace the model, become the viewer input and select the first
     * input. If an input fails to load, none of the others are shown.
     */
    private void loadContainersFromInput(@NotNull DBRProgressMonitor monitor) throws InvocationTargetException {
        List<DCCompareTaskSettings.Input> inputs = getWizard().getSettings().getInputs();
        List<Input.Container> outputs = new ArrayList<>(inputs.size());
        try {
            monitor.beginTask("Loading input", inputs.size());
            for (DCCompareTaskSettings.Input input : inputs) {
                outputs.add(loadContainerFromInput(monitor, input));
                monitor.worked(1);
            }
        } catch (DBException e) {
            throw new InvocationTargetException(e);
        } finally {
            monitor.done();
        }
        UIUtils.asyncExec(() -> {
            containers.clear();
            containers.addAll(outputs);
            containerViewer.setInput(containers);
            // No selection is set when the list is empty, which leaves the mapping table empty.
            containerViewer.setSelection(containers.isEmpty() ? null : new StructuredSelection(containers.getFirst()));
            updatePageCompletion();
            updateToolbarItems();
        });
    }

    /**
     * Loads the saved source and optional target. With a target, automatic assignment runs first
     * as a baseline. If anything was saved, every row is then excluded and un-keyed, saved
     * mappings are re-included, and saved keys are re-applied from the index-aligned arrays.
     * Example: saved mapping name->title and keys [id]/[uid] give name->title included, id->uid as
     * key 0, and every other row excluded.
     */
    @NotNull
    private static Input.Container loadContainerFromInput(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DCCompareTaskSettings.Input input
    ) throws DBException {
        ContainerInfo source = ContainerInfo.load(monitor, input.getContainer(DCChangeRelation.SOURCE));
        DBSDataContainer targetContainer = input.getContainer(DCChangeRelation.TARGET);
        ContainerInfo target = targetContainer != null ? ContainerInfo.load(monitor, targetContainer) : null;
        Input.Container container = new Input.Container(source, target);
        if (target == null) {
            return container;
        }
        List<DCSettings.Mapping> mappings = input.getMappings();
        DBSAttributeBase[] leftKeys = input.getKeys(DCChangeRelation.SOURCE);
        DBSAttributeBase[] rightKeys = input.getKeys(DCChangeRelation.TARGET);
        // Non-null key arrays count as saved data even when empty, so an explicit empty key set
        // still clears the automatically assigned keys.
        boolean hasSavedData = !mappings.isEmpty() || leftKeys != null || rightKeys != null;
        container.autoAssignMappings();
        container.autoAssignKey();
        if (hasSavedData) {
            for (Input.Mapping mapping : container.mappings) {
                mapping.include = false;
                mapping.key = false;
            }
            for (DCSettings.Mapping settingsMapping : mappings) {
                Input.Mapping mapping = container.findMappingBySource(settingsMapping.source());
                if (mapping == null) {
                    log.debug("Can't find mapping for source attribute " + DBUtils.getObjectFullName(settingsMapping.source(), DBPEvaluationContext.UI));
                } else {
                    // changeMappingTarget swaps with the row that held the saved target in the
                    // baseline, so the saved pairing wins without duplicating the target.
                    container.changeMappingTarget(mapping, settingsMapping.target());
                    mapping.include = true;
                }
            }
            // Keys are restored only when both arrays exist; the loop follows the source array's
            // length and reads the target array at the same index.
            for (int i = 0; leftKeys != null && rightKeys != null && i < leftKeys.length; i++) {
                Input.Mapping mapping = container.findMappingBySource(leftKeys[i]);
                if (mapping == null) {
                    log.debug("Can't find mapping for source key " + DBUtils.getObjectFullName(leftKeys[i], DBPEvaluationContext.UI));
                } else {
                    container.changeMappingTarget(mapping, rightKeys[i]);
                    mapping.include = true;
                    mapping.key = true;
                    mapping.order = i;
                }
            }
        }
        return container;
    }

    /**
     * Splits included rows with both sides set into plain mappings and key arrays sorted by key
     * order; excluded and one-sided rows are not saved. Example: id->uid key 0, name->title
     * included, and note excluded save keys [id]/[uid] and mappings [name->title].
     */
    @NotNull
    private static DCCompareTaskSettings.Input saveContainerToInput(@NotNull Input.Container container) {
        List<DCSettings.Mapping> mappings = container.mappings.stream()
            .filter(m -> !m.key && m.include && m.source != null && m.target != null)
            .map(m -> new DCSettings.Mapping(m.source, m.target))
            .toList();
        List<DBSAttributeBase> leftKeys = new ArrayList<>();
        List<DBSAttributeBase> rightKeys = new ArrayList<>();
        container.mappings.stream()
            .filter(m -> m.key && m.include && m.source != null && m.target != null)
            .sorted(Comparator.comparingInt(m -> m.order))
            .forEach(m -> {
                leftKeys.add(m.source);
                rightKeys.add(m.target);
            });
        DCCompareTaskSettings.Input input = new DCCompareTaskSettings.Input();
        input.setContainer(DCChangeRelation.SOURCE, container.source.container());
        input.setContainer(DCChangeRelation.TARGET, container.target.container());
        input.setKeys(DCChangeRelation.SOURCE, leftKeys.toArray(DBSAttributeBase[]::new));
        input.setKeys(DCChangeRelation.TARGET, rightKeys.toArray(DBSAttributeBase[]::new));
        input.setMappings(mappings);
        return input;
    }

    @NotNull
    private static List<DBSAttributeBase> loadAttributes(@NotNull DBRProgressMonitor monitor, @NotNull DBSDataContainer container) throws DBException {
        List<DBSAttributeBase> attributes = new ArrayList<>();
        for (DBSAttributeBase attribute : DTUtils.getAttributes(monitor, container, container)) {
            if (!DBUtils.isHiddenObject(attribute) && !DBUtils.isPseudoAttribute(attribute)) {
                attributes.add(attribute);
                DBWorkbench.getPlatform().getNavigatorModel().getNodeByObject(monitor, (DBSObject) attribute, true);
            }
        }
        return attributes;
    }

    @NotNull
    private static List<ConstraintInfo> loadConstraints(@NotNull DBRProgressMonitor monitor, @NotNull DBSDataContainer container) throws DBException {
        if (container instanceof DBSEntity entity) {
            List<ConstraintInfo> constraints = new ArrayList<>();
            for (DBSEntityConstraint constraint : CommonUtils.safeCollection(entity.getConstraints(monitor))) {
                // Keeps unique constraints that can list their attribute references; other
                // constraint kinds cannot identify rows.
                if (!constraint.getConstraintType().isUnique() || !(constraint instanceof DBSEntityReferrer referrer)) {
                    continue;
                }
                List<DBSAttributeBase> attributes = new ArrayList<>();
                for (DBSEntityAttributeRef ref : CommonUtils.safeCollection(referrer.getAttributeReferences(monitor))) {
                    attributes.add(ref.getAttribute());
                }
                constraints.add(new ConstraintInfo(constraint, attributes));
            }
            return constraints;
        } else /* !(container instanceof DBSEntity) */ {
            return List.of();
        }
    }

    /**
     * Items of the target combo: Skip clears the target, Attribute selects one. The toString
     * converter supplies the displayed text.
     */
    private sealed interface AttributeAction extends StringConverter<AttributeAction> {
        record Skip() implements AttributeAction {}

        record Attribute(@NotNull DBSAttributeBase attribute) implements AttributeAction {}

        @Override
        default String toString(AttributeAction value) {
            return switch (value) {
                case Skip skip -> DCMessages.data_compare_wizard_objects_mapping_skip;
                case Attribute(DBSAttributeBase attribute) -> attribute.getName();
            };
        }
    }

    /**
     * Result kinds used for page messages and the status column. priority orders Error before
     * Warning before Ok, so an ascending sort puts the most severe first.
     */
    private sealed interface Validation {
        record Warning(@NotNull String message) implements Validation {}
        record Error(@NotNull String message) implements Validation {}
        record Ok() implements Validation {}

        default int priority() {
            return switch (this) {
                case Validation.Error error -> 0;
                case Validation.Warning warning -> 1;
                case Validation.Ok ok -> 2;
            };
        }
    }

    /**
     * Status column provider: the icon, background and help cursor come from the most severe
     * validation, and the tooltip lists every issue with its prefix. Validations are recomputed on
     * every call, so they always match the model.
     */
    private final class StatusLabelProvider extends CenteredImageLabelProvider implements IColorProvider, ICursorProvider {
        @Nullable
        @Override
        public Image getImage(Object element) {
            List<Validation> validations = validate(element);
            if (validations.isEmpty()) {
                return null;
            }
            return switch (validations.getFirst()) {
                case Validation.Warning warning -> DBeaverIcons.getImage(DBIcon.SMALL_WARNING);
                case Validation.Error error -> DBeaverIcons.getImage(DBIcon.SMALL_ERROR);
                case Validation.Ok ok -> null;
            };
        }

        @Nullable
        @Override
        public String getToolTipText(Object element) {
            List<Validation> validations = validate(element);
            if (validations.isEmpty()) {
                return null;
            }
            StringJoiner buffer = new StringJoiner(GeneralUtils.getDefaultLineSeparator());
            for (Validation validation : validations) {
                switch (validation) {
                    case Validation.Warning(String message) -> buffer.add(NLS.bind(DCMessages.data_compare_wizard_objects_warning_prefix, message));
                    case Validation.Error(String message) -> buffer.add(NLS.bind(DCMessages.data_compare_wizard_objects_error_prefix, message));
                    case Validation.Ok ok -> { /* SKIP */ }
                }
            }
            return buffer.toString();
        }

        @Nullable
        @Override
        public Color getBackground(Object element) {
            List<Validation> validations = validate(element);
            if (validations.isEmpty()) {
                return null;
            }
            return switch (validations.getFirst()) {
                case Validation.Warning warning -> BaseThemeSettings.instance.colorWarning;
                case Validation.Error error -> BaseThemeSettings.instance.colorError;
                case Validation.Ok ok -> null;
            };
        }

        @Nullable
        @Override
        public Color getForeground(Object element) {
            return null;
        }

        @Nullable
        @Override
        public Cursor getCursor(Object element) {
            return validate(element).isEmpty() ? null : helpCursor;
        }

        /**
         * The stream sort is stable, so issues of equal severity keep the order in which validate
         * produced them.
         */
        @NotNull
        private static List<Validation> validate(@NotNull Object element) {
            List<Validation> result = switch (((Input) element)) {
                case Input.Container container -> container.validate();
                case Input.Mapping mapping -> mapping.validate();
            };
            return result.stream().sorted(Comparator.comparingInt(Validation::priority)).toList();
        }
    }

    /**
     * The delegating styled provider does not forward cursors itself; this passes the wrapped
     * provider's cursor through when it supplies one.
     */
    private static final class DelegatingMappingLabelProvider extends DelegatingStyledCellLabelProvider implements ICursorProvider {
        public DelegatingMappingLabelProvider(@NotNull IStyledLabelProvider labelProvider) {
            super(labelProvider);
        }

        @Nullable
        @Override
        public Cursor getCursor(Object element) {
            return getStyledStringProvider() instanceof ICursorProvider provider ? provider.getCursor(element) : null;
        }
    }

    /**
     * Checked only for rows that are included and have both sides, matching what is saved;
     * non-mapping elements return null.
     */
    private final class IncludeLabelProvider extends CheckboxLabelProvider implements ICursorProvider {
        @Override
        protected Boolean getBoolean(Object element) {
            if (element instanceof Input.Mapping mapping) {
                return mapping.include && mapping.source != null && mapping.target != null;
            } else {
                return null;
            }
        }

        @Nullable
        @Override
        public Cursor getCursor(Object element) {
            return handCursor;
        }
    }

    /**
     * Renders one side of a row: left is the source, otherwise the target. Container rows show the
     * query text on one line or the object's full name; mapping rows show the attribute name
     * styled by state.
     */
    private final class MappingLabelProvider extends ColumnLabelProvider implements IStyledLabelProvider, ICursorProvider {
        private final boolean left;

        MappingLabelProvider(boolean left) {
            this.left = left;
        }

        @Override
        public StyledString getStyledText(Object element) {
            if (element instanceof Input.Container container) {
                ContainerInfo info = container.get(left);
                if (info == null) {
                    // With no target yet, the cell shows a link-styled prompt whose wording
                    // follows the source kind.
                    String text = container.source.isQuery() ? DCMessages.data_compare_wizard_objects_choose_target_query : DCMessages.data_compare_wizard_objects_choose_target_table;
                    return new StyledString(text, LINK_STYLER);
                } else /* info != null */ {
                    StyledString text = new StyledString();
                    SQLQueryContainer queryContainer = info.asQueryContainer();
                    if (queryContainer != null) {
                        text.append(CommonUtils.getSingleLineString(queryContainer.getQuery().getText()));
                    } else {
                        text.append(DBUtils.getObjectFullName(info.container(), DBPEvaluationContext.UI));
                    }
                    if (info.usesCachedResults()) {
                        text.append(" ");
                        text.append(DCMessages.data_compare_wizard_objects_cached_rows_suffix, HINT_STYLER);
                    }
                    return text;
                }
            } else if (element instanceof Input.Mapping mapping) {
                boolean key = mapping.key;
                boolean included = mapping.include && mapping.source != null && mapping.target != null;
                DBSAttributeBase attr = left ? mapping.source : mapping.target;
                // Rows not compared are struck out, included keys are bold, and others are plain.
                // Example: a key row with order 0 reads "id (1)", bold.
                Styler styler = !included
                    ? STRIKEOUT_STYLER
                    : key ? BOLD_STYLER : null;
                String text;
                if (attr == null) {
                    text = DCMessages.data_compare_wizard_objects_mapping_unspecified;
                } else if (key) {
                    text = attr.getName() + " (" + (mapping.order + 1) + ")";
                } else {
                    text = attr.getName();
                }
                return new StyledString(text, styler);
            } else {
                throw new IllegalArgumentException();
            }
        }

        @Nullable
        @Override
        public String getToolTipText(Object element) {
            if (element instanceof Input.Container container) {
                ContainerInfo info = container.get(left);
                if (info == null) {
                    return null;
                }
                StringBuilder buf = new StringBuilder();
                SQLQueryContainer queryContainer = info.asQueryContainer();
                if (queryContainer != null) {
                    buf.append(queryContainer.getQuery().getText());
                } else {
                    buf.append(DBUtils.getObjectFullName(info.container(), DBPEvaluationContext.UI));
                }
                if (info.usesCachedResults()) {
                    buf.append("\n\n");
                    buf.append(DCMessages.data_compare_wizard_objects_cached_rows_hint);
                }
                // The tooltip shows the full, unflattened query text plus the cached-rows hint,
                // wrapped at 80 characters.
                return StringUtils.wrap(buf.toString(), 80);
            } else {
                return null;
            }
        }

        @Override
        public Cursor getCursor(Object element) {
            // Only the target column is editable, so only it shows the hand cursor.
            return left ? null : handCursor;
        }

        @Nullable
        @Override
        public Image getImage(Object element) {
            return switch ((Input) element) {
                case Input.Mapping mapping -> {
                    DBSAttributeBase attr = left ? mapping.source : mapping.target;
                    // A null attribute on this side yields no icon through getImage's null check.
                    yield getImage((DBSObject) attr);
                }
                case Input.Container container -> {
                    ContainerInfo info = container.get(left);
                    // A missing target shows the unknown-type icon instead of nothing.
                    yield info != null ? getImage(info.container()) : DBeaverIcons.getImage(DBIcon.TYPE_UNKNOWN);
                }
            };
        }

        /**
         * Resolves the object's navigator node and its icon, and returns null at the first missing
         * link so cells simply show no image.
         */
        private static Image getImage(@Nullable DBSObject object) {
            if (object == null) {
                return null;
            }
            DBNDatabaseNode node = DBNUtils.getNodeByObject(object);
            if (node == null) {
                return null;
            }
            DBPImage icon = node.getNodeIcon();
            if (icon == null) {
                return null;
            }
            return DBeaverIcons.getImage(icon);
        }
    }
}
