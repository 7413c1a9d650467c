package app.bridge;

import android.view.WindowInsetsController;

public final class SystemBarsCompat {
    /** Dark status and navigation bar icons, for the white bars behind them. */
    public static void setLightSystemBars(WindowInsetsController controller) {
        int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        controller.setSystemBarsAppearance(light, light);
    }
}
