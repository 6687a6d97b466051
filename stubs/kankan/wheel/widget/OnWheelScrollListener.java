/*
 * Stand-in for android-wheel's OnWheelScrollListener (no registry serves android-wheel):
 * told when a drag of the wheel starts and ends.
 */
package kankan.wheel.widget;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
