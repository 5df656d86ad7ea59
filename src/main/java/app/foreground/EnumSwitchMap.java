/*
 * Holds an ordinal-to-case table, built once in the static initializer, for switch statements over
 * DualState.
 */
package app.foreground;

public abstract class EnumSwitchMap {
    public static final int[] $SwitchMap$G1$x1_2;

    // Ordinal lookup tables for enum switches; only the second table is kept.
    static {
        // Each table is sized from its enum's values(), and any slot that is not assigned stays 0.
        int[] triStateMap = new int[TriState.values().length];
        try {
            triStateMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            triStateMap[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            triStateMap[1] = 3;
        } catch (NoSuchFieldError e) {}
        // Ordinal 0 maps to case 1 and ordinal 1 to case 2. This is the table published in the
        // field.
        int[] dualStateMap = new int[DualState.values().length];
        try {
            dualStateMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            dualStateMap[1] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$G1$x1_2 = dualStateMap;
    }
}
