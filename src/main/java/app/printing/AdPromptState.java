/*
 * Holds two flags for the measurement consent prompt: whether it is still due and whether it has
 * been shown.
 */
package app.printing;

public final class AdPromptState {
    public boolean pending;
    public boolean shown;
}
