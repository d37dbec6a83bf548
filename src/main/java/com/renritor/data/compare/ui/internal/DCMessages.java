/*
 * Holds the user-visible texts of the data compare UI as static String fields that the Eclipse NLS
 * mechanism fills in once, when the class is first initialized. The static block passes
 * BUNDLE_NAME and this class to NLS.initializeMessages. That call reads the matching properties
 * bundle and assigns each value to the public static non-final field whose name equals its key.
 * Callers simply read the fields. For example, the constraint dialog reads its status texts here,
 * and the task wizard reads its window title and task error text. Every field therefore needs a
 * matching key in the bundle to show real text.
 */
package com.renritor.data.compare.ui.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Localizable resources
 */
public class DCMessages extends NLS {
    /**
     * Base name of the properties bundle, resolved on the class path like a class name, so the
     * properties file lives in this package under the class's simple name. Because the field is
     * final, NLS skips it and does not treat it as a message key.
     */
    public static final String BUNDLE_NAME = "com.renritor.data.compare.ui.internal.DCMessages"; //$NON-NLS-1$

    /**
     * Each field below is matched to the bundle key with exactly the same spelling. Renaming a
     * field without its key, or a key without its field, leaves that text unresolved. The
     * blank-line grouping is only for reading and has no effect on loading.
     */
    public static String data_compare_container_title;
    public static String data_compare_container_unsupported;

    public static String data_compare_ai_error_title;
    public static String data_compare_ai_collect_error;
    public static String data_compare_ai_chat_error;

    public static String data_compare_export_error_title;
    public static String data_compare_export_error;

    public static String data_compare_preview_error_title;
    public static String data_compare_preview_error;

    /**
     * Shown by the task wizard as the message of the error dialog raised when comparing one input
     * fails with a wrapped checked exception. The run then continues with the next input.
     */
    public static String data_compare_task_error;
    public static String data_compare_configuration_error;
    public static String data_compare_create_error_title;
    public static String data_compare_sql_editor_error;

    /**
     * Serves as the wizard's default window title through getDefaultWindowTitle. It is also the
     * title of the error dialog the wizard shows when one input fails, so changing it changes both
     * places.
     */
    public static String data_compare_wizard_name;

    public static String data_compare_script_dialog_title_source;
    public static String data_compare_script_dialog_title_target;
    public static String data_compare_script_dialog_script_label;
    public static String data_compare_script_dialog_query_placeholder_text;
    public static String data_compare_script_dialog_error_no_data_source_selected;
    public static String data_compare_script_dialog_error_empty_query;
    public static String data_compare_script_dialog_choose_data_source_title;
    public static String data_compare_script_dialog_choose_data_source_tip;
    public static String data_compare_script_dialog_choose_catalog_schema_title;
    public static String data_compare_script_dialog_catalog_schema_defaults;
    public static String data_compare_script_dialog_catalog_schema_reset;
    public static String data_compare_script_dialog_error_catalog_schema;

    /**
     * The constraint dialog's information status, chosen only when both panels have an existing
     * constraint selected and the two column counts are equal and non-zero. It leaves OK enabled.
     */
    public static String data_compare_wizard_constraints_hint;
    public static String data_compare_wizard_constraints_title;
    public static String data_compare_wizard_constraints_description;
    public static String data_compare_wizard_constraints_first_container_title;
    public static String data_compare_wizard_constraints_second_container_title;
    public static String data_compare_wizard_constraints_group_key_label;
    public static String data_compare_wizard_constraints_error_no_columns_selected;
    public static String data_compare_wizard_constraints_error_unequal_columns_count;
    public static String data_compare_wizard_constraints_warning_no_constraints;
    public static String data_compare_wizard_objects_title;
    public static String data_compare_wizard_objects_description;
    public static String data_compare_wizard_objects_table_hint;
    public static String data_compare_wizard_objects_table_include;
    public static String data_compare_wizard_objects_table_include_tip;
    public static String data_compare_wizard_objects_table_source;
    public static String data_compare_wizard_objects_table_source_tip;
    public static String data_compare_wizard_objects_table_target;
    public static String data_compare_wizard_objects_table_target_tip;
    public static String data_compare_wizard_objects_mapping_skip;
    public static String data_compare_wizard_objects_mapping_unspecified;
    public static String data_compare_wizard_objects_swap_source_target;
    public static String data_compare_wizard_objects_replace_with_table;
    public static String data_compare_wizard_objects_replace_with_query;
    public static String data_compare_wizard_objects_add_table_tip;
    public static String data_compare_wizard_objects_add_query_tip;
    public static String data_compare_wizard_objects_remove_tip;
    public static String data_compare_wizard_objects_hint_tip;
    public static String data_compare_wizard_objects_auto_assign_tip;
    public static String data_compare_wizard_objects_choose_source_table;
    public static String data_compare_wizard_objects_choose_source_table_list;
    public static String data_compare_wizard_objects_choose_target_table;
    public static String data_compare_wizard_objects_choose_target_query;
    public static String data_compare_wizard_objects_cached_rows_suffix;
    public static String data_compare_wizard_objects_cached_rows_hint;
    public static String data_compare_wizard_objects_use_cached_results;
    public static String data_compare_wizard_objects_use_cached_results_tip;
    public static String data_compare_wizard_objects_error_switch_cached_results;
    public static String data_compare_wizard_objects_warning_prefix;
    /**
     * The constraint dialog's warning status, used when both sides have the same non-zero number
     * of columns but at least one side was picked by hand rather than from a constraint. A warning
     * still leaves OK enabled.
     */
    public static String data_compare_wizard_objects_warning_no_constraints;
    public static String data_compare_wizard_objects_warning_no_defined_constraints;
    public static String data_compare_wizard_objects_warning_no_used_constraints;
    public static String data_compare_wizard_objects_warning_self_compare;
    public static String data_compare_wizard_objects_warning_different_data_types;
    public static String data_compare_wizard_objects_error_prefix;
    /**
     * The constraint dialog's error status when the two panels hold different numbers of selected
     * columns, for example 2 on the left and 1 on the right. This check runs first, and as an
     * error it disables OK.
     */
    public static String data_compare_wizard_objects_error_no_column_pairs;
    /**
     * The constraint dialog's error status when both panels have zero columns selected. It only
     * applies once the counts are equal, so it never hides a count mismatch.
     */
    public static String data_compare_wizard_objects_error_no_keys_selected;
    public static String data_compare_wizard_objects_error_no_mappings_present;
    public static String data_compare_wizard_objects_error_no_inputs;
    public static String data_compare_wizard_objects_error_no_target_table;
    public static String data_compare_wizard_objects_error_no_target_query;
    public static String data_compare_wizard_objects_error_multiple_issues;

