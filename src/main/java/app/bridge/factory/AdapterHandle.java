/*
 * Joins Adapter and Handle into one type and adds no methods.
 */
package app.bridge.factory;

import model.Adapter;
import model.Handle;

public interface AdapterHandle extends Adapter, Handle {
}
