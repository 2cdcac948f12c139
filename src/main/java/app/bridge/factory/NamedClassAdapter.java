/*
 * A ClassAdapter that also carries a name, which is set at construction and returned unchanged by
 * getName.
 */
package app.bridge.factory;

import model.NamedAdapter;

public class NamedClassAdapter extends ClassAdapter implements NamedAdapter {

    private final String name;

    public NamedClassAdapter(Class type, String name) {
        super(type);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

}