    public static String data_compare_wizard_settings_title;
    public static String data_compare_wizard_settings_description;
    public static String data_compare_wizard_settings_group_general_title;
    public static String data_compare_wizard_settings_group_performance_open_new_connections_label;
    public static String data_compare_wizard_settings_group_performance_open_new_connections_tip;
    public static String data_compare_wizard_settings_group_performance_query_rows_count_label;
    public static String data_compare_wizard_settings_group_performance_query_rows_count_tip;
    public static String data_compare_wizard_settings_group_general_open_compare_viewer_label;
    public static String data_compare_wizard_settings_group_general_open_compare_viewer_tip;
    public static String data_compare_wizard_settings_group_general_export_to_file_label;
    public static String data_compare_wizard_settings_group_general_export_to_file_tip;
    public static String data_compare_wizard_settings_group_general_output_format_label;
    public static String data_compare_wizard_settings_group_general_output_file_label;
    public static String data_compare_wizard_settings_group_general_output_file_title;
    public static String data_compare_wizard_settings_group_general_output_order_label;
    public static String data_compare_wizard_settings_group_general_output_order_tip;
    public static String data_compare_wizard_settings_group_results_title;
    public static String data_compare_wizard_settings_group_results_compared_rows_limit_label;
    public static String data_compare_wizard_settings_group_results_compared_rows_limit_tip;
    public static String data_compare_wizard_settings_group_results_different_rows_limit_label;
    public static String data_compare_wizard_settings_group_results_different_rows_limit_tip;
    public static String data_compare_wizard_settings_group_performance_title;
    public static String data_compare_wizard_settings_group_performance_fetch_size_label;
    public static String data_compare_wizard_settings_group_performance_fetch_size_tip;
    public static String data_compare_wizard_settings_group_performance_store_results_in_memory_label;
    public static String data_compare_wizard_settings_group_performance_store_results_in_memory_tip;
    public static String data_compare_wizard_settings_group_results_show_modified_rows_label;
    public static String data_compare_wizard_settings_group_results_show_modified_rows_tip;
    public static String data_compare_wizard_settings_group_results_show_deleted_rows_label;
    public static String data_compare_wizard_settings_group_results_show_deleted_rows_tip;
    public static String data_compare_wizard_settings_group_results_show_inserted_rows_label;
    public static String data_compare_wizard_settings_group_results_show_inserted_rows_tip;

    public static String data_compare_title;
    public static String data_compare_hint;

    public static String data_compare_editor_ancestor_label;
    public static String data_compare_editor_ancestor_summary_name_label;
    public static String data_compare_editor_ancestor_summary_value_label;
    public static String data_compare_editor_ancestor_summary_item_elapsed_time_label;
    public static String data_compare_editor_ancestor_summary_item_modified_rows_label;
    public static String data_compare_editor_ancestor_summary_item_deleted_rows_label;
    public static String data_compare_editor_ancestor_summary_item_inserted_rows_label;
    public static String data_compare_editor_ancestor_summary_item_total_compared_rows_label;
    public static String data_compare_editor_ancestor_summary_item_total_different_rows_label;

    public static String data_compare_editor_ancestor_container_left_title;
    public static String data_compare_editor_ancestor_container_right_title;

    static {
        // Initialize resource bundle.
        NLS.initializeMessages(BUNDLE_NAME, DCMessages.class);
    }

    /**
     * Private so the class is never instantiated. NLS assigns the static fields reflectively and
     * needs no instance.
     */
    private DCMessages() {
    }
}
