/*
 * Java handle for a native object made from a config string and ended with close(); it carries no
 * readable state.
 */
package libcore;

import go.Seq;

@SuppressWarnings("all")
public final class IsolatedXray implements Seq.Proxy {
    static {
        // The static block forces Libcore to initialise before the natives below are bound.
        Libcore.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public IsolatedXray(String config) {
        // The config is passed to __NewIsolatedXray, and the refnum it returns is registered with
        // Seq.trackGoRef.
        this.refnum = __NewIsolatedXray(config);
        Seq.trackGoRef(refnum, this);
    }

    private static native int __NewIsolatedXray(String config);

    public IsolatedXray(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public native void close();

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof IsolatedXray)) {
            return false;
        }
        IsolatedXray that = (IsolatedXray) o;

        // No fields are compared, so any two IsolatedXray instances are equal.
        boolean eq = true;
        return eq;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode of an empty array is always 1, consistent with the always-true equals.
        return java.util.Arrays.hashCode(new Object[]{});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("IsolatedXray").append("{");
        return b.append("}").toString();
    }
}
