/*
 * Shows one pass inside its host activity. The pass comes from saved state first, then from the
 * launching Intent, which holds either a serial to fetch or a parcelled pass object. A child
 * fragment placed in R.id.frame_container renders the pass: the front fragment in legacy mode, the
 * web fragment otherwise. Children report back through the PassbookCallback methods, which push or
 * pop the back-side view or swap in an error view. The fields pass and errorThrown decide which
 * wallet menu item shows, and the window is kept at full brightness while the fragment is resumed.
 */
package re.notifica.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.security.InvalidParameterException;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.R;
import re.notifica.passbook.Passbook;
import re.notifica.passbook.PassbookCallback;
import re.notifica.util.Log;

/**
 * <p>The base PassbookViewerFragment to display a passbook.</p>
 * <p>This Fragment can also render a passbook from a serial found in the Intent.</p>
 *
 */
public class PassbookViewerFragment extends Fragment implements PassbookCallback {

    /**
     * Tag used for Log output from this fragment.
     */
    public static final String TAG = PassbookViewerFragment.class.getSimpleName();

    /**
     * Null until it is restored, read from the Intent or fetched; the child fragments and the
     * wallet actions all receive this value.
     */
    public Passbook pass = null;
    /**
     * Set only when the Intent carries a serial, and read only to fetch the pass when no pass
     * object was available.
     */
    public String serial = null;

    /**
     * Captured on each onPrepareOptionsMenu so that showHideWalletItems can toggle them.
     */
    public MenuItem addToWalletItem;
    public MenuItem removeFromWalletItem;

    /**
     * Set by onError; once true, both wallet items stay hidden whatever the pass state.
     */
    public boolean errorThrown = false;


    /* Lifecycle methods. */

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
        // fragment.
        setHasOptionsMenu(true);

        // Saved state takes priority over the Intent: a restored pass leaves pass non-null, so the
        // Intent lookup below is skipped.
        if (savedInstanceState != null) {
            Passbook restoredPass = savedInstanceState.getParcelable("re.notifica.intent.extra.Passbook");
            if (restoredPass != null) {
                this.pass = restoredPass;
            }
        }

