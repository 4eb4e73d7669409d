package io.nekohasekai.sagernet.fmt.internal;

import io.nekohasekai.sagernet.fmt.AbstractBean;

/**
 * A profile the app makes itself: it has a name but no server to reach.
 */
public abstract class InternalBean extends AbstractBean {

    @Override
    public String displayAddress() {
        return "";
    }

    @Override
    public boolean canICMPing() {
        return false;
    }

    @Override
    public boolean canTCPing() {
        return false;
    }

    @Override
    public boolean canMapping() {
        return false;
    }
}
