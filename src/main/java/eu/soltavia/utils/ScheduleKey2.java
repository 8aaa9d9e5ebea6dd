package eu.soltavia.utils;

import java.util.Arrays;

/**
 * Immutable value key. Equality and hash cover all six fields, so two keys that differ only in
 * drugImage are distinct.
 */
public final class ScheduleKey2
{
    private final DeviceCardKey deviceCard;
    private final String drugName;
    private final String drugType;
    private final int remainingDoses;
    private final int totalDoses;
    private final int drugImage;

    public ScheduleKey2(DeviceCardKey deviceCard, String drugName, String drugType, int remainingDoses, int totalDoses, int drugImage) {
        this.deviceCard = deviceCard;
        this.drugName = drugName;
        this.drugType = drugType;
        this.remainingDoses = remainingDoses;
        this.totalDoses = totalDoses;
        this.drugImage = drugImage;
    }

    /**
     * Single source for equals and hashCode, so the two always agree; a new field must be added
     * here. Int fields are boxed, and null deviceCard, drugName or drugType values compare equal to
     * each other.
     */
    private Object[] components() {
        return new Object[]{deviceCard, drugName, drugType, remainingDoses, totalDoses, drugImage};
    }

    public DeviceCardKey getDeviceCard() {
        return deviceCard;
    }

    public int getDrugImage() {
        return drugImage;
    }

    public String getDrugName() {
        return drugName;
    }

    public String getDrugType() {
        return drugType;
    }

    public int getRemainingDoses() {
        return remainingDoses;
    }

    public int getTotalDoses() {
        return totalDoses;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == null || ScheduleKey2.class != o.getClass()) {
            return false;
        }
        return Arrays.equals(components(), ((ScheduleKey2) o).components());
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(components());
    }

    @Override
    public final String toString() {
        return "ScheduleKey2[schedule=" + deviceCard + ", name=" + drugName + ", tag=" + drugType
                + ", hour=" + remainingDoses + ", minute=" + totalDoses + ", interval=" + drugImage + "]";
    }
}
