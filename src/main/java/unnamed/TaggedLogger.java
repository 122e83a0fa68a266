/*
 * Accepts log calls at five levels under a fixed tag; every method body is empty, so no call
 * writes anything.
 */
package unnamed;

public class TaggedLogger {

    private String tag;

    public TaggedLogger(String tag) {
        this.tag = tag;
    }

    public void verbose(Object... message) {
    }

    public void debug(Object... message) {
    }

    public void info(Object... message) {
    }

    public void warn(Object... message) {
    }

    public void error(Object... message) {
    }
}
