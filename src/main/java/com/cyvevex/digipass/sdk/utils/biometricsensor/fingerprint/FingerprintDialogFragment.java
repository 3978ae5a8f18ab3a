/*
 * Builds the fingerprint dialog entirely in code from a BiometricSensorConfig: a title row with an
 * optional logo, a status line and a button row with a cancel button and an optional fallback
 * button. Button clicks and lifecycle events are forwarded to the FingerprintController passed in,
 * which owns the authentication session. Closing the view cancels authentication through the
 * controller, and resuming closes the dialog if the controller reports no session running.
 * showStatusMessage is the controller's way to display sensor feedback; each message hides itself
 * after two seconds unless a newer one arrived.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor.fingerprint;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorConfig;

@SuppressWarnings("deprecation")
@Deprecated
public class FingerprintDialogFragment extends DialogFragment
{
    private TextView statusText;
    private FingerprintController listener;
    private BiometricSensorConfig config;
    /**
     * Time of the most recent status message, read by the delayed hide task to tell whether a
     * newer message has replaced the one it was scheduled for.
     */
    private long lastStatusTime = 0;

    public FingerprintDialogFragment(FingerprintController listener, BiometricSensorConfig config)
    {
        this.listener = listener;
        this.config = config;
    }

    /**
     * Converts density-independent pixels using the current display density and truncates the
     * result, e.g. 24 dp at density 2.0 gives 48 px.
     */
    private int dpToPx(int dp)
    {
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /**
     * statusText is assigned in onCreateView, so this relies on the view having been created
     * before the controller reports sensor events.
     */
    public void showStatusMessage(String msg)
    {
        lastStatusTime = System.currentTimeMillis();
        statusText.setText(msg);
        statusText.setContentDescription(msg);
        statusText.setVisibility(View.VISIBLE);
        // The status is announced to accessibility services and, after a 100 ms delay, given focus
        // so screen readers read the new message.
        statusText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        statusText.setFocusable(true);
        statusText.setFocusableInTouchMode(true);
        statusText.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                statusText.requestFocus();
            }
        }, 100);

        statusText.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Example: messages at 0 ms and 1500 ms; the first task runs at 2000 ms, sees only
                // 500 ms since the newer message and leaves it shown; the second task runs at 3500
                // ms, sees 2000 ms and hides it.
                if (System.currentTimeMillis() - lastStatusTime >= 2000)
                {
                    statusText.setVisibility(View.INVISIBLE);
                }
            }
        }, 2000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes, so listener and config stay
        // set when the dialog is re-created.
        setRetainInstance(true);
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The title bar must be removed before the dialog receives its content view, which is why
        // this is done at the start of onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Touching outside does not close the dialog; it closes only through its buttons, back
        // navigation or the controller.
        this.getDialog().setCanceledOnTouchOutside(false);

        LinearLayout mainLayout = new LinearLayout(getActivity());

        ViewGroup.LayoutParams mainLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams(mainLayoutParams);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(config.getBackgroundColor());

        RelativeLayout titleAndImagelayout = new RelativeLayout(getActivity());

        LinearLayout.LayoutParams titleAndImagelayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int lateralMargin = dpToPx(24);

        titleAndImagelayoutParams.setMargins(lateralMargin, dpToPx(12), lateralMargin, 0);
        titleAndImagelayout.setLayoutParams(titleAndImagelayoutParams);

        ImageView logoImageView = new ImageView(getActivity());
        // A generated id lets the title be placed after the logo with END_OF even though the views
        // are not inflated from XML.
        logoImageView.setId(View.generateViewId());

        if (config.isLogoVisible())
        {
            // The logo is looked up by drawable name in the app package at runtime; a name with no
            // matching drawable gives id 0.
            int id = getActivity().getResources().getIdentifier(config.getLogoName(), "drawable",
                    getActivity().getPackageName());
            logoImageView.setImageResource(id);
            int maxSize = dpToPx(40);
            logoImageView.setMaxHeight(maxSize);
            logoImageView.setMaxWidth(maxSize);
            logoImageView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int padding = dpToPx(20);
            logoParams.setMargins(0, 0, padding, padding);
            logoParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            logoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            logoImageView.setLayoutParams(logoParams);
            titleAndImagelayout.addView(logoImageView);
        }
        else
        {
            // A hidden logo is never added to the layout; the title's END_OF rule then refers to a
            // view outside it.
            logoImageView.setVisibility(View.GONE);
        }

        TextView titleTextView = new TextView(getActivity());

        titleTextView.setTextColor(config.getTextColor());
        titleTextView.setText(config.getTitle());
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        RelativeLayout.LayoutParams paramsTitleTextView = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsTitleTextView.addRule(RelativeLayout.END_OF, logoImageView.getId());
        titleTextView.setLayoutParams(paramsTitleTextView);

        titleAndImagelayout.addView(titleTextView);

        RelativeLayout buttonLayout = new RelativeLayout(getActivity());

        RelativeLayout.LayoutParams paramsButtonLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int paddingBtn = dpToPx(12);
        paramsButtonLayout.setMargins(paddingBtn, 0, paddingBtn, paddingBtn);
        buttonLayout.setLayoutParams(paramsButtonLayout);

        buttonLayout.setGravity(Gravity.END);

        Button btnRight;
        // The Material borderless style is referenced only from API 21; older devices get a plain
        // Button.
        if (Build.VERSION.SDK_INT < 21)
        {
            btnRight = new Button(getActivity());
        }
        else
        {
            btnRight = new Button(getActivity(), null, android.R.style.Widget_Material_Button_Borderless);
        }
        // A generated id lets the fallback button be positioned with START_OF relative to this
        // button.
        btnRight.setId(View.generateViewId());
        btnRight.setTextColor(config.getTextColor());
        btnRight.setGravity(Gravity.END);
        btnRight.setMaxWidth(dpToPx(120));
        btnRight.setText(config.getCancelButtonText());
        btnRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        btnRight.setTypeface(null, Typeface.BOLD);
        btnRight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel only asks the controller to dismiss; the dismissal then reaches
                // onDestroyView, which calls listener.cancel() to stop the sensor.
                listener.dismissDialog();
            }
        });

        RelativeLayout.LayoutParams rightButtonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rightButtonParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        rightButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        buttonLayout.addView(btnRight, rightButtonParams);

        Button btnLeft;
        // The fallback button is created only when the config asks for it; otherwise the button
        // row holds the cancel button alone.
        if (config.isFallbackButtonVisible())
        {

            if (Build.VERSION.SDK_INT < 21)
            {
                btnLeft = new Button(getActivity());
            }
            else
            {
                btnLeft = new Button(getActivity(), null, android.R.style.Widget_Material_Button_Borderless);
            }

            btnLeft.setTextColor(config.getTextColor());
            int padding = 0;
            btnLeft.setPaddingRelative(padding, 0, paddingBtn, 0);
            btnLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            btnLeft.setTypeface(null, Typeface.BOLD);
            btnLeft.setGravity(Gravity.END);
            btnLeft.setText(config.getFallbackButtonText());
            btnLeft.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The controller decides what fallback means; FingerprintAuthenticator reports
                    // it as a failure and closes the dialog.
                    listener.onFallback();
                }
            });

            RelativeLayout.LayoutParams leftButtonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            leftButtonParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            leftButtonParams.addRule(RelativeLayout.START_OF, btnRight.getId());
            leftButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
            buttonLayout.addView(btnLeft, leftButtonParams);
        }

        LinearLayout statusTextLayout = new LinearLayout(getActivity());

        // Animates the status line when its visibility changes.
        LayoutTransition trans = new LayoutTransition();
        statusTextLayout.setLayoutTransition(trans);
        statusTextLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams statusParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParam.setMargins(lateralMargin, 0, lateralMargin, 0);

        statusText = new TextView(getActivity());
        // INVISIBLE rather than GONE keeps the status line's height reserved, so showing a message
        // does not resize the dialog.
        statusText.setVisibility(View.INVISIBLE);
        statusText.setTextColor(config.getStatusTextColor());
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        statusTextLayout.addView(statusText);

        // Children are stacked vertically in order: title row, status line, button row.
        mainLayout.addView(titleAndImagelayout);
        mainLayout.addView(statusTextLayout, statusParam);
        mainLayout.addView(buttonLayout);

        return mainLayout;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Any path that closes the dialog stops the authentication, so the sensor does not keep
        // running with no dialog on screen.
        this.listener.cancel();

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // If the session ended while the dialog was paused, for example after success or an error,
        // the dialog closes itself on return.
        if (!listener.isAuthenticating())
        {
            listener.dismissDialog();
        }
    }

}
