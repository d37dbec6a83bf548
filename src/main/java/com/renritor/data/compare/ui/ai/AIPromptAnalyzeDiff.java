/*
 * Builds an AI prompt that asks a model to summarize a data comparison as patterns and trends
 * rather than row-by-row changes. createPrompt writes the comparison's row counts and a capped
 * list of changes, rendered by the "daff" exporter, into one diff text. It pairs that text with a
 * shorter message that repeats only the insert, delete and modify counts. initializePrompt, an
 * override of AIPromptAbstract, stacks general rules, the analysis instructions and, when a data
 * source is known, its description and query-generation instructions.
 */
package com.renritor.data.compare.ui.ai;

import com.renritor.data.compare.model.DCChangeOrder;
import com.renritor.data.compare.model.DCChangeRelation;
import com.renritor.data.compare.model.DCRegistry;
import com.renritor.data.compare.model.DCSummary;
import com.renritor.data.compare.model.DCUtils;
import com.renritor.data.compare.model.exporter.DCExporterDescriptor;

import java.io.IOException;
import java.io.StringWriter;
import java.text.MessageFormat;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.ai.impl.AIPromptUtils;
import org.jkiss.dbeaver.model.ai.prompt.AIPromptAbstract;
import org.jkiss.dbeaver.model.logical.DBSLogicalDataSource;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class AIPromptAnalyzeDiff extends AIPromptAbstract {
    /**
     * Identifier returned by generatorId.
     */
    public static final String ID = "data-compare-analyze-diff";

    /**
     * Diff-specific instructions that initializePrompt adds after the general rules; they push the
     * model toward trends, column correlations, schema changes and anomalies, and away from
     * narrating single rows.
     */
    private static final String INSTRUCTIONS = """
            You are an analytical assistant tasked with interpreting changes in tabular data presented in a diff-like format.
            The input represents modifications between two versions of a dataset (e.g., additions, deletions, and updates to rows and/or columns).
            
            Your objective is to produce a high-level summary of changes, avoiding row-by-row or record-by-record descriptions.
            Focus on identifying patterns, trends, and systemic shifts in the data.
            
            General Overview
                Summarize the overall nature of the changes (e.g., scale of changes, dominant types such as additions vs. deletions vs. modifications).
                Indicate whether the dataset shows stability, volatility, growth, decline, or restructuring.
            Identify recurring patterns in how values change:
                Are certain columns consistently increasing or decreasing?
                Are changes concentrated in specific segments or categories?
                Are there shifts in distributions (e.g., more extreme values, normalization, clustering)?
            Detect relationships between changes across columns:
                Do changes in one field tend to coincide with changes in another?
                Are there inverse or direct correlations emerging from the diff?
                Highlight any notable co-movements or dependencies.
            Structural or Schema-Level Changes
                Note any changes in the structure of the table (e.g., new columns, removed columns, shifts in column meaning or usage).
                Identify if new types of data are being introduced.
            Anomalies and Outliers
                Highlight unusual or unexpected changes that deviate from the general trends.
                Indicate whether these appear isolated or part of a broader pattern.
            Interpretation
                Provide a concise interpretation of what these changes might imply in a broader context (e.g., behavioral shift, system update, data correction, scaling effect).
            Constraints
                Do NOT list individual row changes unless absolutely necessary to illustrate a broader pattern.
                Avoid low-level diff narration; prioritize synthesis and abstraction.
                Keep the summary structured, concise, and insight-driven.
            """;

    /**
     * Caps how many changes are exported into the prompt so its size stays bounded; the same value
     * is printed in the header and subtracted for the trailing "more changes" note.
     */
    private static final int MAX_CHANGES_TO_SEND = 200;

    /**
     * The side is passed straight to the exporter as the change relation; an IOException from the
     * export is rethrown as a DBException with the cause kept.
     */
    public static AIMessage createPrompt(@NotNull DBRProgressMonitor monitor,
                                         @NotNull DCSummary summary,
                                         @NotNull DCChangeRelation side) throws DBException {
        // The left input is labelled the source and the right input the target, in both the diff
        // text and the short message.
        String sourceTable = summary.getSettings().getLeftInput().getName();
        String targetTable = summary.getSettings().getRightInput().getName();

        StringWriter diff = new StringWriter();
        diff.write("Summary of changes between '%s' and '%s':".formatted(sourceTable, targetTable));
        diff.write("\n- Inserted rows: %d".formatted(summary.getInsertedRowsCount()));
        diff.write("\n- Deleted rows: %d".formatted(summary.getDeletedRowsCount()));
        diff.write("\n- Modified rows: %d".formatted(summary.getModifiedRowsCount()));
        diff.write("\n- Total compared rows: %d".formatted(summary.getTotalComparedRowsCount()));
        diff.write("\n- Total different rows: %d.".formatted(summary.getTotalDifferentRowsCount()));

        // The header always states the cap, even when fewer changes exist.
        diff.write("\n\nBelow are change details (up to %d changes):\n".formatted(MAX_CHANGES_TO_SEND));

        try {
            DCExporterDescriptor daff = DCRegistry.getInstance().getExporter("daff");
            // Appends to the same writer after the header, starting at offset 0 in default order
            // and stopping after MAX_CHANGES_TO_SEND changes.
            DCUtils.exportChanges(monitor, summary, daff, diff, side, DCChangeOrder.DEFAULT, 0L, MAX_CHANGES_TO_SEND);
        } catch (IOException e) {
            throw new DBException("Error generating diff summary", e);
        }
        // Example: with 250 different rows the text ends with "... and 50 more changes."; with 200
        // or fewer nothing is added.
        if (summary.getTotalDifferentRowsCount() > MAX_CHANGES_TO_SEND) {
            diff.append("\n... and ")
                .append(String.valueOf(summary.getTotalDifferentRowsCount() - MAX_CHANGES_TO_SEND))
                .append(" more changes.");
        }
        String query = diff.toString();
        // The {n,number} elements format the counts for the default locale, so 1234 may appear as
        // "1,234"; totals and change details are left out of this shorter text.
        String userMessage = MessageFormat.format(
            "Analyze data changes between **{0}** and **{1}**. Summary of changes:\n- Rows inserted: {2,number}\n- Rows deleted: {3,number}\n- Rows modified: {4,number}",
            sourceTable, targetTable, summary.getInsertedRowsCount(), summary.getDeletedRowsCount(), summary.getModifiedRowsCount()
        );

        // The full diff text goes first and the short human-readable summary second.
        return AIMessage.userAutoMessage(query, userMessage);
    }

    @Override
    public String generatorId() {
        return ID;
    }

    @Override
    protected void initializePrompt(AIDatabaseContext context) {
        // A null context is accepted; then only the general rules and the diff instructions are
        // added.
        DBSLogicalDataSource ds = context == null ? null : context.getDataSource();

        // General rules are added before the diff-specific instructions.
        addInstructions(AIPromptUtils.createGeneralRulesInstructions()).
            addInstructions(INSTRUCTIONS);
        // The data source description and query-generation instructions are added only when a data
        // source is present.
        if (ds != null) {
            addContexts(AIPromptUtils.describeDataSourceInfo(ds))
                .addInstructions(AIPromptUtils.createGenerateQueryInstructions(ds));
        }
    }
}
