/*
 * Provides a fragment whose whole view is a single centered line of text saying the pass could not
 * be shown; it takes no arguments and keeps no state.
 */
package re.notifica.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import re.notifica.R;

/**
 * Shown in place of a pass that can't be shown.
 */
public class PassbookViewerErrorFragment extends Fragment {

    public static PassbookViewerErrorFragment newInstance() {
        return new PassbookViewerErrorFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built in code rather than inflated, and it is returned without being
        // attached to container, as onCreateView expects.
        TextView textView = new TextView(inflater.getContext());
        textView.setGravity(Gravity.CENTER);
        textView.setText(R.string.notificare_passbook_error_showing_pass);

        return textView;
    }
}
