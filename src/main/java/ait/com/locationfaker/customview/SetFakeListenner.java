/*
 * Callback pair: onSet hands over a chosen int time value, and onClose reports that the view was
 * closed.
 */
package ait.com.locationfaker.customview;

public interface SetFakeListenner {
    void onSet(int time);
    void onClose();
}
