/*
 * Localized UI strings for the data-compare wizard and editor, held as public static fields. The
 * static initializer passes BUNDLE_NAME and this class to NLS.initializeMessages, which loads the
 * matching properties file and assigns each key's text to the field of the same name. Callers read
 * the fields directly once the class is loaded, so a field name must stay identical to its key in
 * the properties file.
 */
package com.renritor.data.compare.ui.internal;

import org.eclipse.osgi.util.NLS;

public class DataCompareMessages extends NLS {

    /**
     * Fully qualified base name of the properties file that NLS resolves, relative to the bundle's
     * class loader; changing it without moving the file leaves the fields below unfilled.
     */
    public static final String BUNDLE_NAME = "com.renritor.data.compare.ui.internal.DataCompareMessages"; //$NON-NLS-1$

    /**
     * Each public static String below is set by NLS from the key with exactly the same name, so
     * renaming a field requires renaming its key.
     */
    public static String data_compare_wizard_name;

    /**
     * Strings for the wizard page that picks the two objects to compare, including its two error
     * texts.
     */
    public static String data_compare_wizard_objects_name;
    public static String data_compare_wizard_objects_title;
    public static String data_compare_wizard_objects_description;
    public static String data_compare_wizard_objects_first_container_title;
    public static String data_compare_wizard_objects_second_container_title;
    public static String data_compare_wizard_objects_error_no_sources_selected;
    public static String data_compare_wizard_objects_error_same_sources;

    /**
     * Strings for the wizard page that chooses the columns compared on each side, with error texts
     * for an empty selection and for unequal column counts.
     */
    public static String data_compare_wizard_constraints_name;
    public static String data_compare_wizard_constraints_title;
    public static String data_compare_wizard_constraints_description;
    public static String data_compare_wizard_constraints_first_container_title;
    public static String data_compare_wizard_constraints_second_container_title;
    public static String data_compare_wizard_constraints_error_no_columns_selected;
    public static String data_compare_wizard_constraints_error_unequal_columns_count;
    public static String data_compare_wizard_constraints_group_key_label;
    public static String data_compare_wizard_constraints_hint;

    /**
     * Heading strings for the wizard's settings page.
     */
    public static String data_compare_wizard_settings_name;
    public static String data_compare_wizard_settings_title;
    public static String data_compare_wizard_settings_description;

    /**
     * Label and tooltip pairs for the general settings group: row limits, fetch size and opening
     * new connections.
     */
    public static String data_compare_wizard_settings_group_general_title;
    public static String data_compare_wizard_settings_group_general_compared_rows_limit_label;
    public static String data_compare_wizard_settings_group_general_compared_rows_limit_tip;
    public static String data_compare_wizard_settings_group_general_different_rows_limit_label;
    public static String data_compare_wizard_settings_group_general_different_rows_limit_tip;
    public static String data_compare_wizard_settings_group_general_fetch_size_label;
    public static String data_compare_wizard_settings_group_general_fetch_size_tip;
    public static String data_compare_wizard_settings_group_general_open_new_connections_label;
    public static String data_compare_wizard_settings_group_general_open_new_connections_tip;

    /**
     * Label and tooltip pairs for the group that controls which kinds of differing rows are shown.
     */
    public static String data_compare_wizard_settings_group_visibility_title;
    public static String data_compare_wizard_settings_group_visibility_show_modified_rows_label;
    public static String data_compare_wizard_settings_group_visibility_show_modified_rows_tip;
    public static String data_compare_wizard_settings_group_visibility_show_deleted_rows_label;
    public static String data_compare_wizard_settings_group_visibility_show_deleted_rows_tip;
    public static String data_compare_wizard_settings_group_visibility_show_inserted_rows_label;
    public static String data_compare_wizard_settings_group_visibility_show_inserted_rows_tip;

    public static String data_compare_title;

    /**
     * Strings for the editor's ancestor pane, starting with its label.
     */
    public static String data_compare_editor_ancestor_label;

    /**
     * Column headers for the summary table, followed by one label for each summary item.
     */
    public static String data_compare_editor_ancestor_summary_name_label;
    public static String data_compare_editor_ancestor_summary_value_label;
    public static String data_compare_editor_ancestor_summary_item_elapsed_time_label;
    public static String data_compare_editor_ancestor_summary_item_modified_rows_label;
    public static String data_compare_editor_ancestor_summary_item_deleted_rows_label;
    public static String data_compare_editor_ancestor_summary_item_inserted_rows_label;
    public static String data_compare_editor_ancestor_summary_item_total_compared_rows_label;
    public static String data_compare_editor_ancestor_summary_item_total_different_rows_label;

    /**
     * Titles for the left and right containers in the ancestor pane.
     */
    public static String data_compare_editor_ancestor_container_left_title;
    public static String data_compare_editor_ancestor_container_right_title;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, DataCompareMessages.class);
    }

    /**
     * Private constructor so the class serves only as a holder for static fields.
     */
    private DataCompareMessages() {
    }
}
