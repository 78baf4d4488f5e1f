package lib.utils.SmoothProgress;

/**
 * Event asking the smooth progress bars to stop.
 */
public class SmoothProgressStopEvent {
}
