/*
 * Maps a reading onto one pollutant's breakpoint scale by piecewise linear interpolation.
 * calculateAqi finds the input's segment in the shared aqiBreakpoints array, takes the same
 * segment index in the pollutant's own array through lowerBound and upperBound, and maps the input
 * proportionally into that segment. O3, NO2 and SO2 results are then scaled by their factor
 * fields. All tables and factors are public mutable fields, and every pollutant array must stay as
 * long as aqiBreakpoints, because one index is used in both.
 */
package eu.soltavia.utils;

public class AqiCalculator {

    public enum Pollutant {
        PM25,
        PM10,
        O3,
        NO2,
        SO2,
        CO
    }

    /**
     * Multipliers applied to the interpolated O3, NO2 and SO2 results; the other pollutants are
     * returned unscaled.
     */
    public double no2Factor = 1.88;
    public double so2Factor = 2.62;
    public double o3Factor = 2.;

    public double[] pm25Breakpoints = {0, 12, 35.4, 55.4, 150.4, 250.4, 350.4, 500.4};
    public double[] pm10Breakpoints = {0, 54, 154, 254, 354, 424, 504, 604};
    public double[] no2Breakpoints = {0, 53, 100, 360, 649, 1249, 1649, 2049};
    public double[] so2Breakpoints = {0, 35, 75, 185, 304, 604, 804, 1004};
    public double[] o3Breakpoints = {0, 64, 85, 105, 125, 375, 504, 1004};

    public double[] aqiBreakpoints = {0, 50, 100, 150, 200, 300, 400, 500};

    /**
     * For any index but the last, the segment starts at that index; the last index reuses the
     * final segment, so inputs beyond the top breakpoint extrapolate along it.
     */
    private double lowerBound(int index, double[] breakpoints) {
        if (index + 1 < breakpoints.length) {
            return breakpoints[index];
        } else {
            return breakpoints[index - 1];
        }
    }

    /**
     * Pairs with lowerBound: the next breakpoint, or for the last index the final breakpoint
     * itself, so both bounds name the final segment there.
     */
    private double upperBound(int index, double[] breakpoints) {
        if (index + 1 < breakpoints.length) {
            return breakpoints[index + 1];
        } else {
            return breakpoints[index];
        }
    }

    public double calculateAqi(double concentration, Pollutant pollutant) {

        // Ends as the highest index whose breakpoint is strictly below the input, or 0 when there
        // is none; e.g. 75 gives 1 (75 > 50 but not > 100), and any input above 500 gives 7.
        int breakpointIndex = 0;
        for (int i = 0; i < aqiBreakpoints.length; i++) {
            if (concentration > aqiBreakpoints[i])
                breakpointIndex = i;
        }

        double lowerConcentration = lowerBound(breakpointIndex, aqiBreakpoints);
        double upperConcentration = upperBound(breakpointIndex, aqiBreakpoints);

        // Example for PM25 at 75: index 1, segment 50..100 mapped onto 12..35.4, so 12 + 25 * 23.4
        // / 50 = 23.7.
        switch (pollutant) {
            case PM25:
                return lowerBound(breakpointIndex, pm25Breakpoints)
                        + (concentration - lowerConcentration)
                        * (upperBound(breakpointIndex, pm25Breakpoints) - lowerBound(breakpointIndex, pm25Breakpoints))
                        / (upperConcentration - lowerConcentration);
            case PM10:
                return lowerBound(breakpointIndex, pm10Breakpoints)
                        + (concentration - lowerConcentration)
                        * (upperBound(breakpointIndex, pm10Breakpoints) - lowerBound(breakpointIndex, pm10Breakpoints))
                        / (upperConcentration - lowerConcentration);
            case O3:
                return (lowerBound(breakpointIndex, o3Breakpoints)
                        + (concentration - lowerConcentration)
                        * (upperBound(breakpointIndex, o3Breakpoints) - lowerBound(breakpointIndex, o3Breakpoints))
                        / (upperConcentration - lowerConcentration)) * o3Factor;
            case NO2:
                return (lowerBound(breakpointIndex, no2Breakpoints)
                        + (concentration - lowerConcentration)
                        * (upperBound(breakpointIndex, no2Breakpoints) - lowerBound(breakpointIndex, no2Breakpoints))
                        / (upperConcentration - lowerConcentration)) * no2Factor;
            case SO2:
                return (lowerBound(breakpointIndex, so2Breakpoints)
                        + (concentration - lowerConcentration)
                        * (upperBound(breakpointIndex, so2Breakpoints) - lowerBound(breakpointIndex, so2Breakpoints))
                        / (upperConcentration - lowerConcentration)) * so2Factor;
            case CO:
            default:
                // CO falls back to the PM10 breakpoints
                return lowerBound(breakpointIndex, pm10Breakpoints)
                        + (concentration - lowerConcentration)
                        * (upperBound(breakpointIndex, pm10Breakpoints) - lowerBound(breakpointIndex, pm10Breakpoints))
                        / (upperConcentration - lowerConcentration);
        }

    }
}
