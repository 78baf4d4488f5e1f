/*
 * Mutable data holder whose only state is a public integer duration.
 */
package lib.utils.SmoothProgress;

public class SmoothProgressStartEvent {
    public int duration;
}
