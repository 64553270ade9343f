/*
 * Attribute subtype holding one int value, built with super argument 0.
 */
package app.printing;

public final class IndexedItem extends IppAttributes {
    public final int value;
    public IndexedItem(int value) { super(0); this.value = value; }
}
