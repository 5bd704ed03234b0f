package mr.battery.dr.util;

import android.content.Context;
import android.graphics.Color;

import mr.battery.dr.R;
import mr.battery.dr.storage.PreferenceStore;

/**
 * The colours of the theme saved under THEMES, loaded by load(), and the battery state that the
 * main screen's receiver shares with its cards.
 */
public class ThemeColors {

    // primary, text, accent
    private static final String[][] THEMES = {
            {"#51B6B8", "#2E8B8D", "#FF9800"},
            {"#3F7FD8", "#2A5FA8", "#FFC107"},
            {"#4CAF50", "#2E7D32", "#FF5722"},
            {"#8E5BC9", "#6A3FA0", "#00BCD4"},
    };
    private static final int[] THEME_SHAPES = {R.drawable.theme_0, R.drawable.theme_1, R.drawable.theme_2, R.drawable.theme_3};
    private static final int[] CHART_FILLS = {R.drawable.chart_fill_0, R.drawable.chart_fill_1, R.drawable.chart_fill_2, R.drawable.chart_fill_3};

    public static int primaryColor;
    public static int textColor;
    public static int accentColor;
    public static int barColor;
    public static int cardBgColor;
    /** A drawable resource id: the lit charging stage. */
    public static int progressDrawable;
    /** A drawable resource id: the theme's mark in the settings. */
    public static int themeIconRes;
    public static int LINE_COLOR;
    public static int CIRCLE_COLOR;
    public static int FILL_COLOR;
    /** A drawable resource id: the charts' fill. */
    public static int FILL_DRAWABLE;

    public static int batteryLevel;
    public static int plugType;
    /** Tenths of a degree Celsius, as the battery broadcast gives it. */
    public static int temperatureRaw;
    /** Millivolts, as the battery broadcast gives it. */
    public static int voltageRaw;
    public static boolean fullyCharged;
    /** mAh, or 0 when unknown. */
    public static double batteryCapacity;
    public static int processId;
    public static boolean isRecent;
    /** Set when the optimize screen has fixed the power issues. */
    public static boolean problemFixed;

    public static void load(Context context) {
        PreferenceStore store = new PreferenceStore(context);
        int theme;
        try {
            theme = Integer.parseInt(store.getValue("THEMES"));
        } catch (NumberFormatException e) {
            theme = 0;
        }
        store.close();
        if (theme < 0 || theme >= THEMES.length) {
            theme = 0;
        }
        primaryColor = Color.parseColor(THEMES[theme][0]);
        textColor = Color.parseColor(THEMES[theme][1]);
        accentColor = Color.parseColor(THEMES[theme][2]);
        barColor = accentColor;
        cardBgColor = primaryColor;
        progressDrawable = THEME_SHAPES[theme];
        themeIconRes = THEME_SHAPES[theme];
        LINE_COLOR = primaryColor;
        CIRCLE_COLOR = textColor;
        FILL_COLOR = primaryColor;
        FILL_DRAWABLE = CHART_FILLS[theme];
    }
}
