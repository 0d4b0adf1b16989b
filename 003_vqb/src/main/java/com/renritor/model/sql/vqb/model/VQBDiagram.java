/*
 * Extends the base diagram with an optional VQBQueryInfo and adds parts of that query's
 * PlainSelect when serialized. The no-argument constructor leaves the query info null, and toMap
 * then returns only the superclass map.
 */
package com.renritor.model.sql.vqb.model;

import com.renritor.model.sql.vqb.builder.VQBQueryInfo;

import java.util.Map;
import java.util.stream.Collectors;

import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

import org.jkiss.dbeaver.model.erd.ERDContentProviderDefault;
import org.jkiss.dbeaver.model.erd.ERDContext;
import org.jkiss.dbeaver.model.erd.ERDDiagram;
import org.jkiss.utils.CommonUtils;

public class VQBDiagram extends ERDDiagram {

    /**
     * May be null; toMap checks for this before reading the select.
     */
    private final VQBQueryInfo queryInfo;

    public VQBDiagram(VQBQueryInfo queryInfo) {
        super(null, "VQB", new ERDContentProviderDefault());
        this.queryInfo = queryInfo;
    }

    public VQBDiagram() {
        super(null, "VQB", new ERDContentProviderDefault());
        this.queryInfo = null;
    }

    @Override
    public void fromMap(ERDContext context, Map<String, Object> map) {
        // Only delegates, so the selectItems, where and orderBy entries written by toMap are not
        // read back here.
        super.fromMap(context, map);
    }

    public VQBQueryInfo getQueryInfo() {
        return queryInfo;
    }

    @Override
    @Deprecated
    public Map<String, Object> toMap(ERDContext context, boolean fullInfo) {
        Map<String, Object> map = super.toMap(context, fullInfo);
        if (getQueryInfo() == null) {
            return map;
        }

        // Assumes the query info always holds a non-null PlainSelect.
        PlainSelect plainSelect = getQueryInfo().getPlainSelect();

        // Select items are written only when fullInfo is set, while where and orderBy are written
        // either way. Each value is the element's toString rendering.
        if (!CommonUtils.isEmpty(plainSelect.getSelectItems()) && fullInfo) {
            map.put("selectItems", plainSelect.getSelectItems().stream().map(SelectItem::toString).collect(Collectors.toList()));
        }
        if (plainSelect.getWhere() != null) {
            map.put("where", plainSelect.getWhere().toString());
        }
        if (!CommonUtils.isEmpty(plainSelect.getOrderByElements())) {
            map.put("orderBy", plainSelect.getOrderByElements().stream().map(OrderByElement::toString).collect(Collectors.toList()));
        }

        return map;
    }
}
