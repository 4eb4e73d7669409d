package libcore;

import go.Seq;

/**
 * Java proxy for a Go string holder identified by refnum; Value is read through a native call.
 */
@SuppressWarnings("all")
public final class StringBox implements Seq.Proxy {
    static {
        Libcore.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public StringBox(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public final native String getValue();

    public final native void setValue(String v);

    /**
     * Equality and hash depend only on Value, read through a native call each time.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof StringBox)) {
            return false;
        }
        StringBox that = (StringBox) o;

        boolean eq = true;
        String thisValue = getValue();
        String thatValue = that.getValue();
        eq = thisValue == null ? thatValue == null : thisValue.equals(thatValue);
        return eq;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{getValue()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("StringBox").append("{");
        b.append("Value:").append(getValue()).append(",");
        return b.append("}").toString();
    }
}
