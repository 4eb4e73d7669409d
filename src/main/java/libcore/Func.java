package libcore;

/**
 * Has one abstract method, so a lambda can implement it.
 */
public interface Func {
    void invoke();
}
