/*
 * Base for tabs nested inside a parent that is both a Tab and an ISubTabbedTab.
 */
package org.dravevo.zms.ui.tab;

import org.dravevo.zms.DravevoZMS;

public abstract class SubTab<T extends Tab & ISubTabbedTab> extends Tab {

    /**
     * Set once by the constructor so subclasses can reach their owning tab.
     */
    protected final T parent;

    public SubTab(DravevoZMS zms, T parent) {
        super(zms);
        this.parent = parent;
    }

}
