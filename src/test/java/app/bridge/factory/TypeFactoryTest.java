/*
 * Pins down how TypeFactory behaves. Every newAdapter or newNamedAdapter call returns a fresh
 * object, and asHandle returns an AdapterHandle unchanged. An object's interface name is the first
 * interface its own class declares, with the type arguments written out. A class that declares no
 * interface itself makes getInterfaceName throw, even when its superclass declares some.
 */
package app.bridge.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.function.Function;

import model.Adapter;
import model.NamedAdapter;

import org.junit.Test;

public class TypeFactoryTest {
    /**
     * Function<String, Integer> is declared first, so it names the type; DescribedObject comes
     * second and is not used for the name.
     */
    static class Counter implements Function<String, Integer>, DescribedObject {
        @Override
        public Integer apply(String text) {
            return text.length();
        }
    }

    // Declares no interface of its own
    static class LongCounter extends Counter {
    }

    private final TypeFactory factory = new TypeFactory();

    @Test
    public void eachCallWrapsTheClassInANewAdapter() {
        Adapter adapter = factory.newAdapter(String.class);
        assertEquals(String.class, adapter.getType());
        assertNotSame(adapter, factory.newAdapter(String.class));

        NamedAdapter named = factory.newNamedAdapter(Integer.class, "count");
        assertEquals(Integer.class, named.getType());
        assertEquals("count", named.getName());
        assertNotSame(named, factory.newNamedAdapter(Integer.class, "count"));

        ClassAdapter handle = new ClassAdapter(Counter.class);
        assertSame(handle, factory.asHandle(handle));
    }

    @Test
    public void theFirstDeclaredInterfaceNamesTheType() {
        String name = "java.util.function.Function<java.lang.String, java.lang.Integer>";
        assertEquals(name, factory.getInterfaceName(new Counter()));
        // describeType gives the same text as getInterfaceName for this object.
        assertEquals(name, factory.describeType(new Counter()));
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void aClassDeclaringNoInterfaceHasNoName() {
        factory.getInterfaceName(new LongCounter());
    }
}