        if (getActivity() != null) {
            getActivity().setTitle(Notificare.shared().getApplicationName());
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Check the Intent.
            Intent intent = getActivity().getIntent();
            // The serial is preferred, and the parcelable extra is read only when
            // parsePassbookIntent returns null. For example, an Intent with a serial sets serial,
            // leaves pass null and leads to a fetch in onCreateView.
            if (pass == null && intent != null) {
                // Check the Intent for a serial.
                String serial = Notificare.shared().parsePassbookIntent(intent);
                if (serial != null) {
                    this.serial = serial;

                } else {
                    // Check the Intent for a pass object.
                    pass = intent.getParcelableExtra("re.notifica.intent.extra.Passbook");
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notificare_passbook_viewer_fragment, container, false);

        // There are three cases. A pass object means its child is added at once; only a serial
        // means an asynchronous fetch; neither means the error view.
        if (pass == null) {
            // We need to pass the pass.
            if (serial == null) {
                // onError replaces the frame content with the error fragment and sets errorThrown,
                // so no wallet item shows.
                this.onError(new InvalidParameterException("Notificare.INTENT_EXTRA_PASSBOOK value can not be null."));

            } else {
                Notificare.shared().getPassbookManager().fetchPassbook(serial, new NotificareCallback<Passbook>() {
                    @Override
                    public void onSuccess(Passbook pass) {
                        // The pass arrives asynchronously here. Until then the menu shows neither
                        // wallet item because pass is still null. A fragment that has left its
                        // activity shows nothing; one whose state is saved still takes the child,
                        // and a recreated one fetches again.
                        if (!isAdded()) {
                            return;
                        }
                        PassbookViewerFragment.this.pass = pass;

                        // commitAllowingStateLoss is used because this callback can run after the
                        // state is saved, when a plain commit would throw IllegalStateException.
                        if (Notificare.shared().getPassbookLegacyMode()) {
                            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                            transaction.add(R.id.frame_container, PassbookViewerFrontFragment.newInstance(pass));
                            transaction.commitAllowingStateLoss();

                        } else {
                            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                            transaction.add(R.id.frame_container, PassbookViewerWebFragment.newInstance(pass));
                            transaction.commitAllowingStateLoss();
                        }

                        if (getActivity() != null) {
                            // The menu may not be prepared yet, so it is prepared again, as
                            // onError does.
                            getActivity().invalidateOptionsMenu();

                            // The cast requires the host to be an AppCompatActivity; the Up arrow
                            // is enabled only once a pass is being rendered.
                            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                            if (actionBar != null) {
                                actionBar.setDisplayHomeAsUpEnabled(true);
                            }
                        }
                    }

                    @Override
                    public void onError(NotificareError error) {
                        if (isAdded()) {
                            // The NotificareError is wrapped in a plain Exception so that the
                            // fragment's own PassbookCallback onError logs it and shows the error
                            // view.
                            PassbookViewerFragment.this.onError(new Exception(error));
                        }
                    }
                });
            }

        } else {
            // The child is chosen by the same legacy-mode rule as the fetch path, but it is
            // committed directly because the pass is already at hand.
            if (Notificare.shared().getPassbookLegacyMode()) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.add(R.id.frame_container, PassbookViewerFrontFragment.newInstance(pass));
                transaction.commit();

            } else {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.add(R.id.frame_container, PassbookViewerWebFragment.newInstance(pass));
                transaction.commit();
            }

            if (getActivity() != null) {
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }

        return view;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            // Full brightness is forced while the fragment is resumed; onPause removes the
            // override.
            WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
            layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            getActivity().getWindow().setAttributes(layout);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onPause() {
        super.onPause();

        if (getActivity() != null) {
            WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
            // No override: the system setting applies again.
            layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            getActivity().getWindow().setAttributes(layout);
        }
    }

    /**
     * Only the pass is stored, not serial or errorThrown. A recreated fragment whose pass was
     * still null therefore parses the Intent again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Store the pass object.
        outState.putParcelable("re.notifica.intent.extra.Passbook", pass);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.notificare_menu_passbook_viewer_fragment, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // This runs on every menu preparation, including after invalidateOptionsMenu from onError
        // and from the fetch callback. The items are therefore looked up again each time.
        super.onPrepareOptionsMenu(menu);

        this.addToWalletItem = menu.findItem(R.id.action_add_to_wallet);
        this.removeFromWalletItem = menu.findItem(R.id.action_remove_from_wallet);

        showHideWalletItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Add and remove both hand the current pass to the passbook manager. Success closes the
        // activity, and failure shows a dialog whose OK button also closes it.
        if (item.getItemId() == R.id.action_add_to_wallet) {
            Notificare.shared().getPassbookManager().addPass(pass, new NotificareCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }

                @SuppressWarnings("ConstantConditions")
                @Override
                public void onError(NotificareError notificareError) {
                    if (getActivity() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(Notificare.shared().getApplicationName());
                        builder.setMessage(R.string.notificare_passbook_error_adding_pass);
                        builder.setPositiveButton("OK", (dialog, whichButton) -> getActivity().finish());
                        builder.show();
                    }
                }
            });

            return true;

        } else if (item.getItemId() == R.id.action_remove_from_wallet) {
            Notificare.shared().getPassbookManager().removePass(pass, new NotificareCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }

                @SuppressWarnings("ConstantConditions")
                @Override
                public void onError(NotificareError notificareError) {
                    if (getActivity() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(Notificare.shared().getApplicationName());
                        builder.setMessage(R.string.notificare_passbook_error_removing_pass);
                        builder.setPositiveButton("OK", (dialog, whichButton) -> getActivity().finish());
                        builder.show();
                    }
                }
            });

            return true;

        } else if (item.getItemId() == android.R.id.home) {
            // If the back side is showing, Up returns to the front by popping the entry added in
            // onBackViewRequested; otherwise it closes the activity.
            if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                getChildFragmentManager().popBackStack();

            } else if (getActivity() != null) {
                getActivity().finish();
            }

            return true;
        }

        // All other items get the default handling.
        return super.onOptionsItemSelected(item);
    }



    /* PassbookCallback methods. */

    @Override
    public void onError(Exception e) {
        // Called by child fragments, by the fetch callback and when neither a pass nor a serial
        // was found. replace swaps out whatever child is shown, and allowing state loss lets this
        // run from asynchronous callbacks.
        Log.e(TAG, "Error rendering the pass.", e);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_container, PassbookViewerErrorFragment.newInstance());
        transaction.commitAllowingStateLoss();

        // The menu is prepared again below so that showHideWalletItems sees this flag and hides
        // both items.
        this.errorThrown = true;

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onBackViewRequested() {
        // The back side is added to the child back stack with slide animations, so that
        // onFrontViewRequested or Up can pop back to the front view.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.notificare_slide_in_left, R.anim.notificare_slide_out_left, R.anim.notificare_slide_in_right, R.anim.notificare_slide_out_right);
        transaction.addToBackStack(null);
        transaction.replace(R.id.frame_container, PassbookViewerBackFragment.newInstance(pass));
        transaction.commit();
    }

    @Override
    public void onFrontViewRequested() {
        // With an empty back stack the front is already showing, so nothing happens.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
        }
    }


    /* Private helper methods. */

    private void showHideWalletItems() {
        // The items must already be set by onPrepareOptionsMenu. With a pass and no error, exactly
        // one item shows: isInWallet true shows remove and hides add. Both stay hidden while a
        // fetch is pending or after an error.
        boolean passInWallet = Notificare.shared().getPassbookManager().isInWallet(pass);

        if (errorThrown || pass == null) {
            addToWalletItem.setVisible(false);
            removeFromWalletItem.setVisible(false);

        } else {
            addToWalletItem.setVisible(!passInWallet);
            removeFromWalletItem.setVisible(passInWallet);
        }
    }
}
