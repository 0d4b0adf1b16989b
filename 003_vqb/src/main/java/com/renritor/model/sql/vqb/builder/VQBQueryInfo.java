/*
 * Holds a query edited in the visual builder together with its JSqlParser tree, and writes edits
 * made on the tree back into the query's text. When an execution context is given, a
 * QueryReconstructor over the original text lets refreshStatement restore original fragments such
 * as comments; without one, refreshStatement leaves the text unchanged. A list of excluded WHERE
 * conditions is kept for callers to mark and test.
 */
package com.renritor.model.sql.vqb.builder;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.sql.SQLQuery;
import org.jkiss.dbeaver.model.sql.format.SQLFormatUtils;
import org.jkiss.dbeaver.model.sql.parser.QueryReconstructor;

/**
 * Visual query builder query information
 */
public class VQBQueryInfo {

    private static final Log log = Log.getLog(VQBQueryInfo.class);

    private final DBCExecutionContext executionContext;
    private final SQLQuery query;
    private final Select parsedQuery;
    private final QueryReconstructor queryReconstructor;
    /**
     * Matched with equals through List.contains; the same expression may be added more than once.
     */
    private final List<Expression> excludedWhereConditions = new ArrayList<>();

    public VQBQueryInfo(DBCExecutionContext executionContext, SQLQuery query, Select parsedQuery) {
        this.executionContext = executionContext;
        this.query = query;
        this.parsedQuery = parsedQuery;
        if (executionContext != null) {
            this.queryReconstructor = new QueryReconstructor(
                executionContext.getDataSource().getSQLDialect(),
                query.getOriginalText());
        } else {
            this.queryReconstructor = null;
        }
    }

    public DBCExecutionContext getExecutionContext() {
        return executionContext;
    }

    public SQLQuery getQuery() {
        return query;
    }

    public Statement getParsedQuery() {
        return parsedQuery;
    }

    /**
     * Null both when nothing was parsed and when the parsed Select is not a PlainSelect.
     */
    public PlainSelect getPlainSelect() {
        if (parsedQuery != null && parsedQuery instanceof PlainSelect) {
            return (PlainSelect) parsedQuery;
        }
        return null;
    }

    public boolean hasOriginalComments() {
        return queryReconstructor != null && queryReconstructor.hasRecoverableComments();
    }

    public boolean isConditionExcluded(Expression expression) {
        return excludedWhereConditions.contains(expression);
    }

    public void excludeWhereCondition(Expression expression) {
        excludedWhereConditions.add(expression);
    }

    public void refreshStatement(boolean reformat) {
        if (parsedQuery != null && queryReconstructor != null) {
            String sqlText = parsedQuery.toString();
            try {
                // If restoring original fragments throws, the bare serialized tree is kept and the
                // failure is only logged.
                sqlText = queryReconstructor.reconstructFromOriginalFragments(sqlText);
            } catch (Throwable e) {
                log.debug("Error during adding original comments to the query after editing", e);
            }
            if (reformat && query.getDataSource() != null) {
                // Reformat transformed query
                sqlText = SQLFormatUtils.formatSQL(query.getDataSource(), sqlText);
            }
            // Overwrites the query text; reformatting, when asked, runs after fragment restore and
            // is skipped when the query has no data source.
            query.setText(sqlText);
        }
    }
}
