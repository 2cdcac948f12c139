/*
 * A TypedObject subtype that adds no methods of its own.
 */
package app.bridge.factory;

public interface DescribedObject extends TypedObject {
}
