/*
 * Builds the front face of a pass for a pass viewer and reports errors and back-view requests to
 * its parent fragment. onCreateView restores or takes the pass, casts the parent fragment to
 * PassbookCallback, and dispatches on the pass type to one of five render methods. Each render
 * method inflates its own style layout, fills it in, and adds it to the fragment's root. The
 * shared helpers do the rest: renderHeader fills in the logo and header fields,
 * createPassbookField builds each label/value field view, and renderBarcode fills in the barcode.
 * The pass, the stored inflater and the callback are instance fields that onCreateView sets before
 * any render method runs.
 */
package re.notifica.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import java.security.InvalidParameterException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import re.notifica.Notificare;
import re.notifica.R;
import re.notifica.passbook.Passbook;
import re.notifica.passbook.PassbookBarcode;
import re.notifica.passbook.PassbookCallback;
import re.notifica.passbook.PassbookField;
import re.notifica.passbook.PassbookUtils;
import re.notifica.util.AssetLoader;

public class PassbookViewerFrontFragment extends Fragment {

    /**
     * Assigned in onCreateView from the parent fragment, so it is null until the view is first
     * created; it receives every rendering error and the back button's click.
     */
    public PassbookCallback passbookCallback;
    /**
     * The pass being shown, read by every render method. newInstance sets it, and onCreateView may
     * replace it from saved state; when it is still null, onCreateView reports an error instead of
     * rendering.
     */
    public Passbook pass;
    /**
     * Kept as a field because renderHeader only receives the header container, yet needs an
     * inflater to build header fields; onCreateView must set it before any render method runs.
     */
    public LayoutInflater layoutInflater;

    /**
     * Stores the pass directly on the field, not in the fragment's arguments Bundle, so after the
     * system recreates the fragment the pass comes back only through the key written in
     * onSaveInstanceState.
     */
    public static PassbookViewerFrontFragment newInstance(Passbook pass) {
        PassbookViewerFrontFragment fragment = new PassbookViewerFrontFragment();
        fragment.pass = pass;

        return fragment;
    }

