package styles;

import eu.soltavia.R;

/**
 * The attribute arrays of the design library's views, in the order their indices are read.
 */
public class FindAirStyleables {
    public static final int[] FindAirButton = R.styleable.FindAirButton;
    public static final int[] FindAirEditText = R.styleable.FindAirEditText;
    public static final int[] FindAirNavigationBar = R.styleable.FindAirNavigationBar;
    public static final int[] FindAirSquircleImageView = R.styleable.FindAirSquircleImageView;
    public static final int[] FindAirOneDeviceCard = R.styleable.FindAirOneDeviceCard;
}
