// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.sql.format;

import org.jkiss.dbeaver.model.DBPDataSource;

/** Plain stand-in for the host's SQL formatter: puts each main clause on its own line. */
public final class SQLFormatUtils {
    private SQLFormatUtils() {
    }

    public static String formatSQL(DBPDataSource dataSource, String sql) {
        return sql.replaceAll("\\s+(FROM|WHERE|GROUP BY|HAVING|ORDER BY|(?:(?:INNER|LEFT|RIGHT|FULL|CROSS|NATURAL)\\s+(?:OUTER\\s+)?)?JOIN)\\b", "\n$1");
    }
}
