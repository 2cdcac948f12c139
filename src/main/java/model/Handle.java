/*
 * A marker interface without methods, which AdapterHandle combines with Adapter.
 */
package model;

public interface Handle {
}
