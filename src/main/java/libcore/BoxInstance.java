/*
 * Wraps a Go box instance by its reference number: the constructor registers the proxy with Seq,
 * each native method acts on the Go object behind that number, and incRefnum adds a Go reference
 * each time the number is handed out.
 */
package libcore;

import go.Seq;

/**
 * Java proxy for a Go box instance identified by refnum; Libcore.newSingBoxInstance creates it.
 */
@SuppressWarnings("all")
public final class BoxInstance implements Seq.Proxy {
    static {
        // Java runs this once, when the class is initialized, so Libcore.touch has been called
        // before any native method here can run.
        Libcore.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public BoxInstance(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public native void start();

    public native void close();

    public native void sleep();

    public native void wake();

    public native void setAsMain();

    public native boolean selectOutbound(String v0);

    public native void setV2rayStats(String v0);

    public native long queryStats(String v0, String v1);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof BoxInstance)) {
            return false;
        }
        BoxInstance that = (BoxInstance) o;

        // No field is compared, so any two BoxInstance objects are equal, even with different
        // refnums.
        boolean eq = true;
        return eq;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode of an empty array gives 1, the same for every instance, matching equals.
        return java.util.Arrays.hashCode(new Object[]{});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("BoxInstance").append("{");
        return b.append("}").toString();
    }
}
