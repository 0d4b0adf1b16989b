// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.erd;

import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;

public class ERDEntityAttribute extends ERDObject<DBSEntityAttribute> {
    private boolean checked;
    private boolean hidden;
    private String alias;

    public ERDEntityAttribute(DBSEntityAttribute attribute) {
        super(attribute);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** The column's position in its table. */
    public int getOrder() {
        return object.getOrdinalPosition();
    }
}
