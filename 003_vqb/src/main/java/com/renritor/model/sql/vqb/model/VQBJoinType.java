/*
 * Lists the join kinds with a display label, an icon and a supported flag, and converts between
 * them and JSqlParser Join flags. getByJoin reads the flags and setJoinType writes them. getByName
 * maps a display label back to a constant. Each _EX variant writes the same flags as its base
 * kind, so getByJoin never returns LEFT_EX, RIGHT_EX or FULL_OUTER_EX.
 */
package com.renritor.model.sql.vqb.model;

import net.sf.jsqlparser.statement.select.Join;

import org.jkiss.dbeaver.model.DBIcon;

public enum VQBJoinType {
    SIMPLE("Simple", VQBIcon.JOIN_FULL_OUTER, true),
    INNER("Inner", VQBIcon.JOIN_INNER, true),
    LEFT("Left", VQBIcon.JOIN_LEFT, true),
    RIGHT("Right", VQBIcon.JOIN_RIGHT, true),
    LEFT_EX("Left (if NULL)", VQBIcon.JOIN_LEFT_EX, false),
    RIGHT_EX("Right (if NULL)", VQBIcon.JOIN_RIGHT_EX, false),
    FULL_OUTER("Full", VQBIcon.JOIN_FULL_OUTER, true),
    FULL_OUTER_EX("Full (if NULL)", VQBIcon.JOIN_FULL_OUTER_EX, false),
    CROSS("Cross", VQBIcon.JOIN_CROSS, true),
    NATURAL("Natural", VQBIcon.JOIN_INNER, true);

    /**
     * The display label, separate from the enum's own name(); getByName matches on this field.
     */
    private final String name;
    private final DBIcon icon;
    /**
     * False for the three _EX variants only.
     */
    private final boolean supported;

    VQBJoinType(String name, DBIcon icon, boolean supported) {
        this.name = name;
        this.icon = icon;
        this.supported = supported;
    }

    public String getName() {
        return name;
    }

    public DBIcon getIcon() {
        return icon;
    }

    public boolean isSupported() {
        return supported;
    }

    /**
     * Check order decides ties: full is tested before inner, and right before left. A join with no
     * flags set falls through to SIMPLE. For example, FULL_OUTER_EX.setJoinType sets full and
     * outer, so this returns FULL_OUTER.
     */
    public static VQBJoinType getByJoin(Join join){
        if(join.isSimple()){
            return SIMPLE;
        }
        else if(join.isFull()){
            return FULL_OUTER;
        }
        else if(join.isInner()){
            return INNER;
        }
        else if(join.isRight()){
            return RIGHT;
        }
        else if(join.isLeft()){
            return LEFT;
        }
        else if(join.isCross()){
            return CROSS;
        }
        else if(join.isNatural()){
            return NATURAL;
        }
        else return SIMPLE;
    }

    /**
     * Matches the label, not the constant name: "Left (if NULL)" gives LEFT_EX, while "LEFT_EX"
     * throws IllegalArgumentException.
     */
    public static VQBJoinType getByName(String name) {
        for (VQBJoinType joinType : values()) {
            if (joinType.name.equals(name)) {
                return joinType;
            }
        }
        throw new IllegalArgumentException("Bad join type name: " + name);
    }

    /**
     * Clears every flag first so that only the chosen kind stays set on the join.
     */
    public void setJoinType(Join join){
        join.setSimple(false);
        join.setInner(false);
        join.setOuter(false);
        join.setLeft(false);
        join.setRight(false);
        join.setCross(false);
        join.setFull(false);
        join.setNatural(false);
        join.setCross(false);
        switch (this) {
            case SIMPLE:
                join.setSimple(true);
                // A simple join carries no ON clause. The join's ON list must be non-null and
                // mutable here.
                join.getOnExpressions().clear();
                break;
            case INNER:
                join.setInner(true);
                break;
            case LEFT:
            case LEFT_EX:
                join.setLeft(true);
                break;
            case RIGHT:
            case RIGHT_EX:
                join.setRight(true);
                break;
            case FULL_OUTER:
            case FULL_OUTER_EX:
                join.setFull(true);
                join.setOuter(true);
                break;
            case CROSS:
                join.setCross(true);
                break;
            case NATURAL:
                join.setNatural(true);
                break;
        }
    }
}
