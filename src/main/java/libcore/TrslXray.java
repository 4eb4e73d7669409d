/*
 * Java handle for a native object that exposes a config string and a stop call;
 * Libcore.prepareTrslXray also returns this type.
 */
package libcore;

import go.Seq;

public final class TrslXray implements Seq.Proxy {
    static {
        // Forces Libcore's static initializer, including its native _init, to run before this
        // class's natives are used.
        Libcore.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    private static native int __New();
    public TrslXray() {
        // __New allocates on the native side, and trackGoRef binds that refnum to this wrapper.
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    public TrslXray(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public native String config();

    public native void stop();

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof TrslXray)) {
            return false;
        }
        TrslXray that = (TrslXray) o;

        // Any two instances compare equal, since no state is checked.
        boolean eq = true;
        return eq;
    }

    @Override
    public int hashCode() {
        // Returns the constant 1, which keeps hashing consistent with equals.
        return java.util.Arrays.hashCode(new Object[]{});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("TrslXray").append("{");
        return b.append("}").toString();
    }
}
