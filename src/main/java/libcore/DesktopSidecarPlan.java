/*
 * Java handle for a native-side object identified by refnum, with a Primary string read and
 * written through native accessors.
 */
package libcore;

import go.Seq;

@SuppressWarnings("all")
public final class DesktopSidecarPlan implements Seq.Proxy {
    static {
        // Calling Libcore.touch() forces Libcore's static initializer to run before any native
        // method here is used.
        Libcore.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public DesktopSidecarPlan() {
        // The native __New creates the object and returns its refnum, which trackGoRef then
        // registers for this Java wrapper.
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    /**
     * Wraps an existing refnum without creating a new native object.
     */
    public DesktopSidecarPlan(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public final native String getPrimary();

    public final native void setPrimary(String v);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof DesktopSidecarPlan)) {
            return false;
        }
        DesktopSidecarPlan that = (DesktopSidecarPlan) o;

        boolean eq = true;
        String thisPrimary = getPrimary();
        String thatPrimary = that.getPrimary();
        // Two plans are equal when their Primary values match, with null matching only null; each
        // side's value is fetched through a native call.
        eq = thisPrimary == null ? thatPrimary == null : thisPrimary.equals(thatPrimary);
        return eq;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{getPrimary()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DesktopSidecarPlan").append("{");
        // Output has a trailing comma, for example DesktopSidecarPlan{Primary:x,}.
        b.append("Primary:").append(getPrimary()).append(",");
        return b.append("}").toString();
    }
}
