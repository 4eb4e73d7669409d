package libcore;

import go.Seq;

/**
 * Java proxy for the Go result of a STUN test, identified by refnum.
 */
@SuppressWarnings("all")
public final class StunResult implements Seq.Proxy {
    static {
        Libcore.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public StunResult(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /** The test's report: the address and port the server saw, or what went wrong. */
    public final native String getText();

    public final native void setText(String v);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof StunResult)) {
            return false;
        }
        StunResult that = (StunResult) o;

        // The report text is compared, and it also determines the hash.
        String thisText = getText();
        String thatText = that.getText();
        boolean eq = thisText == null ? thatText == null : thisText.equals(thatText);
        return eq;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{getText()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("StunResult").append("{");
        return b.append("}").toString();
    }
}
