/*
 * Maps LOW, MEDIUM and HIGH to the ints 0, 1 and 2, and turns an int back into a quality, falling
 * back to LOW.
 */
package id.co.cj.hr.util;

public enum ImageQuality {
    LOW(0),
    MEDIUM(1),
    HIGH(2);
    static final ImageQuality DEFAULT = ImageQuality.LOW;

    private int value;

    private ImageQuality(int value) {
        this.value = value;
    }

    int value() {
        return this.value;
    }

    /**
     * Scans every constant in order; an unmatched value such as 7 returns DEFAULT.
     */
    static ImageQuality fromValue(int value) {
        ImageQuality[] list = ImageQuality.values();
        for (ImageQuality quality : list) {
            if (quality.value() == value) {
                return quality;
            }
        }

        return DEFAULT;
    }
}
