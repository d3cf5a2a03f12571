/*
 * Maps axis labels from the settings to a sensor axis and its sign, and prints each value back as
 * the label form that parse accepts.
 */
package at.solmelin.mft.libCoordiANE;

import java.util.Locale;

/**
 * <b>Enum to read sensor axis</b><br>
 *
 *
 */
enum Axis {
    NONE,
    X,
    Y,
    Z,
    MINUS_X,
    MINUS_Y,
    MINUS_Z;

    /**
     * Define axis from Label
     * @param value value to parse
     * @param def fallback value
     * @return parsed or fallback
     */
    public static Axis parse(String value, Axis def) {
        if (value == null) return def;
        // A minus sign anywhere in the label makes the axis negative; letters are tested as x,
        // then y, then z, so "-y" gives MINUS_Y but "xy" gives X.
        boolean minus = value.contains("-");
        if (value.contains("x") || value.contains("X"))
            return minus ? MINUS_X : X;
        if (value.contains("y") || value.contains("Y"))
            return minus ? MINUS_Y : Y;
        if (value.contains("z") || value.contains("Z"))
            return minus ? MINUS_Z : Z;
        return def;
    }

    @Override
    public String toString() {
        String s = super.toString();
        // MINUS_X prints as "-x" and X as "x", so parse(toString()) returns the same axis; NONE
        // prints as "none", which has no axis letter and falls back to def.
        return s.toLowerCase(Locale.US).replace("minus_", "-");
    }
}
