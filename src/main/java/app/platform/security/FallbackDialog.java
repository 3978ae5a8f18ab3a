/*
 * Shows a modal PIN entry dialog and blocks the calling thread until the user answers, then
 * returns a status paired with the typed text. generateFallbackCode() resets the shared result,
 * flag, lock and condition. It then shows an InputDialogFragment that keeps a reference back to
 * this object, and waits on the condition. The fragment's validate button and the Enter key call
 * complete() with status 0 and the text. Its cancel button and onPause call cancel(), which
 * completes with status 2 and no text. install() makes one instance the global PIN fallback
 * manager, so each call reuses and overwrites these fields.
 */
package app.platform.security;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.managers.AbstractPinFallbackManager;
import com.cyvevex.dp4mobile.common.models.view.SessionRules;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A simple PIN dialog.
 */
public class FallbackDialog extends AbstractPinFallbackManager {
    /**
     * Answer handed back to the caller: 0 with the typed text when validated, 2 with null when
     * cancelled, and 1 with null if the wait ends without any answer.
     */
    private Map.Entry<Integer, String> result;
    /**
     * Set under the lock by complete(), and tested by the wait loop, so an answer given before the
     * caller starts waiting is still seen and the caller does not block.
     */
    private boolean answered;
    private Lock lock;
    private Condition condition;

    /**
     * Stores the answer, then sets the flag and signals under the lock to release the thread
     * waiting in generateFallbackCode(). It can run more than once for one dialog, for example a
     * validate followed by the onPause of the dismissal, and each run replaces result.
     */
    private void complete(int status, String attempt) {
        result = new AbstractMap.SimpleEntry<Integer, String>(status, attempt);
        lock.lock();
        answered = true;
        condition.signal();
        lock.unlock();
    }

    /**
     * Cancelling always reports status 2 with no text.
     */
    private void cancel() {
        complete(2, null);
    }

    public static void install() {
        AbstractPinFallbackManager.instance = new FallbackDialog();
    }

    @Override
    public Map.Entry<Integer, String> generateFallbackCode(String message, String cancelText, String validateText) {
        // Stays false if the session rules throw, which selects the text password keyboard rather
        // than the numeric one.
        boolean secured = false;
        try {
            secured = SessionRules.isCopyPasteForbidden();
        } catch (RuntimeException e) {
            // Do nothing
        }

        // Status 1 until the dialog gives an answer
        result = new AbstractMap.SimpleEntry<Integer, String>(1, null);

        answered = false;
        // The lock and condition are created before the dialog is shown, so that a button press
        // always finds this call's lock.
        lock = new ReentrantLock();
        condition = lock.newCondition();

        DialogFragment input =
            new InputDialogFragment(message, cancelText, validateText, secured, this);
        // Shown on the current activity's fragment manager; the code below does not go on until
        // complete() has been called.
        input.show(
            DPMobileApplication.getCurrentActivity().getFragmentManager(),
            "fallbackFragment");

        // Loops because await() can wake without a signal. Clicks, key events and onPause are
        // delivered on the main thread, so a call made on that thread would never be released. An
        // interrupt ends the wait with whatever result holds, which is status 1 if nobody
        // answered.
        try {
            lock.lock();
            while (!answered) {
                condition.await();
            }
        } catch (InterruptedException e) {
            // Do nothing
        } finally {
            lock.unlock();
        }

        // Read before the dismissal, whose onPause cancels
        Map.Entry<Integer, String> answer = result;
        input.dismiss();
        return answer;
    }

    /**
     * A fragment containing the PIN input and its features.
     */
    public static class InputDialogFragment extends DialogFragment {
        /**
         * Back reference through which the buttons, the Enter key and onPause report to the
         * waiting caller.
         */
        private FallbackDialog owner;
        private String message;
        private String cancelLabel;
        private String confirmLabel;
        private boolean secureInput;

        /**
         * Converts density-independent pixels to pixels using the screen density, truncating the
         * fraction; at density 2.0, 24 dp gives 48 px.
         */
        private int toPixels(int dp) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
        }

        /**
         * Takes its data directly rather than through an arguments Bundle, which is why the lint
         * rule on fragment constructors is suppressed.
         */
        @SuppressLint("ValidFragment")
        public InputDialogFragment(String message, String cancelLabel, String confirmLabel, boolean secureInput,
                                   FallbackDialog owner) {
            this.message = message;
            this.cancelLabel = cancelLabel;
            this.confirmLabel = confirmLabel;
            this.secureInput = secureInput;
            this.owner = owner;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps this instance, with its constructor-set fields and owner, across configuration
            // changes instead of having it rebuilt.
            setRetainInstance(true);
        }

