/*
 * Declares DBIcon constants for each join kind, each pointing at an SVG under joins/, and loads
 * them all through DBIcon.loadIcons when the class initializes.
 */
package com.renritor.model.sql.vqb.model;

import org.jkiss.dbeaver.model.DBIcon;

public class VQBIcon{

    public static final DBIcon JOIN_INNER = new DBIcon("join_inner", "joins/join_inner.svg");
    public static final DBIcon JOIN_LEFT = new DBIcon("join_left", "joins/join_left.svg");
    public static final DBIcon JOIN_RIGHT = new DBIcon("join_right", "joins/join_right.svg");

    public static final DBIcon JOIN_LEFT_EX = new DBIcon("join_left_ex", "joins/join_left_ex.svg");
    public static final DBIcon JOIN_RIGHT_EX = new DBIcon("join_right_ex", "joins/join_right_ex.svg");
    public static final DBIcon JOIN_FULL_OUTER = new DBIcon("join_full_outer", "joins/join_full_outer.svg");
    public static final DBIcon JOIN_FULL_OUTER_EX = new DBIcon("join_full_outer_ex", "joins/join_full_outer_ex.svg");
    public static final DBIcon JOIN_CROSS = new DBIcon("join_cross", "joins/join_cross.svg");

    static {
        // Runs once at class initialization, so the icons are loaded before the constants are
        // first used.
        DBIcon.loadIcons(VQBIcon.class);
    }
}
