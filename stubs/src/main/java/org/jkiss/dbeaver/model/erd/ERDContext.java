// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.erd;

/** What a diagram is saved or loaded within. */
public class ERDContext {
}