    /**
     * Returns the root FrameLayout in every case: with the rendered pass added when rendering
     * succeeds, and without it when the pass is null or a render step throws, in which case the
     * parent hears about it through onError.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // A pass found in saved state takes priority over the field; a missing or null entry
        // leaves the field as newInstance set it.
        if (savedInstanceState != null) {
            Passbook pb = savedInstanceState.getParcelable("re.notifica.intent.extra.Passbook");
            if (pb != null) {
                this.pass = pb;
            }
        }

        // the root layout of the fragment
        FrameLayout rootLayout = (FrameLayout) inflater.inflate(R.layout.notificare_passbook_viewer_front_fragment, container, false);

        // Must come before the render calls below, since renderHeader and its header fields read
        // this field instead of taking the inflater as a parameter.
        this.layoutInflater = inflater;

        try {
            // The callback is always the parent fragment. A fragment whose parent does not
            // implement PassbookCallback fails here with a ClassCastException that names the
            // parent.
            passbookCallback = (PassbookCallback) getParentFragment();

        } catch (ClassCastException e) {
            // Rethrown rather than reported through onError, because without a callback there is
            // nothing to report to.
            throw new ClassCastException(getParentFragment().toString() + " must implement PassbookCallback");
        }

        // With no pass, the error goes to the callback and the bare root is returned, with no pass
        // layout and no back button listener wired up.
        if (pass == null) {
            passbookCallback.onError(new InvalidParameterException("Notificare.INTENT_EXTRA_PASSBOOK value can not be null."));
        } else {
            // Every exception from the render methods, such as ParseException, ExecutionException,
            // InterruptedException or a failed cast, is caught here and passed to onError. The
            // partly built root is still returned.
            try {
                // add pass layout
                if (pass.getPassbookType() == Passbook.PassbookType.BOARDING_PASS) {
                    // Exactly one style layout is added, chosen by the pass type. A type outside
                    // these five adds nothing, and the code goes straight on to the back button.
                    rootLayout.addView(renderBoardingPass(inflater, container));
                } else if (pass.getPassbookType() == Passbook.PassbookType.COUPON) {
                    rootLayout.addView(renderCoupon(inflater, container));
                } else if (pass.getPassbookType() == Passbook.PassbookType.EVENT_TICKET) {
                    rootLayout.addView(renderEventTicket(inflater, container));
                } else if (pass.getPassbookType() == Passbook.PassbookType.GENERIC) {
                    rootLayout.addView(renderGeneric(inflater, container));
                } else if (pass.getPassbookType() == Passbook.PassbookType.STORE_CARD) {
                    rootLayout.addView(renderStoreCard(inflater, container));
                }

                // the back button
                ImageButton backButton = rootLayout.findViewById(R.id.goToBackFields);
                // The back button is looked up in the fragment's root layout, not in the style
                // layout, so it is wired for every pass type; a click asks the parent to show the
                // back of the pass.
                backButton.setOnClickListener((v) -> passbookCallback.onBackViewRequested());
                // The tint follows the pass foreground color, converted through
                // PassbookUtils.getPassbookColor; without one, the button keeps its layout tint.
                if (pass.getForegroundColor() != null) {
                    backButton.setColorFilter(PassbookUtils.getPassbookColor(pass.getForegroundColor()));
                }

            } catch (Exception e) {
                passbookCallback.onError(e);
            }
        }

        return rootLayout;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Uses the same key that onCreateView reads, so a change to either string alone would stop
        // the pass from being restored.
        outState.putParcelable("re.notifica.intent.extra.Passbook", pass);
        super.onSaveInstanceState(outState);
    }

    /**
     * Lays out a boarding pass in this order: header, transit icon, a from/to pair taken from the
     * first two primary fields, two-column secondary and auxiliary rows, footer image, barcode and
     * background. Each missing section is hidden with GONE instead of being left empty.
     */
    private View renderBoardingPass(LayoutInflater inflater, ViewGroup container) throws ExecutionException, InterruptedException, ParseException {

        View rootView = inflater.inflate(R.layout.notificare_passbook_style_boarding_pass, container, false);

        renderHeader(rootView.findViewById(R.id.headerContainer));

        ImageView transitType = rootView.findViewById(R.id.transitType);
        // The transit type picks the icon. A null or unmatched type leaves whatever image the
        // layout provides, but the foreground tint below still applies.
        if (pass.getTransitType() == Passbook.TransitType.PKTransitTypeAir) {
            transitType.setImageResource(R.drawable.notificare_passbook_boarding_plane);
        } else if (pass.getTransitType() == Passbook.TransitType.PKTransitTypeBoat) {
            transitType.setImageResource(R.drawable.notificare_passbook_boarding_boat);
        } else if (pass.getTransitType() == Passbook.TransitType.PKTransitTypeBus) {
            transitType.setImageResource(R.drawable.notificare_passbook_boarding_bus);
        } else if (pass.getTransitType() == Passbook.TransitType.PKTransitTypeGeneric) {
            transitType.setImageResource(R.drawable.notificare_passbook_boarding_generic);
        } else if (pass.getTransitType() == Passbook.TransitType.PKTransitTypeTrain) {
            transitType.setImageResource(R.drawable.notificare_passbook_boarding_train);
        }
        if (pass.getForegroundColor() != null) {
            transitType.setColorFilter(PassbookUtils.getPassbookColor(pass.getForegroundColor()));
        }

        // let's render the primary fields
        if (pass.getPrimaryFields() != null && !pass.getPrimaryFields().isEmpty()) {
            // The first primary field is the origin ("from"). The second, if present, is handled
            // separately below as the destination.
            PassbookField from = pass.getPrimaryFields().get(0);
            TextView primaryFieldLabelFrom = rootView.findViewById(R.id.primaryFieldLabelFrom);

            // A null label hides only the label view; the value view is still filled in or hidden
            // on its own null check.
            if (from.getLabel() != null) {
                primaryFieldLabelFrom.setText(from.getLabel());

                if (pass.getLabelColor() != null) {
                    primaryFieldLabelFrom.setTextColor(PassbookUtils.getPassbookColor(pass.getLabelColor()));
                }
            } else {
                primaryFieldLabelFrom.setVisibility(View.GONE);
            }

            // the FROM value
            TextView primaryFieldValueFrom = rootView.findViewById(R.id.primaryFieldValueFrom);

            if (from.getValue() != null) {
                primaryFieldValueFrom.setText(from.getValue());
                if (pass.getForegroundColor() != null) {
                    primaryFieldValueFrom.setTextColor(PassbookUtils.getPassbookColor(pass.getForegroundColor()));
                }
            } else {
                primaryFieldValueFrom.setVisibility(View.GONE);
            }

            // Alignment is applied to label and value together. A field with no alignment, or any
            // other alignment, keeps the gravity set in the layout.
            if (from.getTextAlignment() == PassbookField.TextAlignment.PKTextAlignmentLeft) {
                primaryFieldLabelFrom.setGravity(Gravity.START);
                primaryFieldValueFrom.setGravity(Gravity.START);
            } else if (from.getTextAlignment() == PassbookField.TextAlignment.PKTextAlignmentCenter) {
                primaryFieldLabelFrom.setGravity(Gravity.CENTER_HORIZONTAL);
                primaryFieldValueFrom.setGravity(Gravity.CENTER_HORIZONTAL);
            } else if (from.getTextAlignment() == PassbookField.TextAlignment.PKTextAlignmentRight) {
                primaryFieldLabelFrom.setGravity(Gravity.END);
                primaryFieldValueFrom.setGravity(Gravity.END);
            }

        } else {
            // With a null or empty primary list, both "from" views are hidden, and the size check
            // below hides both "to" views as well.
            rootView.findViewById(R.id.primaryFieldLabelFrom).setVisibility(View.GONE);
            rootView.findViewById(R.id.primaryFieldValueFrom).setVisibility(View.GONE);
        }

        // Needs at least two primary fields. With exactly one, the "from" side renders and the
        // "to" side is hidden; any fields after the second are not shown.
        if (pass.getPrimaryFields() != null && pass.getPrimaryFields().size() > 1) {
            PassbookField to = pass.getPrimaryFields().get(1);
            TextView primaryFieldLabelTo = rootView.findViewById(R.id.primaryFieldLabelTo);

            if (to.getLabel() != null) {
                primaryFieldLabelTo.setText(to.getLabel());

                if (pass.getLabelColor() != null) {
                    primaryFieldLabelTo.setTextColor(PassbookUtils.getPassbookColor(pass.getLabelColor()));
                }
            } else {
                primaryFieldLabelTo.setVisibility(View.GONE);
            }

            // the TO value
            TextView primaryFieldValueTo = rootView.findViewById(R.id.primaryFieldValueTo);

            if (to.getValue() != null) {
                primaryFieldValueTo.setText(to.getValue());
                if (pass.getForegroundColor() != null) {
                    primaryFieldValueTo.setTextColor(PassbookUtils.getPassbookColor(pass.getForegroundColor()));
                }
            } else {
                primaryFieldValueTo.setVisibility(View.GONE);
            }

            if (to.getTextAlignment() == PassbookField.TextAlignment.PKTextAlignmentLeft) {
                primaryFieldLabelTo.setGravity(Gravity.START);
                primaryFieldValueTo.setGravity(Gravity.START);
            } else if (to.getTextAlignment() == PassbookField.TextAlignment.PKTextAlignmentCenter) {
                primaryFieldLabelTo.setGravity(Gravity.CENTER_HORIZONTAL);
                primaryFieldValueTo.setGravity(Gravity.CENTER_HORIZONTAL);
            } else if (to.getTextAlignment() == PassbookField.TextAlignment.PKTextAlignmentRight) {
                primaryFieldLabelTo.setGravity(Gravity.END);
                primaryFieldValueTo.setGravity(Gravity.END);
            }

        } else {
            rootView.findViewById(R.id.primaryFieldLabelTo).setVisibility(View.GONE);
            rootView.findViewById(R.id.primaryFieldValueTo).setVisibility(View.GONE);
        }

        // Fields go two per horizontal row inside the secondaryFields container; a new row starts
        // after each odd index that still has a field after it.
        if (pass.getSecondaryFields() != null && pass.getSecondaryFields().size() > 0) {
            LinearLayout secondaryFields = rootView.findViewById(R.id.secondaryFields);

            // The first row is created and attached before the loop, so the first field always has
            // a row to join.
            LinearLayout secondaryLayout = new LinearLayout(getActivity());
            secondaryLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            secondaryLayout.setOrientation(LinearLayout.HORIZONTAL);
            secondaryFields.addView(secondaryLayout);

            for (int i = 0; i < pass.getSecondaryFields().size(); i++) {
                PassbookField passbookField = pass.getSecondaryFields().get(i);
                View field = createPassbookField(passbookField, inflater, secondaryLayout);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) field.getLayoutParams();
                // A field gets weight 1 only when it is at an even index and also the last one, so
                // a lone field fills its row. With 3 fields: index 0 gets 0.5, index 1 gets 0.5,
                // and index 2 gets 1.
                layoutParams.weight = i % 2 == 0 && i == pass.getSecondaryFields().size() - 1 ? 1F : .5F;

                secondaryLayout.addView(field);

                // A new row opens after index 1, 3, 5 and so on, but not after the last field.
                // With 4 fields, rows are [0,1] and [2,3], and no empty third row is added because
                // index 3 is not less than 3.
                if (i % 2 != 0 && i < pass.getSecondaryFields().size() - 1) {
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    // passbook_margin from resources is passed through applyDimension as a dip
                    // value. Only half of the result becomes the top margin of each row after the
                    // first; the first row has none.
                    int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.passbook_margin), metrics);

                    LinearLayout.LayoutParams secondaryLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    secondaryLayoutParams.topMargin = margin / 2;

                    secondaryLayout = new LinearLayout(getActivity());
                    secondaryLayout.setLayoutParams(secondaryLayoutParams);
                    secondaryLayout.setOrientation(LinearLayout.HORIZONTAL);
                    secondaryFields.addView(secondaryLayout);
                }
            }
        } else {
            rootView.findViewById(R.id.secondaryFields).setVisibility(View.GONE);
        }

        // Auxiliary fields use the same pairing and weighting as the secondary block above, in
        // their own auxiliaryFields container.
        if (pass.getAuxiliaryFields() != null && pass.getAuxiliaryFields().size() > 0) {
            LinearLayout auxiliaryFields = rootView.findViewById(R.id.auxiliaryFields);

            LinearLayout auxiliaryLayout = new LinearLayout(getActivity());
            auxiliaryLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            auxiliaryLayout.setOrientation(LinearLayout.HORIZONTAL);
            auxiliaryFields.addView(auxiliaryLayout);

            for (int i = 0; i < pass.getAuxiliaryFields().size(); i++) {
                PassbookField passbookField = pass.getAuxiliaryFields().get(i);
                View field = createPassbookField(passbookField, inflater, auxiliaryLayout);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) field.getLayoutParams();
                layoutParams.weight = i % 2 == 0 && i == pass.getAuxiliaryFields().size() - 1 ? 1F : .5F;

                auxiliaryLayout.addView(field);

                if (i % 2 != 0 && i < pass.getAuxiliaryFields().size() - 1) {
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.passbook_margin), metrics);

                    LinearLayout.LayoutParams auxiliaryLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    auxiliaryLayoutParams.topMargin = margin / 2;

                    auxiliaryLayout = new LinearLayout(getActivity());
                    auxiliaryLayout.setLayoutParams(auxiliaryLayoutParams);
                    auxiliaryLayout.setOrientation(LinearLayout.HORIZONTAL);
                    auxiliaryFields.addView(auxiliaryLayout);
                }
            }
        } else {
            rootView.findViewById(R.id.auxiliaryFields).setVisibility(View.GONE);
        }

        // The footer image is loaded only when the pass has one; otherwise the footer view is
        // hidden so it takes no space.
        if (pass.getFooter() != null) {
            ImageView footerImage = rootView.findViewById(R.id.footer);
            AssetLoader.loadImage(pass.getFooter(), footerImage);
        } else {
            rootView.findViewById(R.id.footer).setVisibility(View.GONE);
        }

        // the barcode
        renderBarcode(rootView);

        // let's render the background color
        PassbookUtils.handleBackgroundColor(pass, rootView);

        // By this point renderBarcode has inflated the barcode stub, so the view handed to
        // PassbookUtils.handleBackgroundColor already includes the barcode layout.
        return rootView;
    }

    /**
     * Lays out a coupon: perforated top and bottom edges, header, an optional strip image behind
     * the primary field, one merged block of secondary and auxiliary fields, then barcode and
     * background.
     */
    private View renderCoupon(LayoutInflater inflater, ViewGroup container) throws ExecutionException, InterruptedException, ParseException {

        View rootView = inflater.inflate(R.layout.notificare_passbook_style_coupon, container, false);

        // load the perforated line
        BitmapDrawable topDrawable = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.notificare_passbook_style_coupon_perforated, getActivity().getTheme());

        // Let's rotate the drawable for the bottom
        BitmapDrawable bottomDrawable = null;
        // If the drawable cannot be loaded, both border views keep their layout background and the
        // rest of the coupon still renders.
        if (topDrawable != null) {
            Matrix rotationMatrix = new Matrix();
            // A 180-degree turn of the top perforation gives the bottom edge, so a single resource
            // serves both borders.
            rotationMatrix.postRotate(180);

            // Copies the full bitmap with the rotation applied, with filtering enabled; the source
            // bitmap used by topDrawable is left as is.
            Bitmap rotatedBitmap = Bitmap.createBitmap(topDrawable.getBitmap(), 0, 0, topDrawable.getBitmap().getWidth(), topDrawable.getBitmap().getHeight(), rotationMatrix, true);
            bottomDrawable = new BitmapDrawable(getResources(), rotatedBitmap);

            // Repeating only along X tiles the perforation across the full width of each border
            // view, whatever its size.
            topDrawable.setTileModeX(Shader.TileMode.REPEAT);
            bottomDrawable.setTileModeX(Shader.TileMode.REPEAT);

            ImageView topBorder = rootView.findViewById(R.id.couponTopImage);
            ImageView bottomBorder = rootView.findViewById(R.id.couponBottomImage);

            topBorder.setBackground(topDrawable);
            bottomBorder.setBackground(bottomDrawable);
        }

        // let's render the header
        renderHeader(rootView.findViewById(R.id.headerContainer));

        // Computed once because it decides both whether the strip loads and whether the primary
        // text is forced to white.
        boolean hasStrip = pass.getStrip() != null;

        if (hasStrip) {
            ImageView strip = rootView.findViewById(R.id.strip);
            AssetLoader.loadImage(pass.getStrip(), strip);
        }

        if (pass.getPrimaryFields() != null && !pass.getPrimaryFields().isEmpty()) {
            PassbookField primaryField = pass.getPrimaryFields().get(0);
            TextView primaryFieldLabel = rootView.findViewById(R.id.primaryFieldLabel);

            if (primaryField.getLabel() != null) {
                primaryFieldLabel.setText(primaryField.getLabel());

                // Over a strip image the label is always white, and the pass label color is used
                // only when there is no strip.
                if (hasStrip) {
                    primaryFieldLabel.setTextColor(Color.WHITE);
                } else if (pass.getLabelColor() != null) {
                    primaryFieldLabel.setTextColor(PassbookUtils.getPassbookColor(pass.getLabelColor()));
                }
            } else {
                primaryFieldLabel.setVisibility(View.GONE);
            }

            // the primary value
            TextView primaryFieldValue = rootView.findViewById(R.id.primaryFieldValue);

            if (primaryField.getValue() != null) {
                primaryFieldValue.setText(primaryField.getValue());

                if (hasStrip) {
                    primaryFieldValue.setTextColor(Color.WHITE);
                } else if (pass.getForegroundColor() != null) {
                    primaryFieldValue.setTextColor(PassbookUtils.getPassbookColor(pass.getForegroundColor()));
                }
            } else {
                primaryFieldValue.setVisibility(View.GONE);
            }
        } else {
            rootView.findViewById(R.id.primaryFieldLabel).setVisibility(View.GONE);
            rootView.findViewById(R.id.primaryFieldValue).setVisibility(View.GONE);
        }

        // Secondary fields come first, then auxiliary fields, and the result is laid out as one
        // list. A null list adds nothing, and the block is hidden only when both lists are null or
        // empty.
        List<PassbookField> allFields = new ArrayList<>();

        if (pass.getSecondaryFields() != null) {
            allFields.addAll(pass.getSecondaryFields());
        }

        if (pass.getAuxiliaryFields() != null) {
            allFields.addAll(pass.getAuxiliaryFields());
        }

        if (allFields.size() > 0) {
            LinearLayout secondaryFields = rootView.findViewById(R.id.secondaryFields);

            LinearLayout secondaryLayout = new LinearLayout(getActivity());
            secondaryLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            secondaryLayout.setOrientation(LinearLayout.HORIZONTAL);
            secondaryFields.addView(secondaryLayout);

            // Same two-per-row layout as in the boarding pass. Indexes run over the merged list,
            // so an auxiliary field can share a row with the last secondary field.
            for (int i = 0; i < allFields.size(); i++) {
                PassbookField passbookField = allFields.get(i);
                View field = createPassbookField(passbookField, inflater, secondaryLayout);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) field.getLayoutParams();
                // Example with 2 secondary and 1 auxiliary field: the merged size is 3, so the
                // auxiliary field at index 2 sits alone in the second row with weight 1.
                layoutParams.weight = i % 2 == 0 && i == allFields.size() - 1 ? 1F : .5F;

                secondaryLayout.addView(field);

                if (i % 2 != 0 && i < allFields.size() - 1) {
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.passbook_margin), metrics);

                    LinearLayout.LayoutParams secondaryLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    secondaryLayoutParams.topMargin = margin / 2;

                    secondaryLayout = new LinearLayout(getActivity());
                    secondaryLayout.setLayoutParams(secondaryLayoutParams);
                    secondaryLayout.setOrientation(LinearLayout.HORIZONTAL);
                    secondaryFields.addView(secondaryLayout);
                }
            }
        } else {
            // Only the secondaryFields container is touched here, whether it is hidden or filled;
            // auxiliary fields never get a container of their own in this style.
            rootView.findViewById(R.id.secondaryFields).setVisibility(View.GONE);
        }

        // the barcode
        renderBarcode(rootView);

        // let's render the background color
        PassbookUtils.handleBackgroundColor(pass, rootView);

        // The barcode and background steps mirror the other styles, so every pass type ends with
        // the same two calls.
        return rootView;
    }

    /**
     * Lays out an event ticket. Whether the pass has a background image decides where the
     * secondary fields go, whether a thumbnail appears, and whether the strip loads. The primary
     * field shows its value only, with no label.
     */
    private View renderEventTicket(LayoutInflater inflater, ViewGroup container) throws ExecutionException, InterruptedException, ParseException {

        View rootView = inflater.inflate(R.layout.notificare_passbook_style_event_ticket, container, false);

        // Read once and used in four places below: the background view, the thumbnail, the strip,
        // and the choice of secondary container.
        boolean hasBackground = pass.getBackground() != null;

        if (hasBackground) {
            ImageView background = rootView.findViewById(R.id.background);
            AssetLoader.loadImage(pass.getBackground(), background);
        } else {
            rootView.findViewById(R.id.background).setVisibility(View.GONE);
        }

        // header
        renderHeader(rootView.findViewById(R.id.headerContainer));

        if (pass.getPrimaryFields() != null && !pass.getPrimaryFields().isEmpty()) {
            PassbookField primaryField = pass.getPrimaryFields().get(0);

            // the primary value
            TextView primaryFieldValue = rootView.findViewById(R.id.primaryFieldValue);

            if (primaryField.getValue() != null) {
                primaryFieldValue.setText(primaryField.getValue());
                // The value turns white when the pass has a strip, whether or not the strip is
                // loaded below (it only loads without a background).
                if (pass.getStrip() != null) {
                    primaryFieldValue.setTextColor(Color.WHITE);
                } else if (pass.getForegroundColor() != null) {
                    primaryFieldValue.setTextColor(PassbookUtils.getPassbookColor(pass.getForegroundColor()));
                }
            } else {
                primaryFieldValue.setVisibility(View.GONE);
            }
        } else {
            rootView.findViewById(R.id.primaryFieldValue).setVisibility(View.GONE);
        }

        // The thumbnail needs both a background and a thumbnail image. A thumbnail on a pass
        // without a background is hidden.
        if (hasBackground && pass.getThumbnail() != null) {
            ImageView thumbnail = rootView.findViewById(R.id.thumbnail);
            AssetLoader.loadImage(pass.getThumbnail(), thumbnail);
        } else {
            rootView.findViewById(R.id.thumbnail).setVisibility(View.GONE);
        }

        // Without a background the strip view is loaded, and this call is made even when
        // pass.getStrip() is null.
        if (!hasBackground) {
            ImageView strip = rootView.findViewById(R.id.strip);
            AssetLoader.loadImage(pass.getStrip(), strip);
        }

        if (pass.getSecondaryFields() != null && pass.getSecondaryFields().size() > 0) {
            // With a background, secondary fields go into the secondaryFieldsInStrip container;
            // otherwise they go into secondaryFields.
            LinearLayout secondaryFields = rootView.findViewById(hasBackground ? R.id.secondaryFieldsInStrip : R.id.secondaryFields);

            LinearLayout secondaryLayout = new LinearLayout(getActivity());
            secondaryLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            secondaryLayout.setOrientation(LinearLayout.HORIZONTAL);
            secondaryFields.addView(secondaryLayout);

            for (int i = 0; i < pass.getSecondaryFields().size(); i++) {
                PassbookField passbookField = pass.getSecondaryFields().get(i);
                View field = createPassbookField(passbookField, inflater, secondaryLayout);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) field.getLayoutParams();
                layoutParams.weight = i % 2 == 0 && i == pass.getSecondaryFields().size() - 1 ? 1F : .5F;

                secondaryLayout.addView(field);

                if (i % 2 != 0 && i < pass.getSecondaryFields().size() - 1) {
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.passbook_margin), metrics);

                    LinearLayout.LayoutParams secondaryLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    secondaryLayoutParams.topMargin = margin / 2;

                    secondaryLayout = new LinearLayout(getActivity());
                    secondaryLayout.setLayoutParams(secondaryLayoutParams);
                    secondaryLayout.setOrientation(LinearLayout.HORIZONTAL);
                    secondaryFields.addView(secondaryLayout);
                }
            }
        } else {
            // Hides the same container the branch above would have filled, chosen by the same
            // hasBackground test.
            rootView.findViewById(hasBackground ? R.id.secondaryFieldsInStrip : R.id.secondaryFields).setVisibility(View.GONE);
        }

        // Auxiliary fields always use the auxiliaryFields container, whether or not there is a
        // background, and follow the same two-per-row pairing.
        if (pass.getAuxiliaryFields() != null && pass.getAuxiliaryFields().size() > 0) {
            LinearLayout auxiliaryFields = rootView.findViewById(R.id.auxiliaryFields);

            LinearLayout auxiliaryLayout = new LinearLayout(getActivity());
            auxiliaryLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            auxiliaryLayout.setOrientation(LinearLayout.HORIZONTAL);
            auxiliaryFields.addView(auxiliaryLayout);

            for (int i = 0; i < pass.getAuxiliaryFields().size(); i++) {
                PassbookField passbookField = pass.getAuxiliaryFields().get(i);
                View field = createPassbookField(passbookField, inflater, auxiliaryLayout);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) field.getLayoutParams();
                layoutParams.weight = i % 2 == 0 && i == pass.getAuxiliaryFields().size() - 1 ? 1F : .5F;

                auxiliaryLayout.addView(field);

                if (i % 2 != 0 && i < pass.getAuxiliaryFields().size() - 1) {
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.passbook_margin), metrics);

                    LinearLayout.LayoutParams auxiliaryLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    auxiliaryLayoutParams.topMargin = margin / 2;

                    auxiliaryLayout = new LinearLayout(getActivity());
                    auxiliaryLayout.setLayoutParams(auxiliaryLayoutParams);
                    auxiliaryLayout.setOrientation(LinearLayout.HORIZONTAL);
                    auxiliaryFields.addView(auxiliaryLayout);
                }
            }
        } else {
            rootView.findViewById(R.id.auxiliaryFields).setVisibility(View.GONE);
        }

        // let's render the barcode
        renderBarcode(rootView);

        // render the background color
        PassbookUtils.handleBackgroundColor(pass, rootView);

        // The barcode and background color are applied after all fields, as in every other style.
        return rootView;
    }

    /**
     * Lays out a generic pass: header, one labelled primary field, an optional thumbnail, then
     * secondary and auxiliary fields arranged by barcode shape, then barcode and background.
     */
    private View renderGeneric(LayoutInflater inflater, ViewGroup container) throws
            ExecutionException, InterruptedException, ParseException {

        View rootView = inflater.inflate(R.layout.notificare_passbook_style_generic, container, false);

        // header
        renderHeader(rootView.findViewById(R.id.headerContainer));

        if (pass.getPrimaryFields() != null && !pass.getPrimaryFields().isEmpty()) {
            PassbookField primaryField = pass.getPrimaryFields().get(0);
            TextView primaryFieldLabel = rootView.findViewById(R.id.primaryFieldLabel);

            if (primaryField.getLabel() != null) {
                primaryFieldLabel.setText(primaryField.getLabel());

                if (pass.getLabelColor() != null) {
                    primaryFieldLabel.setTextColor(PassbookUtils.getPassbookColor(pass.getLabelColor()));
                }
            } else {
                primaryFieldLabel.setVisibility(View.GONE);
            }

            // the primary value
            TextView primaryFieldValue = rootView.findViewById(R.id.primaryFieldValue);

            if (primaryField.getValue() != null) {
                primaryFieldValue.setText(primaryField.getValue());
                if (pass.getForegroundColor() != null) {
                    primaryFieldValue.setTextColor(PassbookUtils.getPassbookColor(pass.getForegroundColor()));
                }
            } else {
                primaryFieldValue.setVisibility(View.GONE);
            }
        } else {
            rootView.findViewById(R.id.primaryFieldLabel).setVisibility(View.GONE);
            rootView.findViewById(R.id.primaryFieldValue).setVisibility(View.GONE);
        }

        // Unlike the event ticket, the thumbnail here depends only on the pass having one.
        if (pass.getThumbnail() != null) {
            ImageView thumbnail = rootView.findViewById(R.id.thumbnail);
            AssetLoader.loadImage(pass.getThumbnail(), thumbnail);
        } else {
            rootView.findViewById(R.id.thumbnail).setVisibility(View.GONE);
        }

        // When PassbookUtils.isSquareBarcode reports true, secondary and auxiliary fields fill
        // separate containers; otherwise they are merged into secondaryFields and the auxiliary
        // container is hidden.
        if (PassbookUtils.isSquareBarcode(pass)) {
            if (pass.getSecondaryFields() != null && pass.getSecondaryFields().size() > 0) {
                LinearLayout secondaryFields = rootView.findViewById(R.id.secondaryFields);

                LinearLayout secondaryLayout = new LinearLayout(getActivity());
                secondaryLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                secondaryLayout.setOrientation(LinearLayout.HORIZONTAL);
                secondaryFields.addView(secondaryLayout);

                for (int i = 0; i < pass.getSecondaryFields().size(); i++) {
                    PassbookField passbookField = pass.getSecondaryFields().get(i);
                    View field = createPassbookField(passbookField, inflater, secondaryLayout);

                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) field.getLayoutParams();
                    // Same weighting as elsewhere: with 1 secondary field, index 0 is both even
                    // and last, so it takes weight 1 and fills the row.
                    layoutParams.weight = i % 2 == 0 && i == pass.getSecondaryFields().size() - 1 ? 1F : .5F;

                    secondaryLayout.addView(field);

                    if (i % 2 != 0 && i < pass.getSecondaryFields().size() - 1) {
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.passbook_margin), metrics);

                        LinearLayout.LayoutParams secondaryLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        secondaryLayoutParams.topMargin = margin / 2;

                        secondaryLayout = new LinearLayout(getActivity());
                        secondaryLayout.setLayoutParams(secondaryLayoutParams);
                        secondaryLayout.setOrientation(LinearLayout.HORIZONTAL);
                        secondaryFields.addView(secondaryLayout);
                    }
                }
            } else {
                rootView.findViewById(R.id.secondaryFields).setVisibility(View.GONE);
            }

            if (pass.getAuxiliaryFields() != null && pass.getAuxiliaryFields().size() > 0) {
                LinearLayout auxiliaryFields = rootView.findViewById(R.id.auxiliaryFields);

                LinearLayout auxiliaryLayout = new LinearLayout(getActivity());
                auxiliaryLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                auxiliaryLayout.setOrientation(LinearLayout.HORIZONTAL);
                auxiliaryFields.addView(auxiliaryLayout);

                for (int i = 0; i < pass.getAuxiliaryFields().size(); i++) {
                    PassbookField passbookField = pass.getAuxiliaryFields().get(i);
                    View field = createPassbookField(passbookField, inflater, auxiliaryLayout);

                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) field.getLayoutParams();
                    layoutParams.weight = i % 2 == 0 && i == pass.getAuxiliaryFields().size() - 1 ? 1F : .5F;

                    auxiliaryLayout.addView(field);

                    // A follow-up row is only created while fields remain, so the auxiliary
                    // container never ends with an empty row.
                    if (i % 2 != 0 && i < pass.getAuxiliaryFields().size() - 1) {
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.passbook_margin), metrics);

                        LinearLayout.LayoutParams auxiliaryLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        auxiliaryLayoutParams.topMargin = margin / 2;

                        auxiliaryLayout = new LinearLayout(getActivity());
                        auxiliaryLayout.setLayoutParams(auxiliaryLayoutParams);
                        auxiliaryLayout.setOrientation(LinearLayout.HORIZONTAL);
                        auxiliaryFields.addView(auxiliaryLayout);
                    }
                }
            } else {
                rootView.findViewById(R.id.auxiliaryFields).setVisibility(View.GONE);
            }
        } else {
            // Same secondary-then-auxiliary merge as the coupon and store card.
            List<PassbookField> allFields = new ArrayList<>();

            if (pass.getSecondaryFields() != null) {
                allFields.addAll(pass.getSecondaryFields());
            }

            if (pass.getAuxiliaryFields() != null) {
                allFields.addAll(pass.getAuxiliaryFields());
            }

            if (allFields.size() > 0) {
                LinearLayout secondaryFields = rootView.findViewById(R.id.secondaryFields);

                LinearLayout secondaryLayout = new LinearLayout(getActivity());
                secondaryLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                secondaryLayout.setOrientation(LinearLayout.HORIZONTAL);
                secondaryFields.addView(secondaryLayout);

                for (int i = 0; i < allFields.size(); i++) {
                    PassbookField passbookField = allFields.get(i);
                    View field = createPassbookField(passbookField, inflater, secondaryLayout);

                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) field.getLayoutParams();
                    layoutParams.weight = i % 2 == 0 && i == allFields.size() - 1 ? 1F : .5F;

                    secondaryLayout.addView(field);

                    if (i % 2 != 0 && i < allFields.size() - 1) {
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.passbook_margin), metrics);

                        LinearLayout.LayoutParams secondaryLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        secondaryLayoutParams.topMargin = margin / 2;

                        secondaryLayout = new LinearLayout(getActivity());
                        secondaryLayout.setLayoutParams(secondaryLayoutParams);
                        secondaryLayout.setOrientation(LinearLayout.HORIZONTAL);
                        secondaryFields.addView(secondaryLayout);
                    }
                }
            } else {
                rootView.findViewById(R.id.secondaryFields).setVisibility(View.GONE);
            }

            // Hidden every time in this branch, because its fields have already been placed in
            // secondaryFields above.
            rootView.findViewById(R.id.auxiliaryFields).setVisibility(View.GONE);
        }

        // let's render the barcode.
        renderBarcode(rootView);

        // let's render the background color
        PassbookUtils.handleBackgroundColor(pass, rootView);

        return rootView;
    }

    /**
     * Lays out a store card. The steps match renderCoupon minus the perforated borders: header,
     * optional strip with white primary text, merged secondary and auxiliary fields, barcode,
     * background.
     */
    private View renderStoreCard(LayoutInflater inflater, ViewGroup container) throws ExecutionException, InterruptedException, ParseException {

        View rootView = inflater.inflate(R.layout.notificare_passbook_style_store_card, container, false);

        // let's render the header
        renderHeader(rootView.findViewById(R.id.headerContainer));

        // When true, the strip image is loaded and both primary label and value are forced to
        // white, overriding the pass colors.
        boolean hasStrip = pass.getStrip() != null;

        if (hasStrip) {
            ImageView strip = rootView.findViewById(R.id.strip);
            AssetLoader.loadImage(pass.getStrip(), strip);
        }

        if (pass.getPrimaryFields() != null && !pass.getPrimaryFields().isEmpty()) {
            PassbookField primaryField = pass.getPrimaryFields().get(0);
            TextView primaryFieldLabel = rootView.findViewById(R.id.primaryFieldLabel);

            if (primaryField.getLabel() != null) {
                primaryFieldLabel.setText(primaryField.getLabel());

                if (hasStrip) {
                    primaryFieldLabel.setTextColor(Color.WHITE);
                } else if (pass.getLabelColor() != null) {
                    primaryFieldLabel.setTextColor(PassbookUtils.getPassbookColor(pass.getLabelColor()));
                }
            } else {
                primaryFieldLabel.setVisibility(View.GONE);
            }

            // the primary value
            TextView primaryFieldValue = rootView.findViewById(R.id.primaryFieldValue);

            if (primaryField.getValue() != null) {
                primaryFieldValue.setText(primaryField.getValue());

                if (hasStrip) {
                    primaryFieldValue.setTextColor(Color.WHITE);
                } else if (pass.getForegroundColor() != null) {
                    primaryFieldValue.setTextColor(PassbookUtils.getPassbookColor(pass.getForegroundColor()));
                }
            } else {
                primaryFieldValue.setVisibility(View.GONE);
            }
        } else {
            rootView.findViewById(R.id.primaryFieldLabel).setVisibility(View.GONE);
            rootView.findViewById(R.id.primaryFieldValue).setVisibility(View.GONE);
        }

        // Merged in the same order as the coupon, secondary before auxiliary, into the single
        // secondaryFields container.
        List<PassbookField> allFields = new ArrayList<>();

        if (pass.getSecondaryFields() != null) {
            allFields.addAll(pass.getSecondaryFields());
        }

        if (pass.getAuxiliaryFields() != null) {
            allFields.addAll(pass.getAuxiliaryFields());
        }

        if (allFields.size() > 0) {
            LinearLayout secondaryFields = rootView.findViewById(R.id.secondaryFields);

            LinearLayout secondaryLayout = new LinearLayout(getActivity());
            secondaryLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            secondaryLayout.setOrientation(LinearLayout.HORIZONTAL);
            secondaryFields.addView(secondaryLayout);

            for (int i = 0; i < allFields.size(); i++) {
                PassbookField passbookField = allFields.get(i);
                View field = createPassbookField(passbookField, inflater, secondaryLayout);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) field.getLayoutParams();
                // A lone trailing field at an even index, for example the fifth of five, spans the
                // whole row with weight 1; all others take 0.5.
                layoutParams.weight = i % 2 == 0 && i == allFields.size() - 1 ? 1F : .5F;

                secondaryLayout.addView(field);

                if (i % 2 != 0 && i < allFields.size() - 1) {
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.passbook_margin), metrics);

                    LinearLayout.LayoutParams secondaryLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    secondaryLayoutParams.topMargin = margin / 2;

                    secondaryLayout = new LinearLayout(getActivity());
                    secondaryLayout.setLayoutParams(secondaryLayoutParams);
                    secondaryLayout.setOrientation(LinearLayout.HORIZONTAL);
                    secondaryFields.addView(secondaryLayout);
                }
            }
        } else {
            // With no secondary or auxiliary fields at all, the container is hidden so it adds no
            // height.
            rootView.findViewById(R.id.secondaryFields).setVisibility(View.GONE);
        }

        // let's render the barcode.
        renderBarcode(rootView);

        // let's render the background color
        PassbookUtils.handleBackgroundColor(pass, rootView);

        return rootView;
    }

    /**
     * Fills a style's header: logo image, logo text in the foreground color, and a single row of
     * header fields sharing the width. Each missing part is hidden. Header fields are inflated
     * with the stored layoutInflater field.
     */
    private void renderHeader(View headerContainer) throws ParseException {
        // let's render the logo
        if (pass.getLogo() == null) {
            // No logo hides the view, so the logo text and fields can use the space.
            headerContainer.findViewById(R.id.logo).setVisibility(View.GONE);
        } else {
            AssetLoader.loadImage(pass.getLogo(), headerContainer.findViewById(R.id.logo));
        }

        // let's render the logo text
        if (pass.getLogoText() != null && !pass.getLogoText().isEmpty()) {
            // An empty logo text string is treated like a missing one and hides the view.
            TextView logoText = headerContainer.findViewById(R.id.logoText);
            logoText.setText(pass.getLogoText());

            if (pass.getForegroundColor() != null) {
                logoText.setTextColor(PassbookUtils.getPassbookColor(pass.getForegroundColor()));
            }
        } else {
            headerContainer.findViewById(R.id.logoText).setVisibility(View.GONE);
        }

        if (pass.getHeaderFields() != null && !pass.getHeaderFields().isEmpty()) {
            // Splits the width evenly, rounded down to two decimals. With 3 fields: 1/3 = 0.333…,
            // times 100 gives 33.33, floor gives 33, divided by 100 gives 0.33 each. One field
            // gets 1.0.
            float fieldWeight = (float) Math.floor((1F / pass.getHeaderFields().size()) * 100.0F) / 100F;
            LinearLayout headerFields = headerContainer.findViewById(R.id.headerFields);

            for (PassbookField passbookField : pass.getHeaderFields()) {
                // Depends on onCreateView having stored layoutInflater before any render method
                // calls renderHeader.
                View field = createPassbookField(passbookField, layoutInflater, headerFields);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) field.getLayoutParams();
                layoutParams.weight = fieldWeight;

                headerFields.addView(field);
            }
        } else {
            // A null or empty header list hides the headerFields container so it adds no blank
            // space.
            headerContainer.findViewById(R.id.headerFields).setVisibility(View.GONE);
        }
    }

    /**
     * Renders the barcode through the ViewStub in rootView. A ViewStub can be inflated only once,
     * so this must run at most once per root view. With null or no barcodes the stub stays
     * uninflated.
     */
    private void renderBarcode(View rootView) throws ExecutionException, InterruptedException {
        // Only the first barcode in the list is shown; any others are ignored.
        if (pass.getBarcodes() != null && !pass.getBarcodes().isEmpty()) {
            PassbookBarcode barcode = pass.getBarcodes().get(0);

            ViewStub barcodeStub = rootView.findViewById(R.id.barcodeStub);
            // The stub's layout resource is set before inflate, choosing the square or the
            // rectangular barcode layout by PassbookUtils.isSquareBarcode.
            barcodeStub.setLayoutResource(PassbookUtils.isSquareBarcode(pass) ? R.layout.notificare_passbook_barcode_square : R.layout.notificare_passbook_barcode_rectangular);
            View barcodeLayout = barcodeStub.inflate();

            ImageView barcodeImageView = barcodeLayout.findViewById(R.id.barcode);
            TextView barcodeTextView = barcodeLayout.findViewById(R.id.barcodeText);

            // The path segment defaults to "qr". It stays "qr" for QR and for any format not
            // matched below, including a null format.
            String format = "qr";
            if (barcode.getFormat() != PassbookBarcode.Format.PKBarcodeFormatQR) {
                if (barcode.getFormat() == PassbookBarcode.Format.PKBarcodeFormatAztec) {
                    format = "aztec";
                } else if (barcode.getFormat() == PassbookBarcode.Format.PKBarcodeFormatCode128) {
                    format = "code128";
                } else if (barcode.getFormat() == PassbookBarcode.Format.PKBarcodeFormatPDF417) {
                    format = "pdf417";
                }
            }

            // Both branches request the barcode image the same way; an expired pass replaces the
            // text under the image with the expired message and passes an extra argument of 50 to
            // the loader.
            if (PassbookUtils.isExpiredPass(pass)) {

                // The image URL is the push API base URL followed by /pass/barcode/, the format
                // segment and the barcode message, in that order.
                String url = String.format("%s/pass/barcode/%s/%s", Notificare.shared().getPushApiBaseUrl(), format, barcode.getMessage());
                AssetLoader.loadImage(url, barcodeImageView, 50);

                // The expired message is shown whether or not the barcode has alt text.
                barcodeTextView.setText(R.string.notificare_passbook_expired_pass);

            } else {

                String url = String.format("%s/pass/barcode/%s/%s", Notificare.shared().getPushApiBaseUrl(), format, barcode.getMessage());
                AssetLoader.loadImage(url, barcodeImageView);

                // Without alt text the text view is hidden rather than left empty.
                if (barcode.hasAltText()) {
                    barcodeTextView.setText(barcode.getAltText());
                } else {
                    barcodeTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds one label/value view for a field. It is not attached: the container is passed to
     * inflate only so the root gets LayoutParams of the container's type, which lets callers cast
     * getLayoutParams to LinearLayout.LayoutParams, set a weight, then add the view themselves.
     */
    private View createPassbookField(PassbookField passbookField, LayoutInflater inflater, ViewGroup container) throws ParseException {
        // With attachToRoot false, the returned view has no parent, so every caller must add it to
        // a container exactly once.
        View view = inflater.inflate(R.layout.notificare_passbook_field, container, false);
        // The tag holds the field's label, which may be null.
        view.setTag(passbookField.getLabel());

        TextView textViewLabel = view.findViewById(R.id.labelView);
        TextView textViewValue = view.findViewById(R.id.valueView);

        // Alignment applies to both texts; a field with no alignment, or any other one, keeps the
        // gravity set in the field layout.
        if (passbookField.getTextAlignment() == PassbookField.TextAlignment.PKTextAlignmentLeft) {
            textViewLabel.setGravity(Gravity.START);
            textViewValue.setGravity(Gravity.START);
        } else if (passbookField.getTextAlignment() == PassbookField.TextAlignment.PKTextAlignmentCenter) {
            textViewLabel.setGravity(Gravity.CENTER_HORIZONTAL);
            textViewValue.setGravity(Gravity.CENTER_HORIZONTAL);
        } else if (passbookField.getTextAlignment() == PassbookField.TextAlignment.PKTextAlignmentRight) {
            textViewLabel.setGravity(Gravity.END);
            textViewValue.setGravity(Gravity.END);
        }

        // Labels are shown in capitals and bold, while the stored label text is left unchanged.
        textViewLabel.setText(passbookField.getLabel());
        textViewLabel.setAllCaps(true);
        textViewLabel.setTypeface(textViewLabel.getTypeface(), Typeface.BOLD);
        if (pass.getLabelColor() != null) {
            textViewLabel.setTextColor(PassbookUtils.getPassbookColor(pass.getLabelColor()));
        }

        // An attributed value takes precedence and is parsed as HTML through Html.fromHtml;
        // otherwise the formatted value is shown as plain text.
        if (passbookField.getAttributedValue() != null) {
            textViewValue.setText(Html.fromHtml(passbookField.getAttributedValue()));
        } else {
            textViewValue.setText(passbookField.getFormattedValue());
        }

        // Values use the pass foreground color; when it is null, the layout's text color stays.
        if (pass.getForegroundColor() != null) {
            textViewValue.setTextColor(PassbookUtils.getPassbookColor(pass.getForegroundColor()));
        }

        return view;
    }

}
