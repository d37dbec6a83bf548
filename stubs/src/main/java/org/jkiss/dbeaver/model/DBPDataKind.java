// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model;

import java.sql.Types;

public enum DBPDataKind {
    BOOLEAN, NUMERIC, STRING, DATETIME, BINARY, CONTENT, STRUCT, ARRAY, OBJECT, ROWID, UNKNOWN;

    public static DBPDataKind fromJdbcType(int type) {
        return switch (type) {
            case Types.BOOLEAN, Types.BIT -> BOOLEAN;
            case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.DECIMAL, Types.NUMERIC,
                 Types.REAL, Types.FLOAT, Types.DOUBLE -> NUMERIC;
            case Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.NCHAR, Types.NVARCHAR, Types.LONGNVARCHAR -> STRING;
            case Types.DATE, Types.TIME, Types.TIMESTAMP, Types.TIME_WITH_TIMEZONE, Types.TIMESTAMP_WITH_TIMEZONE -> DATETIME;
            case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY -> BINARY;
            case Types.BLOB, Types.CLOB, Types.NCLOB, Types.SQLXML -> CONTENT;
            case Types.STRUCT -> STRUCT;
            case Types.ARRAY -> ARRAY;
            case Types.JAVA_OBJECT, Types.OTHER -> OBJECT;
            case Types.ROWID -> ROWID;
            default -> UNKNOWN;
        };
    }
}
