/*
 * A marker interface with no methods, implemented here by Title and by TypeFactoryTest's Counter.
 */
package app.bridge.factory;

public interface TypedObject {
}
