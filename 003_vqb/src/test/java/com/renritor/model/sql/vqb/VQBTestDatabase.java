/*
 * Creates a throwaway SQLite file holding three linked shop tables once, when the class
 * initializes, and wraps it in a JDBC data source that every test shares. `info` parses SQL with
 * JSqlParser into query info bound to that source. `load` also runs the query parser to fill a
 * fresh diagram and returns the info, diagram, query and preferences together. Tests then find
 * entities by alias and regenerate SQL text through `refreshed`.
 */
package com.renritor.model.sql.vqb;

import com.renritor.model.sql.vqb.builder.VQBQueryInfo;
import com.renritor.model.sql.vqb.builder.VQBQueryParser;
import com.renritor.model.sql.vqb.model.VQBDiagram;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.select.Select;
import org.jkiss.dbeaver.model.DBPIdentifierCase;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.erd.ERDEntity;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCDataSource;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLQuery;
import org.jkiss.dbeaver.model.sql.SQLSyntaxManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/** A SQLite shop database, and queries loaded into diagrams as the host does. */
final class VQBTestDatabase {
    static final VoidProgressMonitor MONITOR = new VoidProgressMonitor();
    /**
     * Built during class initialization, so a failure in create surfaces as an
     * ExceptionInInitializerError that wraps the IllegalStateException.
     */
    static final JDBCDataSource DATA_SOURCE = create();

    record Loaded(VQBQueryInfo info, VQBDiagram diagram, SQLQuery query, DBPPreferenceStore preferences) {
        ERDEntity entity(String alias) {
            // Throws NoSuchElementException when no entity carries the alias. Entities whose alias
            // is null never match.
            return diagram.getEntities().stream().filter(e -> alias.equals(e.getAlias())).findFirst().orElseThrow();
        }

        String refreshed() {
            // The order matters: the text is read only after refreshStatement has run, so the
            // result reflects the diagram's current state.
            info.refreshStatement(false);
            return query.getText();
        }
    }

    private VQBTestDatabase() {
    }

    private static JDBCDataSource create() {
        try {
            Path file = Files.createTempFile("vqb", ".db");
            String url = "jdbc:sqlite:" + file;
            // The tables are created through a separate connection that is closed before the data
            // source is built. With JDBC's default auto-commit, the schema is already stored in
            // the file.
            try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE customers(id INTEGER PRIMARY KEY, name TEXT, city TEXT)");
                // The REFERENCES clauses declare the links orders to customers and order_items to
                // orders.
                statement.execute("CREATE TABLE orders(id INTEGER PRIMARY KEY, customer_id INTEGER REFERENCES customers(id), total REAL, created TEXT)");
                statement.execute("CREATE TABLE order_items(id INTEGER PRIMARY KEY, order_id INTEGER REFERENCES orders(id), product TEXT, qty INTEGER)");
            }
            return new JDBCDataSource(new DBPProject("test", null), "shop", url, null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static VQBQueryInfo info(String sql) throws Exception {
        // The same text feeds both SQLQuery and the parser. The cast means anything other than a
        // SELECT fails with ClassCastException.
        return new VQBQueryInfo(DATA_SOURCE, new SQLQuery(DATA_SOURCE, sql), (Select) CCJSqlParserUtil.parse(sql));
    }

    static Loaded load(String sql) throws Exception {
        VQBQueryInfo info = info(sql);
        VQBDiagram diagram = new VQBDiagram(info);
        // A new preference store on each load lets a test change settings without affecting other
        // loads.
        DBPPreferenceStore preferences = new DBPPreferenceStore();
        new VQBQueryParser(info, new SQLSyntaxManager(DBPIdentifierCase.LOWER)).loadDiagramFromQuery(MONITOR, diagram, preferences);
        return new Loaded(info, diagram, info.getQuery(), preferences);
    }
}
