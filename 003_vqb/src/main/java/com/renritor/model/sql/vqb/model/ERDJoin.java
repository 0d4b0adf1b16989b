/*
 * Models a join between two diagram entities and turns it into a JSqlParser Join. Conditions come
 * from two places: the association's source and target attribute lists, paired by index into
 * column equalities, and free-form expressions added through addCondition.
 * makeExpressionFromConditions merges both into one ON expression for createStatementJoin and
 * updateStatementJoin. Both of those store the Join as the association's user data. toMap reads
 * that user data back to report the join type, and builds the Join first if none is stored.
 */
package com.renritor.model.sql.vqb.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.erd.ERDAssociation;
import org.jkiss.dbeaver.model.erd.ERDContext;
import org.jkiss.dbeaver.model.erd.ERDEntity;
import org.jkiss.dbeaver.model.erd.ERDEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSObject;

public class ERDJoin extends ERDAssociation {

    private static final Log log = Log.getLog(ERDAssociation.class);

    ////conditions
    private final List<Expression> expressions = new ArrayList<>();

    public ERDJoin(ERDEntity sourceEntity, ERDEntity targetEntity, boolean reflect) {
        super(sourceEntity, targetEntity, reflect);
    }

    /**
     * Pairs source.get(i) with target.get(i), so the target list must be at least as long as the
     * source list. The result is empty when there are no pairs and no extra conditions; otherwise
     * it is a one-element list holding what VQBUtils.makeAndExpression builds from all terms. For
     * example, two attribute pairs plus one added expression give three terms.
     */
    public List<Expression> makeExpressionFromConditions(){
        List<Expression> result = new ArrayList<>();
        List<ERDEntityAttribute> source = getSourceAttributes();
        List<ERDEntityAttribute> target = getTargetAttributes();
        for(int i =0;i<source.size();i++){
            result.add(makeEquals(source.get(i),target.get(i)));
        }

        result.addAll(expressions);
        if(result.isEmpty()) return List.of();
        else {
            return  List.of(VQBUtils.makeAndExpression(result));
        }
    }

    @Override
    public ERDEntity getSourceEntity() {
        return (ERDEntity) super.getSourceEntity();
    }

    @Override
    public ERDEntity getTargetEntity() {
        return (ERDEntity) super.getTargetEntity();
    }

    public void addCondition(Expression expression){
        expressions.add(expression);
    }

    /**
     * Looks in the free-form list first, where List.remove matches by equals. Only when nothing is
     * found there does it fall back to the attribute pairs.
     */
    public void removeCondition(Expression expression){
        if(!expressions.remove(expression)){
            resetConnections(expression);
        }
    }


    /**
     * Matches the current expression by reference (==), not equals. A null replacement, or a
     * current expression that is not in the list, leaves everything unchanged.
     */
    public void updateCondition(Expression curExpression, Expression newExpression){
        if(newExpression == null){
            return;
        }
        for(int i=0;i<expressions.size();i++){
            if(expressions.get(i) == curExpression){
                expressions.set(i,newExpression);
                return;
            }
        }
    }

    /**
     * Drops the attribute pair whose equality is the given condition.
     */
    private void resetConnections(Expression expression){
        List<ERDEntityAttribute> source = getSourceAttributes();
        List<ERDEntityAttribute> target = getTargetAttributes();
        for(int i =0;i<source.size();i++){
            // Compares the rendered text because makeEquals builds a new object on each call, so a
            // reference match is impossible. The same index is removed from both lists to keep the
            // pairs aligned, and only the first match is dropped.
            if(makeEquals(source.get(i),target.get(i)).toString().equals(expression.toString())){
                source.remove(i);
                target.remove(i);
                return;
            }
        }
    }

    private Expression makeEquals(ERDEntityAttribute src, ERDEntityAttribute target){
        EqualsTo equalsTo = new EqualsTo();
        equalsTo.setLeftExpression(makeColumn(getSourceEntity(), src));
        equalsTo.setRightExpression(makeColumn(getTargetEntity(), target));
        return equalsTo;
    }

    private Expression makeColumn(ERDEntity srcEntity, ERDEntityAttribute src){
        // The attribute's object must be a DBSObject, or the cast throws. Its identifier is quoted
        // by DBUtils.getQuotedIdentifier.
        return new Column(VQBUtils.getTableFromEntity(srcEntity), DBUtils.getQuotedIdentifier((DBSObject) src.getObject()));
    }


    /**
     * The target entity's user data must be a FromItem, or the cast throws. A new join always
     * starts as INNER.
     */
    public Join createStatementJoin(){
        Join join = new Join();
        join.setInner(true);
        join.setRightItem((FromItem) getTargetEntity().getUserData());
        join.setOnExpressions(makeExpressionFromConditions());
        // Storing the join lets toMap and later updates reuse it instead of building another.
        setUserData(join);
        return join;
    }

    /**
     * Keeps the passed join's type flags and rebuilds only its ON list from the current
     * conditions.
     */
    public void updateStatementJoin(Join join){
        join.setOnExpressions(makeExpressionFromConditions());
        setUserData(join);
    }

    public void setJoin(Join join){
        setUserData(join);
    }

    @Override
    public Map<String, Object> toMap(ERDContext context, boolean fullInfo) {
        Map<String, Object> map = super.toMap(context, fullInfo);

        Join join = (Join) getUserData();
        // A side effect: when no join is stored yet, serializing creates one and stores it.
        if(join == null){
            join = createStatementJoin();
        }
        map.put("joinType", VQBJoinType.getByJoin(join));
        return map;
    }
}