        @Override
        public void onPause() {
            super.onPause();
            // Any pause, including the dismissal done by generateFallbackCode() or the user
            // leaving the screen, ends the wait as a cancel.
            owner.cancel();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            ViewGroup.LayoutParams layoutParams;

            /* Create root layout */

            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // A touch outside the dialog does not close it.
            getDialog().setCanceledOnTouchOutside(false);

            LinearLayout mainLayout = new LinearLayout(getActivity());
            mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setBackgroundColor(Color.WHITE);

            // Add message view
            RelativeLayout messageLayout = new RelativeLayout(getActivity());
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int marginLateralMessage = this.toPixels(24);
            int marginTopMessage = this.toPixels(12);
            int marginBottomMessage = this.toPixels(6);
            ((LinearLayout.LayoutParams) layoutParams).setMargins(marginLateralMessage, marginTopMessage, marginLateralMessage, 0);
            messageLayout.setLayoutParams(layoutParams);

            TextView messageView = new TextView(getActivity());
            messageView.setTextColor(Color.BLACK);
            messageView.setText(message);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            messageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            messageLayout.addView(messageView);

             /* Create buttons container */

            LinearLayout buttonsContainer = new LinearLayout(getActivity());
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int buttonsMargin = this.toPixels(12);
            ((LinearLayout.LayoutParams) layoutParams).setMargins(buttonsMargin, 0, buttonsMargin, buttonsMargin);
            buttonsContainer.setLayoutParams(layoutParams);
            // Gravity END packs the buttons against the end edge. Validate is added first, so it
            // sits before cancel.
            buttonsContainer.setGravity(Gravity.END);

            /* Create buttons */

            final Button validateButton;
            // Before Lollipop the default button style is used; from Lollipop on, the borderless
            // Material style.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                validateButton = new Button(getActivity());
            } else {
                validateButton = new Button(getActivity(), null, android.R.style.Widget_Material_Button_Borderless);
            }

            validateButton.setTextColor(Color.BLACK);
            // Padding is 12 dp at the start and 24 dp at the end, which widens the gap before the
            // cancel button.
            validateButton.setPadding(buttonsMargin, 0, buttonsMargin * 2, 0);
            validateButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            validateButton.setTypeface(null, Typeface.BOLD);
            validateButton.setText(confirmLabel);
            buttonsContainer.addView(validateButton);

            final Button cancelButton;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                cancelButton = new Button(getActivity());
            } else {
                cancelButton = new Button(getActivity(), null, android.R.style.Widget_Material_Button_Borderless);
            }
            cancelButton.setTextColor(Color.BLACK);
            cancelButton.setText(cancelLabel);
            cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            cancelButton.setTypeface(null, Typeface.BOLD);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    owner.cancel();
                }
            });
            buttonsContainer.addView(cancelButton);

            // Add input text area
            LinearLayout inputContainer = new LinearLayout(getActivity());
            inputContainer.setLayoutTransition(new LayoutTransition());
            inputContainer.setGravity(Gravity.CENTER);
            // This params object is set on the EditText and is later passed again when the input
            // container is added.
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ((LinearLayout.LayoutParams) layoutParams).setMargins(marginLateralMessage, marginTopMessage, marginLateralMessage, marginBottomMessage);

            final EditText input = new EditText(getActivity());
            input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            input.setLayoutParams(layoutParams);
            input.setMaxLines(1);
            // With copy and paste forbidden the field is a numeric password. Otherwise it is a
            // text password with suggestions off. Either way the typed characters are masked.
            input.setInputType(secureInput ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // Text longer than 40 characters is cut to 40.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
            inputContainer.addView(input);
            input.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Enter completes the dialog once, on key down, and is consumed, so the
                    // EditText adds no new line; other keys go on to the EditText.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            owner.complete(0, input.getText().toString());
                        }
                        return true;
                    }
                    return false;
                }
            });

            // Focus the input and show the soft keyboard shortly afterwards
            final InputMethodManager inputMethodManager = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            input.requestFocus();
            // The focus request and the keyboard request are repeated 100 ms later, once the
            // dialog window is showing.
            input.postDelayed(new Runnable() {
                @Override
                public void run() {
                    input.requestFocus();
                    if (inputMethodManager != null) {
                        inputMethodManager.showSoftInput(input, 0);
                    }
                }
            }, 100);

            // Set events to the buttons
            validateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Validating sends the text exactly as typed, even when it is empty.
                    owner.complete(0, input.getText().toString());
                }
            });

            // Add label and input onto the main container

            mainLayout.addView(messageLayout);
            // Added with the same params as the EditText, so the container also gets the
            // 24/12/24/6 dp margins.
            mainLayout.addView(inputContainer, layoutParams);
            mainLayout.addView(buttonsContainer);

            return mainLayout;
        }
    }
}
