/*
 * Shows a pass's back fields in a vertical list, label above value, with a control that asks the
 * parent fragment to flip to the front. The pass arrives through newInstance's arguments, is
 * replaced by saved state when that holds one, and is written back in onSaveInstanceState under
 * the same key. The parent fragment must implement PassbookCallback: onCreateView casts it, sends
 * the flip request to it, and reports a missing pass or a failed field to its onError.
 */
package re.notifica.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.security.InvalidParameterException;

import re.notifica.R;
import re.notifica.passbook.Passbook;
import re.notifica.passbook.PassbookCallback;
import re.notifica.passbook.PassbookField;

/**
 * Back face of a pass: its back fields, label over value, and a control that returns to the
 * front. Errors go to the parent fragment through PassbookCallback, as on the front.
 */
public class PassbookViewerBackFragment extends Fragment {

    /**
     * Set in onCreateView from the parent fragment; the click listener and both error paths go
     * through it.
     */
    public PassbookCallback passbookCallback;
    /**
     * Null until onCreateView reads the arguments or the saved state.
     */
    public Passbook pass;

    /**
     * The pass goes into the arguments, so a recreated fragment gets it back even before any
     * saved state exists.
     */
    public static PassbookViewerBackFragment newInstance(Passbook pass) {
        PassbookViewerBackFragment fragment = new PassbookViewerBackFragment();

        Bundle arguments = new Bundle();
        // onCreateView and onSaveInstanceState read and write the pass under this same key.
        arguments.putParcelable("re.notifica.intent.extra.Passbook", pass);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            this.pass = getArguments().getParcelable("re.notifica.intent.extra.Passbook");
        }

        // Saved state wins over the arguments, under the key that onSaveInstanceState writes.
        if (savedInstanceState != null) {
            Passbook pb = savedInstanceState.getParcelable("re.notifica.intent.extra.Passbook");
            if (pb != null) {
                this.pass = pb;
            }
        }

        View rootView = inflater.inflate(R.layout.notificare_passbook_viewer_back_fragment, container, false);
        rootView.setBackgroundColor(Passbook.BACKFIELDS_COLOR);

        try {
            // A parent of another type fails the cast, and the catch rethrows with a message that
            // names the parent.
            passbookCallback = (PassbookCallback) getParentFragment();

        } catch (ClassCastException e) {
            throw new ClassCastException(getParentFragment().toString() + " must implement PassbookCallback");
        }

        // The listener is set before the pass check, so the way back to the front works even when
        // there is no pass.
        rootView.findViewById(R.id.goToFrontView).setOnClickListener((v) -> passbookCallback.onFrontViewRequested());

        // With no pass, the error goes to the callback and the list stays empty. A pass whose back
        // fields are null shows no fields and reports nothing.
        if (pass == null) {
            passbookCallback.onError(new InvalidParameterException("Notificare.INTENT_EXTRA_PASSBOOK value can not be null."));

        } else if (pass.getBackFields() != null) {
            LinearLayout backFields = rootView.findViewById(R.id.backFields);

            // Any exception from formatting a value is passed to the callback, like on the front.
            try {
                for (PassbookField passbookField : pass.getBackFields()) {
                    // Inflating against backFields without attaching gives the view
                    // LinearLayout.LayoutParams, which the cast below needs; addView at the end of
                    // the loop attaches it.
                    View field = inflater.inflate(R.layout.notificare_passbook_field, backFields, false);
                    // The field layout is made for weighted rows (width 0dp); here each field has
                    // a row of its own.
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) field.getLayoutParams();
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    // getDimension returns pixels as a float, and the cast drops the fraction, so
                    // 12.75 px becomes 12.
                    layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.passbook_margin);

                    TextView labelView = field.findViewById(R.id.labelView);
                    TextView valueView = field.findViewById(R.id.valueView);

                    if (passbookField.getLabel() != null) {
                        labelView.setText(passbookField.getLabel());
                    } else {
                        // GONE rather than empty text, so a value without a label has no blank
                        // line above it.
                        labelView.setVisibility(View.GONE);
                    }
                    valueView.setText(passbookField.getFormattedValue());

                    backFields.addView(field);
                }

            } catch (Exception e) {
                // An exception ends the loop, so the fields added before it stay on screen and the
                // rest are not shown.
                passbookCallback.onError(e);
            }
        }

        return rootView;
    }

    /**
     * Stores the pass under the key that onCreateView restores from.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // A null pass is stored as null; onCreateView then ignores it and keeps the value from the
        // arguments.
        outState.putParcelable("re.notifica.intent.extra.Passbook", pass);
        super.onSaveInstanceState(outState);
    }
}
