/*
 * Renders a pass as a web page by loading a URL built from the web pass base URL and the pass's
 * application and barcode into a WebView. A spinner stays visible until one second after the page
 * finishes loading. The parent fragment must implement PassbookCallback, and a missing pass is
 * reported to it through onError. Each fragment instance creates one WebView, moves it into each
 * new layout and destroys it in onDestroy.
 */
package re.notifica.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import java.security.InvalidParameterException;

import re.notifica.Notificare;
import re.notifica.R;
import re.notifica.passbook.Passbook;
import re.notifica.passbook.PassbookCallback;

public class PassbookViewerWebFragment extends Fragment {

    /**
     * Set by newInstance or restored from saved state; it must be non-null for anything to load.
     */
    public Passbook pass;
    public ProgressBar spinner;
    public WebView webView;


    /* Factory method. */

    public static PassbookViewerWebFragment newInstance(Passbook pass) {
        PassbookViewerWebFragment fragment = new PassbookViewerWebFragment();
        // The pass is held in a field rather than in an arguments Bundle; onSaveInstanceState
        // keeps it across recreation.
        fragment.pass = pass;

        return fragment;
    }


    /* Lifecycle methods. */

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A saved pass replaces the one given to newInstance.
        if (savedInstanceState != null) {
            Passbook restoredPass = savedInstanceState.getParcelable("re.notifica.intent.extra.Passbook");
            if (restoredPass != null) {
                this.pass = restoredPass;
            }
        }

        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.notificare_passbook_viewer_web_fragment, container, false);

        // Make sure the parent implements the callback.
        PassbookCallback callback;
        try {
            // If the parent does not implement the interface, this fails with a ClassCastException
            // that names the parent.
            callback = (PassbookCallback) getParentFragment();

        } catch (ClassCastException e) {
            throw new ClassCastException(getParentFragment().toString()
                    + " must implement PassbookCallback");
        }

        if (pass == null) {
            callback.onError(new InvalidParameterException("Notificare.INTENT_EXTRA_PASSBOOK value can not be null."));

        } else {
            spinner = layout.findViewById(R.id.progressBar);
            spinner.setVisibility(View.VISIBLE);

            // A WebView kept from an earlier view is reused but hidden until the new load finishes
            // and the delayed task shows it.
            if (webView == null) {
                initWebView();
            } else {
                webView.setVisibility(View.GONE);
            }

            ViewGroup webContainer = layout.findViewById(R.id.webView);

            // A view can have only one parent, and addView throws if the WebView is still attached
            // to an old layout. The page then loads at base/#/application/barcode: for example,
            // application app and barcode 123 give base/#/app/123.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }

            webContainer.addView(webView);

            // load the webpass.
            webView.loadUrl(Notificare.shared().getWebPassBaseUrl()
                    .concat("/#/")
                    .concat(pass.getApplication())
                    .concat("/")
                    .concat(pass.getBarcode()));
        }

        return layout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Store the pass object.
        outState.putParcelable("re.notifica.intent.extra.Passbook", pass);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // The WebView is kept across views, so it is released with the fragment.
        if (webView != null) {
            webView.destroy();
        }

        super.onDestroy();
    }



    /* Private helpers. */

    @SuppressWarnings("deprecation")
    public void initWebView() {
        // The activity is the WebView's context.
        webView = new WebView(getActivity());
        webView.setVisibility(View.GONE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);

                // After each finished page load, a one-second delay runs the page's $ function to
                // hide the .title and .button elements, then shows the WebView and hides the
                // spinner.
                new Handler().postDelayed(() -> {
                    webView.loadUrl("javascript:(function() {$('.title, .button').hide();})()");
                    webView.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.GONE);
                }, 1000);
            }
        });

        WebSettings settings = webView.getSettings();
        // The injected javascript: URL only runs with JavaScript enabled.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }
}
