/*
 * Holds shared row and menu colours as mutable statics that start from the two constants, plus the
 * speed-step labels; names is filled once in the static block by appending "x" to each entry of
 * speedStepTexts, so both arrays keep the same length and order.
 */
package com.cytevo.soundtest;

/**
 * The colours of list rows and menu rows, and the labels of the 26 speed steps (index 5 is 1.0x).
 */
public class ThemeColors {

    public static final int NORMAL_COLOR = 0x00000000;
    public static final int SELECTED_COLOR = 0xFF0277BD;
    public static int normalColor = NORMAL_COLOR;
    public static int selectedColor = SELECTED_COLOR;
    public static int normalBackground = NORMAL_COLOR;
    public static int selectedBackground = SELECTED_COLOR;
    public static int listItemBackground = NORMAL_COLOR;
    public static int listItemSelectedBackground = SELECTED_COLOR;
    public static int defaultColor = NORMAL_COLOR;
    public static int highlightColor = SELECTED_COLOR;
    public static int pressColor = 0xFF546E7A;

    /** Speed steps as numbers, the same order as the player's speed table. */
    public static final String[] speedStepTexts = {
            "0.5", "0.6", "0.7", "0.8", "0.9", "1.0", "1.1", "1.2", "1.3",
            "1.4", "1.5", "1.6", "1.7", "1.8", "1.9", "2.0", "2.2", "2.4",
            "2.6", "2.8", "3.0", "3.2", "3.4", "3.6", "3.8", "4.0"
    };

    /** Speed steps as the speed dialog and button show them. */
    public static final String[] names = new String[speedStepTexts.length];

    static {
        // Index i of names always matches index i of speedStepTexts, so entry 15, "2.0", becomes
        // "2.0x".
        for (int i = 0; i < names.length; i++) {
            names[i] = speedStepTexts[i] + "x";
        }
    }
}
