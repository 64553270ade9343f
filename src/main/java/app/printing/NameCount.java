/*
 * Mutable holder pairing a name with an integer count.
 */
package app.printing;

public final class NameCount {
    public String name;
    public int count;
}
