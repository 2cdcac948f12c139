/*
 * Wraps one Class and returns it unchanged from getType; it holds nothing else.
 */
package app.bridge.factory;

public class ClassAdapter implements AdapterHandle {

    private final Class type;

    public ClassAdapter(Class type) {
        this.type = type;
    }

    @Override
    public Class getType() {
        return type;
    }

}
