/*
 * Stores an integer color preference, edited in a dialog that hosts a ColorWheelView, and shows
 * the current color in a ColorPanelView in the preference row. selectedColor follows the wheel
 * live through the listener. originalColor is snapshotted when the dialog is prepared, so that
 * cancelling restores it. The value is persisted only when the dialog is confirmed with a non-zero
 * color, and then the row is redrawn.
 */
package pl.nortenex.polishairpollution;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

public class ColorDialogPreference extends DialogPreference {

    private ColorChangeListener colorListener;
    private int originalColor;
    private int selectedColor;

    public ColorDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        selectedColor = 0;
        colorListener = null;
        setWidgetLayoutResource(R.layout.preference_preview_layout);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ColorPanelView colorPanel = view.findViewById(R.id.preference_preview_color_panel);
        if (colorPanel != null) {
            // Redrawn after notifyChanged, so the preview tracks the saved color.
            colorPanel.setColor(selectedColor);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        // A color of 0 is never saved from the dialog; it reverts to the original, just as Cancel
        // does.
        if (positiveResult && selectedColor != 0) {
            persistInt(selectedColor);
            notifyChanged();
        } else {
            selectedColor = originalColor;
        }
        super.onDialogClosed(positiveResult);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as an integer, with black used when it cannot be read.
        return a.getInteger(index, Color.BLACK);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        colorListener = new ColorChangeListener() {
            @Override
            public void onColorChanged(int color) {
                selectedColor = color;
            }
        };
        // The wheel opens on the current color, and each change on it is written straight into
        // selectedColor.
        builder.setView(new ColorWheelView(getContext(), colorListener, selectedColor));
        originalColor = selectedColor;
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

        // A missing default counts as 0.
        int val = defaultValue != null ? ((Integer) defaultValue).intValue() : 0;
        if (restoreValue) {
            selectedColor = getPersistedInt(val);
        } else {
            selectedColor = val;
            // The first use writes the default, so later reads find a stored value.
            persistInt(selectedColor);
        }
    }

    public interface ColorChangeListener {
        void onColorChanged(int color);
    }
}
