// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.model.sql.SQLDialect;
import org.jkiss.dbeaver.model.sql.SQLUtils;
import org.jkiss.dbeaver.model.struct.DBSObject;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;

public final class DBUtils {
    private DBUtils() {
    }

    /** The names from the data source down to the object, joined by '/', so a child's id starts with its container's. */
    public static String getObjectFullId(DBSObject object) {
        Deque<String> names = new ArrayDeque<>();
        for (DBSObject o = object; o != null; o = o.getParentObject()) {
            names.addFirst(o.getName());
        }
        return String.join("/", names);
    }

    public static String getQuotedIdentifier(DBSObject object) {
        return getQuotedIdentifier(object.getDataSource(), object.getName());
    }

    /** Quotes the name only where the dialect needs it. */
    public static String getQuotedIdentifier(DBPDataSource dataSource, String name) {
        SQLDialect dialect = SQLUtils.getDialectFromDataSource(dataSource);
        if (!dialect.mustBeQuoted(name)) {
            return name;
        }
        String quote = dialect.getIdentifierQuoteString();
        return quote + name.replace(quote, quote + quote) + quote;
    }

    public static String getUnQuotedIdentifier(DBPDataSource dataSource, String name) {
        String quote = SQLUtils.getDialectFromDataSource(dataSource).getIdentifierQuoteString();
        return getUnQuotedIdentifier(name, quote, quote);
    }

    public static String getUnQuotedIdentifier(String name, String quoteStart, String quoteEnd) {
        if (name != null && name.length() >= quoteStart.length() + quoteEnd.length()
            && name.startsWith(quoteStart) && name.endsWith(quoteEnd)) {
            return name.substring(quoteStart.length(), name.length() - quoteEnd.length()).replace(quoteEnd + quoteEnd, quoteEnd);
        }
        return name;
    }

    public static String getObjectFullName(DBPNamedObject object, DBPEvaluationContext context) {
        if (object instanceof DBPQualifiedObject qualified) {
            return qualified.getFullyQualifiedName(context);
        }
        return object instanceof DBSObject dbsObject ? getQuotedIdentifier(dbsObject) : object.getName();
    }

    public static <T extends DBPNamedObject> T findObject(Collection<T> objects, String name, boolean caseInsensitive) {
        if (objects != null && name != null) {
            for (T object : objects) {
                if (caseInsensitive ? name.equalsIgnoreCase(object.getName()) : name.equals(object.getName())) {
                    return object;
                }
            }
        }
        return null;
    }

    public static <T> T getParentOfType(Class<T> type, DBSObject object) {
        for (DBSObject o = object == null ? null : object.getParentObject(); o != null; o = o.getParentObject()) {
            if (type.isInstance(o)) {
                return type.cast(o);
            }
        }
        return null;
    }
}
