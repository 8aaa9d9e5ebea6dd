/*
 * Holds per-feature importance scores deserialized by Gson and picks the three highest for
 * display. getTopFactors reads every declared field by reflection into a name-to-score map,
 * sortByValueDesc orders that map by descending score, and getFactorResources turns each of the
 * first three Java field names into a string and drawable resource pair. The @SerializedName keys
 * only govern JSON mapping; the display lookup switches on Java field names, so renaming a field
 * needs a matching case in the switch.
 */
package eu.soltavia.entities;

import android.util.Pair;

import com.google.gson.annotations.SerializedName;

import eu.soltavia.R;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Package-private; AsthmaAiResponse reaches it only through getTopFactors.
 */
class RiskFactors {
    private float weekDay;
    private float hour;
    private float temp;
    private float humidity;
    private float pressure;
    private float windSpeed;
    private float airQuality;
    private float pm10;
    private float pm25;
    private float o3;
    private float so2;
    private float no2;

    private float latitude;
    private float longitude;

    @SerializedName("usages_total")
    private float usagesTotal;
    @SerializedName("week_mean_usages")
    private float weekMeanUsages;
    @SerializedName("since_last_usage")
    private float sinceLastUsage;
    @SerializedName("attacks_last_day")
    private float attacksLastDay;
    @SerializedName("day_or_night")
    private float dayOrNight;
    @SerializedName("attacks_current_day_growing")
    private float attacksCurrentDayGrowing;

    @SerializedName("location_since_last_usage")
    private float locationSinceLastUsage;
    @SerializedName("since_last_solid_usage")
    private float sinceLastSolidUsage;
    @SerializedName("worst_hour")
    private float worstHour;

    /**
     * Returns a (string resource id, drawable resource id) pair for a Java field name; names
     * outside the switch fall through to (0, 0).
     */
    private Pair<Integer, Integer> getFactorResources(String name) {
        switch (name) {
            case "weekDay":
                return new Pair<>(R.string.current_weekday, R.drawable.ic_calendar);

            case "hour":
                return new Pair<>(R.string.most_attacks_time, R.drawable.ic_time);

            case "temp":
                return new Pair<>(R.string.air_temperature, R.drawable.ic_temperature);

            case "humidity":
                return new Pair<>(R.string.air_humidity, R.drawable.ic_dampness);

            case "pressure":
                return new Pair<>(R.string.air_pressure, R.drawable.ic_pressure);

            case "windSpeed":
                return new Pair<>(R.string.wind_speed, R.drawable.ic_wind);

            case "airQuality":
                return new Pair<>(R.string.air_quality_aqi, R.drawable.ic_air);

            case "pm10":
                return new Pair<>(R.string.pm10_concentration, R.drawable.ic_pm10);

            case "pm25":
                return new Pair<>(R.string.pm25_concentration, R.drawable.ic_pm25);

            case "o3":
                return new Pair<>(R.string.o3_concentration, R.drawable.ic_o3);

            case "so2":
                return new Pair<>(R.string.so2_concentration, R.drawable.ic_so2);

            case "no2":
                return new Pair<>(R.string.no2_concentration, R.drawable.ic_no2);

            case "latitude":
                return new Pair<>(R.string.latitude, R.drawable.ic_globe);

            case "longitude":
                return new Pair<>(R.string.longitude, R.drawable.ic_globe);

            case "usagesTotal":
                return new Pair<>(R.string.total_number_of_uses, R.drawable.ic_statistics);

            case "weekMeanUsages":
                return new Pair<>(R.string.average_usage_per_week, R.drawable.ic_statistics);

            case "sinceLastUsage":
                return new Pair<>(R.string.time_since_last_rescue, R.drawable.ic_time2);

            case "attacksLastDay":
                return new Pair<>(R.string.number_of_rescue, R.drawable.ic_usage);

            case "dayOrNight":
                return new Pair<>(R.string.night_or_day_use, R.drawable.ic_usage);

            case "attacksCurrentDayGrowing":
                return new Pair<>(R.string.number_of_rescue_per_day, R.drawable.ic_usage);

            case "locationSinceLastUsage":
                return new Pair<>(R.string.location_change_since_use, R.drawable.ic_location);

            case "sinceLastSolidUsage":
                return new Pair<>(R.string.time_since_last_regular, R.drawable.ic_time2);

            case "worstHour":
                return new Pair<>(R.string.most_often_attack_hour, R.drawable.ic_time);
            // A field added without a case here maps to key 0, and two such fields in the top
            // three collapse into one entry.
            default:
                return new Pair<>(0, 0);
        }
    }

    /**
     * Negates compareTo to put larger scores first; e.g. o1 = 0.2 and o2 = 0.5 gives -1, negated
     * to 1, so 0.5 sorts ahead. Float.compareTo yields only -1, 0 or 1 here, so negation cannot
     * overflow.
     */
    private static int compareByValueDesc(Map.Entry<String, Float> o1, Map.Entry<String, Float> o2) {
        return -o1.getValue().compareTo(o2.getValue());
    }

    /**
     * Sorts a list copy of the entries, then refills a LinkedHashMap so iteration follows the
     * sorted order; the HashMap return type hides this, but callers iterating the result rely on
     * it. Collections.sort is stable, so equal scores keep their input order.
     */
    public static HashMap<String, Float> sortByValueDesc(HashMap<String, Float> stringFloatHashMap) {
        List<Map.Entry<String, Float>> list = new LinkedList<>(stringFloatHashMap.entrySet());
        Collections.sort(list, RiskFactors::compareByValueDesc);

        HashMap<String, Float> result = new LinkedHashMap<>();
        for (Map.Entry<String, Float> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    public Map<Integer, Integer> getTopFactors() {
        // Insertion order follows getDeclaredFields, whose order the JVM does not guarantee; with
        // the stable sort, that order decides ties.
        HashMap<String, Float> factorValues = new LinkedHashMap<>();
        Field[] fields = this.getClass().getDeclaredFields();

        for (Field f : fields) {
            try {
                // Private fields are readable without setAccessible because the caller is the
                // declaring class; the cast unboxes through Float, so a field of any other type
                // would throw ClassCastException.
                Object obj = f.get(this);
                factorValues.put(f.getName(), (float) obj);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        HashMap<String, Float> sortedFactors = sortByValueDesc(factorValues);
        Map<Integer, Integer> result = new LinkedHashMap<>();
        int counter = 0;
        for (Map.Entry<String, Float> entry: sortedFactors.entrySet()) {
            // Stops after three entries; with fewer scores the loop simply ends early.
            if (counter == 3) {
                break;
            }
            Pair<Integer, Integer> factorResourceIds = getFactorResources(entry.getKey());
            // The string resource id is the key, so two factors resolving to the same id keep only
            // the later drawable and leave fewer than three entries.
            result.put(factorResourceIds.first, factorResourceIds.second);
            counter++;
        }
        return result;
    }
}
