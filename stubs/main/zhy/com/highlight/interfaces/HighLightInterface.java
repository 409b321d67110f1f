/*
 * Small stand-in for the outside highlight library (zhy.com.highlight), written for this app:
 * only the listener that Tools/ShowView uses.
 */
package zhy.com.highlight.interfaces;

public interface HighLightInterface {

    /** Called when the user taps the overlay. */
    interface OnClickCallback {
        void onClick();
    }
}
