/*
 * Carries the reference number of a Go DNS exchange and has no native methods of its own;
 * LocalDNSTransport's exchange and lookup receive it as their first argument. The constructor
 * registers it with Seq, and incRefnum adds a Go reference before returning the number.
 */
package libcore;

import go.Seq;

/**
 * Java proxy for one Go DNS exchange identified by refnum; LocalDNSTransport answers through it.
 */
@SuppressWarnings("all")
public final class ExchangeContext implements Seq.Proxy {
    static {
        Libcore.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public ExchangeContext(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ExchangeContext)) {
            return false;
        }
        ExchangeContext that = (ExchangeContext) o;

        // refnum is not compared, so any two contexts are equal.
        boolean eq = true;
        return eq;
    }

    @Override
    public int hashCode() {
        // Always 1, the hash of an empty array.
        return java.util.Arrays.hashCode(new Object[]{});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ExchangeContext").append("{");
        return b.append("}").toString();
    }
}
