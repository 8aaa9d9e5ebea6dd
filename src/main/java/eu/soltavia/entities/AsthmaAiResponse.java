/*
 * Holds a prediction response deserialized by Gson through its @SerializedName keys. Getters
 * expose the generation time and location string, turn the predicted probability list into a whole
 * percentage, and pass the permutation importances to RiskFactors to pick the top three factors.
 */
package eu.soltavia.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Map;

public class AsthmaAiResponse {
    @SerializedName("generation_date")
    private final Long generationDate = null;
    @SerializedName("location_string")
    private final String locationString = null;
    @SerializedName("predicted_probability")
    private final ArrayList<Float> predictedProbability = new ArrayList<>();
    @SerializedName("permutation_importances")
    private RiskFactors riskFactors;

    public Long getGenerationDate() {
        return generationDate;
    }

    public String getLocationString() {
        return locationString;
    }

    /**
     * Reads index 1, so the list must hold at least two values; e.g. 0.876 times 100 is 87.6,
     * floored to 87.
     */
    public Integer getPredictedPercentage() {
        return Math.round((float) Math.floor(predictedProbability.get(1) * 100));
    }

    /**
     * Needs the permutation_importances object in the JSON, as riskFactors stays null without it.
     */
    public Map<Integer, Integer> getTopRiskFactors() {
        return riskFactors.getTopFactors();
    }
}
