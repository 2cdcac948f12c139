/*
 * An Adapter that also reports a name through getName.
 */
package model;

public interface NamedAdapter extends Adapter {
    String getName();
}
