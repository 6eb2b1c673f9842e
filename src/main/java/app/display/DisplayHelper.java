package app.display;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Each call asks the context for the DisplayManager again. Nothing is cached, so every result
 * reflects the displays at the moment of the call.
 */
public final class DisplayHelper {

    public final static String PRESENTATION_CATEGORY = DisplayManager.DISPLAY_CATEGORY_PRESENTATION;

    /**
     * Returns a helper instance for the {@link Display} objects managed by the
     * given context.
     *
     * @param context context used to access the {@link DisplayManager}
     * @return helper instance for the {@link Display} objects
     */
    @NonNull
    public static DisplayHelper create(@NonNull Context context) {
        return new DisplayHelper(context);
    }


    /**
     * Held for the helper's whole lifetime. create() stores it as given, so passing an Activity
     * keeps that Activity reachable.
     */
    private final Context context;


    private DisplayHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns the display object associated with a particular {@code displayId}.
     * @see DisplayManager#getDisplay(int)
     *
     * @param displayId display identifier
     * @return {@link Display} object associated with the given {@code displayId},
     * or {@code null}
     */
    @Nullable
    public Display getDisplay2(int displayId) {
        // The cast relies on DISPLAY_SERVICE returning a DisplayManager.
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        return displayManager.getDisplay(displayId);
    }

    /**
     * Returns an array of the displays available to apps.
     * @see DisplayManager#getDisplays()
     *
     * @return array of {@link Display} objects
     */
    @NonNull
    public Display[] getDisplays2() {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        return displayManager.getDisplays();
    }

    // Only displays in the given category are returned; a null category returns all displays.
    public @NonNull Display[] getDisplaysForCategory(@Nullable String category) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        return displayManager.getDisplays(category);
    }

}
