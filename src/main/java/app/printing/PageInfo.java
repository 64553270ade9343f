/*
 * Mutable holder that pairs a page's name and path with a float scale.
 */
package app.printing;

public final class PageInfo {
    public String name;
    public String path;
    public float scale;
}
