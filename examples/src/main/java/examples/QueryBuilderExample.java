/*
 * Builds a data source from the JDBC URL in the first argument and parses the SELECT in the second
 * into both an SQLQuery and a JSqlParser statement, then loads a diagram from that query info. The
 * diagram is printed and SQL is generated from it once. After that, each option pair edits the
 * diagram or a join, refreshes the statement and prints the query text, with the edits applied in
 * the order given and building on one another.
 */
package examples;

import com.renritor.model.sql.vqb.builder.VQBQueryGenerator;
import com.renritor.model.sql.vqb.builder.VQBQueryInfo;
import com.renritor.model.sql.vqb.builder.VQBQueryParser;
import com.renritor.model.sql.vqb.model.ERDJoin;
import com.renritor.model.sql.vqb.model.VQBDiagram;
import com.renritor.model.sql.vqb.model.VQBJoinType;
import com.renritor.model.sql.vqb.model.VQBUtils;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.Select;
import org.jkiss.dbeaver.model.DBPIdentifierCase;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.erd.ERDAssociation;
import org.jkiss.dbeaver.model.erd.ERDEntity;
import org.jkiss.dbeaver.model.erd.ERDEntityAttribute;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCDataSource;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLQuery;
import org.jkiss.dbeaver.model.sql.SQLSyntaxManager;

/**
 * Does the host's part for the query builder model: the data source read from a JDBC URL, the SELECT parsed
 * into the query info and a diagram, the diagram loaded and printed, the SQL generated from it, then edits.
 * <pre>
 * QueryBuilderExample JDBC_URL "SELECT ..." [--remove TABLE_OR_ALIAS] [--join-type TABLE_OR_ALIAS=TYPE]
 *     [--delete-join TABLE_OR_ALIAS]
 * </pre>
 * A join's type is set on, or deleted with, the join drawn from the named table; TYPE is one of VQBJoinType's names.
 */
public class QueryBuilderExample {
    public static void main(String[] args) throws Exception {
        VoidProgressMonitor monitor = new VoidProgressMonitor();
        JDBCDataSource dataSource = new JDBCDataSource(new DBPProject("example", null), "example-db", args[0], null, null);
        SQLQuery query = new SQLQuery(dataSource, args[1]);
        // The text is parsed a second time by JSqlParser and cast to Select, so a statement that
        // is not a SELECT fails here with ClassCastException.
        VQBQueryInfo queryInfo = new VQBQueryInfo(dataSource, query, (Select) CCJSqlParserUtil.parse(args[1]));
        VQBDiagram diagram = new VQBDiagram(queryInfo);
        DBPPreferenceStore preferences = new DBPPreferenceStore();
        // The same preference store is handed later to handleEntityChange, so loading and edits
        // see one set of preferences.
        new VQBQueryParser(queryInfo, new SQLSyntaxManager(DBPIdentifierCase.LOWER)).loadDiagramFromQuery(monitor, diagram, preferences);
        print(diagram);
        System.out.println("Generated:\n" + new VQBQueryGenerator(dataSource).generateQueryFromDiagram(monitor, diagram).getText());

        // Options are read in pairs from index 2. The test i + 1 < args.length drops a trailing
        // option that has no value, and an unrecognised option still triggers the refresh and
        // print below.
        for (int i = 2; i + 1 < args.length; i += 2) {
            if (args[i].equals("--remove")) {
                ERDEntity entity = find(diagram, args[i + 1]);
                // The change is applied while the entity is still in the diagram's list; only then
                // is it removed.
                VQBUtils.handleEntityChange(diagram, queryInfo, entity, true, preferences);
                diagram.getEntities().remove(entity);
            } else if (args[i].equals("--join-type")) {
                // "orders=LEFT" splits into orders and LEFT. A value without '=' throws
                // ArrayIndexOutOfBoundsException, and a type that is not exactly a constant name
                // makes valueOf throw.
                String[] parts = args[i + 1].split("=");
                // The join type is written straight onto the JSqlParser Join kept as the
                // association's user data.
                VQBJoinType.valueOf(parts[1]).setJoinType((Join) findJoin(diagram, parts[0]).getUserData());
            } else if (args[i].equals("--delete-join")) {
                VQBUtils.deleteJoin(diagram, findJoin(diagram, args[i + 1]), queryInfo.getPlainSelect());
            }
            queryInfo.refreshStatement(false);
            // The text is read from the SQLQuery created at the start, not generated from the
            // diagram as in the first print.
            System.out.println("After " + args[i] + " " + args[i + 1] + ":\n" + query.getText());
        }
    }

    private static ERDEntity find(VQBDiagram diagram, String name) {
        // Matches on alias or on name, both case-insensitively, and returns the first entity in
        // diagram order; no match throws IllegalArgumentException.
        return diagram.getEntities().stream()
            .filter(e -> name.equalsIgnoreCase(e.getAlias()) || name.equalsIgnoreCase(e.getName()))
            .findFirst().orElseThrow(() -> new IllegalArgumentException("No table " + name + " on the diagram"));
    }

    private static ERDAssociation findJoin(VQBDiagram diagram, String name) {
        // Takes the first association of that entity that is an ERDJoin; foreign-key associations
        // are passed over.
        return find(diagram, name).getAssociations().stream().filter(a -> a instanceof ERDJoin).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No join from " + name));
    }

    private static void print(VQBDiagram diagram) {
        for (ERDEntity entity : diagram.getEntities()) {
            System.out.println("Table " + entity.getName() + (entity.getAlias() == null ? "" : " AS " + entity.getAlias())
                + (entity.isPrimary() ? " (main)" : ""));
            for (ERDEntityAttribute attribute : entity.getAttributes()) {
                // Hidden attributes are left out, and checked ones are marked [x].
                if (!attribute.isHidden()) {
                    System.out.println("    " + (attribute.isChecked() ? "[x] " : "[ ] ") + attribute.getName()
                        + (attribute.getAlias() == null ? "" : " AS " + attribute.getAlias()));
                }
            }
            for (ERDAssociation association : entity.getAssociations()) {
                // Only an ERDJoin whose user data is a JSqlParser Join is named by its join type.
                // Anything else, including an ERDJoin without such data, is shown as a foreign
                // key.
                String kind = association instanceof ERDJoin join && join.getUserData() instanceof Join statementJoin
                    ? VQBJoinType.getByJoin(statementJoin).getName() + " join" : "foreign key";
                System.out.println("    " + kind + " to " + association.getTargetEntity().getName() + ": "
                    + association.getSourceAttributes().stream().map(ERDEntityAttribute::getName).toList() + " = "
                    + association.getTargetAttributes().stream().map(ERDEntityAttribute::getName).toList());
            }
        }
    }
}
