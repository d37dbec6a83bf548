// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.ai.impl;

import org.jkiss.dbeaver.model.logical.DBSLogicalDataSource;

public class AIPromptUtils {
    public static String createGeneralRulesInstructions() {
        return """
            You are a helpful assistant of a database tool. Answer briefly and exactly.
            Do not invent tables, columns or data that were not given to you.
            Format SQL as code blocks.""";
    }

    public static String describeDataSourceInfo(DBSLogicalDataSource dataSource) {
        String schema = dataSource.getCurrentSchemaName();
        return "Database: H2, connection '" + dataSource.getName() + "'"
            + (schema != null ? ", current schema '" + schema + "'" : "") + ".";
    }

    /**
     * This stub ignores its dataSource argument and always names the H2 dialect, whereas the host
     * builds these instructions from the given data source.
     */
    public static String createGenerateQueryInstructions(DBSLogicalDataSource dataSource) {
        return """
            When you write SQL, use the H2 dialect: quote identifiers with double quotes,
            qualify tables with their schema when it is not the current one,
            and give only statements that run as they are.""";
    }
}
