// Stand-in for MPAndroidChart's Description: the chart's description text, which the app only switches off.
package com.github.mikephil.charting.components;

/**
 * No text is ever set, so the chart has nothing to draw for it.
 */
public class Description extends ComponentBase {
}
