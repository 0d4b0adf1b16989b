// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.app;

public class DBPApplication {
    private boolean multiuser;
    private boolean distributed;

    public boolean isMultiuser() {
        return multiuser;
    }

    public void setMultiuser(boolean multiuser) {
        this.multiuser = multiuser;
    }

    public boolean isDistributed() {
        return distributed;
    }

    public void setDistributed(boolean distributed) {
        this.distributed = distributed;
    }
}
