// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.sql;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPIdentifierCase;
import org.jkiss.dbeaver.model.struct.DBSEntity;

import java.util.Locale;
import java.util.function.Predicate;

public final class SQLUtils {
    private static final SQLDialect BASIC_DIALECT = new SQLDialect("basic", DBPIdentifierCase.UPPER);

    private SQLUtils() {
    }

    public static SQLDialect getDialectFromDataSource(DBPDataSource dataSource) {
        return dataSource == null ? BASIC_DIALECT : dataSource.getSQLDialect();
    }

    /**
     * The first letter of each word of the entity name ("order_items" gives "oi"); a number is added
     * while the alias exists already.
     */
    public static String generateEntityAlias(DBSEntity entity, Predicate<String> aliasExists) {
        StringBuilder alias = new StringBuilder();
        for (String word : entity.getName().split("[^A-Za-z0-9]+|(?<=[a-z])(?=[A-Z])")) {
            if (!word.isEmpty() && Character.isLetter(word.charAt(0))) {
                alias.append(word.charAt(0));
            }
        }
        String base = alias.isEmpty() ? "t" : alias.toString().toLowerCase(Locale.ROOT);
        String result = base;
        for (int i = 1; aliasExists.test(result); i++) {
            result = base + i;
        }
        return result;
    }
}
