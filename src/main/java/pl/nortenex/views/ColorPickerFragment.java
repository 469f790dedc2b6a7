/*
 * Shows a colour wheel in an alert dialog and reports the chosen colour. newInstance stores the
 * starting colour in the arguments, and onCreateDialog reads it back to seed the wheel. The OK
 * button passes the wheel's current colour to the listener set through setOnColorSelectedListener.
 * The listener is a plain field, so it must be set after newInstance and before OK is pressed.
 */
package pl.nortenex.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import pl.nortenex.polishairpollution.ColorWheelView;
import pl.nortenex.polishairpollution.R;

/**
 * Dialog around a ColorWheelView. OK hands the wheel's colour to the listener; cancel hands
 * nothing.
 */
public class ColorPickerFragment extends DialogFragment {

    /**
     * Held only in memory, and null until setOnColorSelectedListener is called.
     */
    private OnColorSelectedListener listener;

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    /**
     * The colour is kept in the arguments, so the wheel starts from it again after recreation.
     */
    public static ColorPickerFragment newInstance(int color) {
        ColorPickerFragment f = new ColorPickerFragment();
        Bundle args = new Bundle();
        args.putInt("color", color);
        f.setArguments(args);
        return f;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * A thin wrapper over show, which adds the fragment under the given tag.
     */
    public void showDialog(FragmentManager manager, String tag) {
        show(manager, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only a fragment made by newInstance has arguments; for any other, getArguments() returns
        // null and this line throws.
        int color = getArguments().getInt("color");
        // The wheel is final so that the OK handler reads its colour when the button is pressed,
        // not when the dialog is built.
        final ColorWheelView wheel = new ColorWheelView(getActivity(), null, color);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setView(wheel);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only closes the dialog; the listener is not told.
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener is not kept across recreation; without one the colour is dropped.
                if (listener != null) {
                    listener.onColorSelected(wheel.getColor());
                }
                dialog.dismiss();
            }
        });
        return builder.create();
    }
}
