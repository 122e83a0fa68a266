package unnamed;

/**
 * Makes a controller; the service's own (isRoot) is the one getRoot() hands out.
 */
public class ControllerFactory {
    private final String name;
    private final MessageListener listener;
    private final boolean isRoot;

    public ControllerFactory(String name, MessageListener listener, boolean isRoot) {
        this.name = name;
        this.listener = listener;
        this.isRoot = isRoot;
    }

    public Logger create() {
        return new Logger(name, listener, isRoot);
    }
}
