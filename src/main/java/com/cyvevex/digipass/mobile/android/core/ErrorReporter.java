package com.cyvevex.digipass.mobile.android.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

import app.ui.config.ThemeValues;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;

/**
 * This class provides a standard way to report errors by showing them in a dialog. Messages of
 * {@link ControllerException} instances are shown as they are, other exceptions are described by class and message.
 */
public class ErrorReporter implements ThemeValues {

    public static void showError(final Throwable throwable) {
        // Posts to the UI thread of the activity current now, while the builder reads the current
        // activity again when it runs, which may by then be a different one.
        DPMobileApplication.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(DPMobileApplication.getCurrentActivity());
                    builder.setMessage(buildErrorMessage(throwable));
                    // Cancelling the dialog rethrows the original problem as an Error on the UI
                    // thread.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            throw new Error(throwable);
                        }
                    });
                    builder.show();
                } catch (final Throwable catchedThrowable) {
                    Log.e("ErrorReporter", buildErrorMessage(throwable), catchedThrowable);
                }
            }
        });
    }

    /**
     * Walks the cause chain and prints one paragraph per throwable, separated by a blank line. For
     * an IOException wrapped in a ControllerException "Load failed", the text is "Load failed", a
     * blank line, then "An unexpected error occurred: java.io.IOException".
     */
    public static String buildErrorMessage(final Throwable t) {
        boolean firstThrowable = true;
        Throwable throwable = t;
        final StringBuffer errorMessage = new StringBuffer();
        do {
            final StringBuffer buffer = new StringBuffer();
            if (throwable instanceof ControllerException) {
                final ControllerException controllerException = (ControllerException) throwable;
                // A ControllerException message is shown as it is, so a null message appears as
                // "null".
                buffer.append(controllerException.getMessage());
                throwable = controllerException.getCause();
            } else {
                buffer.append("An unexpected error occurred: ");
                buffer.append(throwable.getClass().getName());
                // The separator and message are left out when the message is null or empty.
                if (!TextUtils.isEmpty(throwable.getMessage())) {
                    buffer.append(" - ");
                    buffer.append(throwable.getMessage());
                }
                throwable = throwable.getCause();
            }
            if (!firstThrowable) {
                errorMessage.append("\n\n");
            }
            errorMessage.append(buffer.toString());
            firstThrowable = false;

        } while (throwable != null);
        return errorMessage.toString();
    }

    public static void logDebug(final Object caller, final String message) {
        // Intentionally empty
    }
}
