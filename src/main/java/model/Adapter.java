/*
 * Exposes one Class through getType; ClassAdapter is the implementation shown here.
 */
package model;

public interface Adapter {
    Class getType();
}
