/*
 * Shows the pass viewer by placing a PassbookViewerFragment straight into the window's content
 * view, with no layout of its own.
 */
package re.notifica.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts the pass viewer. The pass or its serial comes in the Intent, which PassbookViewerFragment
 * reads itself.
 */
public class PassbookActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // commit is asynchronous, so the fragment attaches after onCreate returns.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new PassbookViewerFragment())
                    .commit();
        }
    }
}
