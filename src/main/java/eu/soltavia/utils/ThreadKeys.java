package eu.soltavia.utils;

import java.util.List;

/**
 * State of the package-size picker: the selected size, all sizes of the drug, the sizes already
 * in use, and the usages left in the package.
 */
public class ThreadKeys {
    private final long selectedSize;
    private final List<Long> sizes;
    private final List<Long> unavailableSizes;
    private final long remainingUsages;

    public ThreadKeys(long selectedSize, List<Long> sizes, List<Long> unavailableSizes, long remainingUsages) {
        this.selectedSize = selectedSize;
        this.sizes = sizes;
        this.unavailableSizes = unavailableSizes;
        this.remainingUsages = remainingUsages;
    }

    public long getSelectedSize() {
        return selectedSize;
    }

    public List<Long> getSizes() {
        return sizes;
    }

    public List<Long> getUnavailableSizes() {
        return unavailableSizes;
    }

    public int getRemainingUsages() {
        return (int) remainingUsages;
    }
}
