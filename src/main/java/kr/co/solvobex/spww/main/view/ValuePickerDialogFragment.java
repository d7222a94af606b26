/*
 * Lets the user pick one of a list of string options with a NumberPicker inside an AlertDialog.
 * The caller passes the title, message, option labels and the initially selected index as fragment
 * arguments under the public keys, and registers a listener through setOnValueChangeListener.
 * Confirming reports the chosen index to that listener; cancelling closes the dialog without
 * calling it.
 */
package kr.co.solvobex.spww.main.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.widget.NumberPicker;

public class ValuePickerDialogFragment extends DialogFragment {

    public static final String TITLE_BUNDLE_KEY = "title";
    public static final String MESSAGE_BUNDLE_KEY = "message";
    public static final String VALUES_BUNDLE_KEY = "values";
    public static final String CURRENT_VALUE_BUNDLE_KEY = "current_value";

    private NumberPicker.OnValueChangeListener onValueChangeListener;


    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        NumberPicker numberPicker = new NumberPicker(getActivity());
        // With wrapping off, the wheel stops at the first and last option instead of cycling.
        numberPicker.setWrapSelectorWheel(false);
        // Blocks focus on the picker's inner text field, so no keyboard opens and values cannot be
        // typed.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);


        Bundle bundle = getArguments();
        String title = bundle.getString(TITLE_BUNDLE_KEY);
        String message = bundle.getString(MESSAGE_BUNDLE_KEY);
        String[] values = bundle.getStringArray(VALUES_BUNDLE_KEY);
        // getInt returns 0 when the key is absent, so the first option is preselected by default.
        int currentValue = bundle.getInt(CURRENT_VALUE_BUNDLE_KEY);

        // The picker's values are indexes into the label array: three labels give a range of 0 to
        // 2, shown as the labels.
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(values.length - 1);
        numberPicker.setValue(currentValue);
        numberPicker.setDisplayedValues(values);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("확인", (dialog, which) -> {
            // Both the old and new value arguments carry the final selection, because only the
            // confirmed pick is reported.
            onValueChangeListener.onValueChange(numberPicker, numberPicker.getValue(), numberPicker.getValue());
            dialog.dismiss();
        });
        builder.setNegativeButton("취소", (dialog, which) -> dialog.cancel());

        builder.setView(numberPicker);
        return builder.create();
    }

    public void setOnValueChangeListener(NumberPicker.OnValueChangeListener onValueChangeListener) {
        this.onValueChangeListener = onValueChangeListener;
    }
}
