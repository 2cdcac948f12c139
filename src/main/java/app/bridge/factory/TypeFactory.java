/*
 * Wraps Class objects in ClassAdapter or NamedClassAdapter instances and derives a type name from
 * the first generic interface that an object's class implements. describeType gives the same
 * result as getInterfaceName.
 */
package app.bridge.factory;

import com.android.support.Main;

import model.Adapter;
import model.Handle;
import model.NamedAdapter;

public class TypeFactory {

    public Adapter newAdapter(Class type) {
        return new ClassAdapter(type);
    }

    public NamedAdapter newNamedAdapter(Class type, String name) {
        return new NamedClassAdapter(type, name);
    }

    /**
     * The argument is returned unchanged, typed as a Handle.
     */
    public Handle asHandle(AdapterHandle adapter){
        return adapter;
    }

    // Name of the first generic interface, with a fixed prefix of 21 characters dropped when present
    public String getInterfaceName(TypedObject object) {
        // Only the first generic interface counts, and a class with no interfaces makes this index
        // throw ArrayIndexOutOfBoundsException.
        String type = object.getClass().getGenericInterfaces()[0].toString();
        return type.startsWith(Main.getConfig("2A3F3F3A203D672538436134322F333F3F263D3A61")) ? type.substring(21) : type;
    }

    public String describeType(DescribedObject object) {
        return getInterfaceName(object);
    }

}
