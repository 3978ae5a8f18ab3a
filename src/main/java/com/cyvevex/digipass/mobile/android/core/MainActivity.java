package com.cyvevex.digipass.mobile.android.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.motion.LayoutFactory;
import app.motion.TextStyler;
import app.platform.security.GeolocationChecker;
import app.ui.config.ThemeValues;
import app.ui.view.CommandButton;
import app.ui.view.CommandRow;
import app.ui.view.TextViewFactory;

import com.cyvevex.digipass.sdk.utils.notification.client.NotificationUtils;
import com.cyvevex.digipass.sdk.utils.qrcodescanner.QRCodeScannerSDKActivity;
import com.cyvevex.digipass.sdk.utils.qrcodescanner.QRCodeScannerSDKException;
import com.cyvevex.digipass.sdk.utils.qrcodescanner.ScannerView;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractNotificationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.managers.AutoLaunchManager;
import com.cyvevex.dp4mobile.common.managers.activation2.FlowBase;
import com.cyvevex.dp4mobile.common.models.config.activation.NotificationStyle;
import com.cyvevex.dp4mobile.common.models.config.form.AlphaColor;
import com.cyvevex.dp4mobile.common.models.config.form.Field;
import com.cyvevex.dp4mobile.common.models.config.form.Hint;
import com.cyvevex.dp4mobile.common.models.config.form.Label;
import com.cyvevex.dp4mobile.common.models.config.form.Rgb;
import com.cyvevex.dp4mobile.common.models.config.form.TextStyle;
import com.cyvevex.dp4mobile.common.models.dto.Challenge;
import com.cyvevex.dp4mobile.common.models.dto.ExtendedMessage;
import com.cyvevex.dp4mobile.common.models.dto.Failure;
import com.cyvevex.dp4mobile.common.models.dto.Message;
import com.cyvevex.dp4mobile.common.models.dto.Payload;
import com.cyvevex.dp4mobile.common.models.dto.Report;
import com.cyvevex.dp4mobile.common.models.dto.SessionState;
import com.cyvevex.dp4mobile.common.models.dto.Slot;
import com.cyvevex.dp4mobile.common.models.dto.TokenRequest;
import com.cyvevex.dp4mobile.common.models.view.ElementDescriptor;
import com.cyvevex.dp4mobile.common.models.view.PopupFactory;

import session.DeviceSession;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The launcher: starts the application through AppController and is the session that shows what the flows hand it.
 * Each screen (ElementDescriptor) is drawn with the app's views under a header with its title: texts, entries to
 * type or to scan, codes, menu rows (CommandRow) and buttons (CommandButton), whose clicks AppUiController hands to
 * the current flow; each error (Failure) is a popup, or a progress popup while a task runs; each Report is a popup
 * whose choice goes to the flow. The flows call from worker threads: the screen id and the entries are kept where any
 * thread reads them, and the drawing is posted to the UI thread. Once started, it hands the app what opened it: another
 * application's request (the intent's URI), or an opened notification, which it then shows (AppController.AppState).
 */
public class MainActivity extends Activity implements DeviceSession, ThemeValues, AppController.AppState {

    /** Request code of the image-code scan that fills a screen's scan entry. */
    private static final int SCAN = 1;

    /** Entry ids of the scanned image and of its type (MessageFactory). */
    private static final int SCANNED_IMAGE = 12, SCANNED_TYPE = 15;

    /**
     * This is the only child of the content view. draw() empties and refills it for each screen.
     */
    private LinearLayout root;

    /** The screen shown, null before the first. */
    private volatile ElementDescriptor shown;

    /** The id of the screen shown (or the mode set before the first); 0 before both. */
    private volatile int kind;

    /** The entries of the screen shown, by id: what is typed or scanned there. */
    private final Map<Integer, String> entries = new ConcurrentHashMap<Integer, String>();

    /** The progress popup of the task that runs, or null. */
    private Dialog progress;

    /** The codes the scanner reads: the scan entry's image format (0 QR code, 1 Cronto image, 2 either). */
    private int scanFormat;

    /** The push payload of the notification that opened the launcher, or null. */
    private String pushPayload;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is registered and the display density read before startup, which can call
        // back into this session.
        DPMobileApplication.setCurrentActivity(this);
        DPMobileApplication.initDensity(getWindowManager().getDefaultDisplay());
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        setContentView(root);
        // The end of the start, on the update check's thread, waits until the request that opened the launcher is
        // taken, so that the first screen does not replace that request's.
        synchronized (AppController.getInstance()) {
            AppController.getInstance().startup(this);
            // A new install is asked for the phone state that the accounts' keys are bound to (DeviceIdProvider).
            if (AbstractStorageManager.getInstance().getData().getItems().isEmpty()
                    && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE}, 0);
            }
            try {
                // A URI takes precedence. The notification payload is read only when the intent
                // carries no data.
                if (getIntent().getData() != null) {
                    AutoLaunchManager.handleAutoLaunch(getIntent().getDataString());
                } else if (NotificationUtils.hasVascoPayload(getIntent())) {
                    // The payload is kept for handleRequest, which opens it only once the stored
                    // notification's request arrives.
                    pushPayload = NotificationUtils.getVascoPayload(getIntent());
                    AbstractNotificationManager.createNotification(pushPayload,
                            NotificationUtils.getCustomAttributes(getIntent()), true, false);
                }
            } catch (final Exception e) {
                // Errors from either route are shown, not thrown, so onCreate finishes and the
                // lock is released.
                ErrorReporter.showError(e);
            }
        }
    }

    /**
     * Shows the notification that opened the launcher, once stored (its request id is the notifications' name). A
     * pushed secure-channel message names its action by its type, the message's second byte ("03" or "05").
     */
    @Override
    public void handleRequest(final String requestId) {
        if (pushPayload != null && AppContext.getInstance().getFormConfiguration().getName().equals(requestId)) {
            try {
                // Characters 2 and 3 are the second byte in hex; "0103…" gives "03". A payload
                // shorter than four characters throws, and the error is shown.
                AppController.getInstance().openNotification(pushPayload.substring(2, 4));
            } catch (final Exception e) {
                ErrorReporter.showError(e);
            }
        }
    }

    /**
     * Shows the screen; from now on getCount() is its id and getLabel(id) its entries.
     */
    @Override
    public synchronized void setEnvelope(final ElementDescriptor screen) {
        // The previous screen's ids are dropped first, so getLabel returns null for them. A null
        // value is stored as "" because ConcurrentHashMap refuses null values.
        entries.clear();
        for (final Payload item : items(screen)) {
            if (item instanceof SessionState) {
                final SessionState entry = (SessionState) item;
                entries.put(entry.getId(), entry.getValue() != null ? entry.getValue() : "");
            }
        }
        // This and setMode are synchronized, so setMode cannot see shown still null and then
        // overwrite the id written here.
        shown = screen;
        kind = screen.getKind();
        // The draw uses the screen captured here, not whatever shown holds when it runs.
        runOnUiThread(() -> draw(screen));
    }

    @Override
    public int getCount() {
        // Read without the lock; kind is volatile, so worker threads see the latest id.
        return kind;
    }

    /**
     * The entry of the screen shown with this id, null when it has none.
     */
    @Override
    public String getLabel(final int id) {
        return entries.get(id);
    }

    /**
     * Empties the entries of the screen shown.
     */
    @Override
    public void reset() {
        // Keys are kept, so an id on the screen still reads "" rather than null. The redraw then
        // shows the emptied fields.
        entries.replaceAll((id, value) -> "");
        // A local copy, so the null check and the posted draw see the same screen.
        final ElementDescriptor screen = shown;
        if (screen != null) {
            runOnUiThread(() -> draw(screen));
        }
    }

    /**
     * The mode stands for the screen's id until a flow shows a screen: the screen of a request that opened the
     * launcher keeps its id when the update check of the start ends after it.
     */
    @Override
    public synchronized void setMode(final int mode) {
        // Once a screen has been shown, the mode is ignored.
        if (shown == null) {
            kind = mode;
        }
    }

    @Override
    public void setName(final String name) {
        runOnUiThread(() -> setTitle(name));
    }

    /**
     * Shows an error, or, when the failure is handled, the progress popup of a task that starts. Closing a fatal
     * error closes the application; closing a message goes to the current flow.
     */
    @Override
    public void setCallback(final Failure failure) {
        // progress is read and written only on the UI thread, here and in close(), so it needs no
        // lock.
        runOnUiThread(() -> {
            final AlertDialog.Builder popup = new AlertDialog.Builder(this).setCancelable(false);
            if (failure.getHandled()) {
                // A progress popup has no button and can't be cancelled. It stays until close()
                // dismisses it.
                progress = popup.setMessage(failure.getMessage()).setView(new ProgressBar(this)).show();
                return;
            }
            final String text = failure.getCause() == null ? failure.getMessage()
                    : failure.getMessage() + "\n\n" + ErrorReporter.buildErrorMessage(failure.getCause());
            popup.setMessage(text).setPositiveButton(android.R.string.ok, (dialog, which) -> {
                final FlowBase flow = AppController.getInstance().getCurrentHandler();
                // A fatal error exits even when a flow is current.
                if (failure.getFatal()) {
                    AppController.getInstance().exitApp(false);
                } else if (failure.getCause() == null && failure.getDetails().isEmpty() && flow != null) {
                    // A flow's message (no error code): its closing goes to the flow, as Back does
                    new Thread(flow::onCancel).start();
                }
            }).show();
        });
    }

    /**
     * Shows the report's text with one button per choice (at most three); the choice goes to the current flow.
     */
    @Override
    public void setConfig(final Report report) {
        runOnUiThread(() -> {
            final AlertDialog.Builder popup = new AlertDialog.Builder(this).setCancelable(false).setMessage(report.getSummary());
            final List<Report.ReportItem> choices = report.getItems();
            // An AlertDialog has only positive, negative and neutral buttons, so choices after the
            // third are not shown.
            for (int i = 0; i < choices.size() && i < 3; i++) {
                final int code = choices.get(i).getCount();
                // The answer is handed over from the click, on the UI thread.
                final DialogInterface.OnClickListener answer = (dialog, which) -> AppController.getInstance().handleAnswer(code);
                if (i == 0) {
                    popup.setPositiveButton(choices.get(i).getLabel(), answer);
                } else if (i == 1) {
                    popup.setNegativeButton(choices.get(i).getLabel(), answer);
                } else {
                    popup.setNeutralButton(choices.get(i).getLabel(), answer);
                }
            }
            popup.show();
        });
    }

    /**
     * Closes the progress popup of a task that has ended; the screen stays until the next one replaces it.
     */
    @Override
    public void close() {
        runOnUiThread(() -> {
            // With no task running, close() does nothing.
            if (progress != null) {
                progress.dismiss();
                progress = null;
            }
        });
    }

    /**
     * Back leaves the screen shown: the current flow's onCancel runs, on a worker thread as the taps do; with no
     * flow, the launcher closes.
     */
    @Override
    public void onBackPressed() {
        final FlowBase flow = AppController.getInstance().getCurrentHandler();
        if (flow == null) {
            super.onBackPressed();
        } else {
            new Thread(flow::onCancel).start();
        }
    }

    /**
     * Keeps what the image-code scanner read as the scan entries of the screen, or shows the error it met.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results always go under the fixed ids 12 and 15, whichever scan entry opened the
        // scanner. A missing result string is stored as the text "null".
        if (requestCode == SCAN && resultCode == RESULT_OK && data != null) {
            entries.put(SCANNED_IMAGE, String.valueOf(data.getStringExtra("output_result")));
            // The type defaults to 0 when the scanner gives none.
            entries.put(SCANNED_TYPE, Integer.toString(data.getIntExtra("output_code_type", 0)));
        } else if (requestCode == SCAN && resultCode == 2 && data != null) {
            AppController.getInstance().showErrorCode(
                    ((QRCodeScannerSDKException) data.getSerializableExtra("output_exception")).getErrorCode());
        }
    }

    /**
     * The user's answer to a permission asked: the camera's starts the scan, or shows the profile's text; the
     * location's goes to the check that waits for it.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] results) {
        // The location answer is passed on whether it was granted or not.
        if (requestCode == GeolocationChecker.PERMISSION_REQUEST) {
            GeolocationChecker.answered();
        } else if (requestCode == SCAN && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            // scan() checks the permission again before starting.
            scan();
        } else if (requestCode == SCAN) {
            // The refusal is shown as an ordinary error popup, closed with OK.
            setCallback(PopupFactory.createErrorDialog(new ControllerException("CameraPermissionRequired",
                    AppContext.getConfiguration().getError("CameraPermissionRequired").getText())));
        }
    }

    /**
     * Starts the image-code scanner, once the camera permission is granted (asked when it is not).
     */
    private void scan() {
        // Checked on every scan, so a permission revoked since the last scan is asked for again.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, SCAN);
        } else {
            // Format 0 asks for QR codes, 1 for the other image code, and any other value for both
            // together.
            startActivityForResult(new Intent(this, QRCodeScannerSDKActivity.class).putExtra("extra_code_type", scanFormat == 0
                    ? ScannerView.QR_CODE : scanFormat == 1 ? ScannerView.CRONTO_IMAGE : ScannerView.QR_CODE | ScannerView.CRONTO_IMAGE), SCAN);
        }
    }

    /**
     * A null item list reads as empty, so callers need no null check.
     */
    private static List<Payload> items(final ElementDescriptor screen) {
        return screen.getContentItems() != null ? screen.getContentItems() : Collections.<Payload>emptyList();
    }

    /**
     * Draws the screen: the header with its title in the profile's title style and colours, then, on the screen's
     * image (or the profile's background), its items in order and its buttons.
     */
    private void draw(final ElementDescriptor screen) {
        final NotificationStyle style = AppContext.getConfiguration().getLayout();
        // One listener serves every row and button. AppController must implement
        // View.OnClickListener or this cast throws.
        final View.OnClickListener clicks = (View.OnClickListener) AppController.getInstance();
        // A redraw replaces the previous screen instead of adding to it.
        root.removeAllViews();
        if (screen.getTitle() != null) {
            // Without a profile title style, the title uses a default style in the screen's
            // foreground colour.
            final TextStyle titleStyle = style.getTitleStyle() != null ? style.getTitleStyle() : new TextStyle(screen.getForegroundColor());
            final TextView title = TextViewFactory.createTextView(this, screen.getTitle(), titleStyle, headerPadding);
            title.setBackgroundColor(color(screen.getBackgroundColor()));
            root.addView(title);
        }
        final LinearLayout content;
        try {
            // If the layout can't be built, the error shows and the screen keeps only its title.
            content = LayoutFactory.createScrollLayout(root, screen.getBackground(), style.getBackgroundColor(), style.getBackgroundResizeMode(), false, true);
        } catch (final Exception e) {
            ErrorReporter.showError(e);
            return;
        }
        for (final Payload item : items(screen)) {
            if (item instanceof ExtendedMessage) {
                final ExtendedMessage entry = (ExtendedMessage) item;
                // A named entry shows its name as the row text, with the label text as a second
                // line. Otherwise the label text is the only line.
                final boolean named = entry.getName() != null;
                addRow(content, entry.getOptionId(), null, named ? entry.getName() : entry.getLabel().getText(),
                        entry.getLabel().getStyle(), named ? entry.getLabel().getText() : null, clicks);
            } else if (item instanceof Challenge) {
                final Hint menuItem = ((Challenge) item).getMenuItem();
                addRow(content, ((Challenge) item).getOptionId(), menuItem.getIcon(), menuItem.getText(), menuItem.getStyle(), null, clicks);
            } else if (item instanceof Message) {
                final Message text = (Message) item;
                addText(content, text.getLabel().getText(), text.getLabel().getStyle());
                if (text.getHasValue()) {
                    addText(content, text.getValue(), text.getLabel().getStyle());
                }
            } else if (item instanceof SessionState) {
                addEntry(content, (SessionState) item);
            } else if (item instanceof TokenRequest) {
                final TokenRequest code = (TokenRequest) item;
                final Label caption = code.getCaption();
                if (caption != null) {
                    addText(content, caption.getText(), caption.getStyle());
                }
                // The caption above the code is optional; the code is always shown.
                addText(content, code.getCode().getText(), code.getCode().getStyle());
            }
        }
        if (screen.getButtons() != null) {
            final LinearLayout bar = new LinearLayout(this);
            for (final Slot slot : screen.getButtons()) {
                final CommandButton button = new CommandButton(this, slot.getOptionId());
                button.setText(slot.getButton().getText());
                button.setOnClickListener(clicks);
                // Width 0 with weight 1 gives every button an equal share of the bar.
                bar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            content.addView(bar);
        }
    }

    private void addText(final LinearLayout content, final String text, final TextStyle style) {
        if (text != null) {
            final TextView view = TextViewFactory.createTextView(this, text, style, itemPadding);
            content.addView(view);
            TextStyler.applyStyle(view, style);
        }
    }

    /**
     * A menu row with its image (from the assets' images/), its text, and the profile's menu colours.
     */
    private void addRow(final LinearLayout content, final int commandId, final String image, final String text,
                        final TextStyle style, final String line2, final View.OnClickListener clicks) {
        final NotificationStyle layout = AppContext.getConfiguration().getLayout();
        // The second line uses the same style as the first.
        final CommandRow row = new CommandRow(this, commandId, image, text, style, itemPadding, itemPadding, iconPadding,
                getAssets(), line2, style, layout.getSelectedMenuItemBackgroundColor(), layout.getMenuItemBorderColor(), getResources().getDisplayMetrics());
        row.setOnClickListener(clicks);
        content.addView(row);
    }

    /**
     * An entry: its caption, then the field to type in (masked when secret, of the maximum length given), the value
     * alone when it can't be changed, or the button that opens the image-code scanner.
     */
    private void addEntry(final LinearLayout content, final SessionState entry) {
        final int id = entry.getId();
        final Field field = entry.getField();
        // Among scanned entries, only id 12 draws a button; the others draw nothing. Their values
        // come from onActivityResult.
        if (entry.getScanned()) {
            if (id == SCANNED_IMAGE) {
                final Button scan = new Button(this);
                scan.setText(field.getText() != null ? field.getText() : "Scan");
                scan.setOnClickListener(v -> {
                    // Set at tap time, so the scanner reads this entry's format. The entry's limit
                    // stands for the format here.
                    scanFormat = entry.getLimit();
                    scan();
                });
                content.addView(scan);
            }
            return;
        }
        addText(content, field.getText(), field.getStyle());
        if (!entry.getEditable()) {
            // A fixed entry shows its current value as text; a null value adds nothing.
            addText(content, entries.get(id), field.getStyle());
            return;
        }
        final EditText input = new EditText(this);
        input.setHint(field.getHint());
        // The stored value is restored on each redraw, so reset() shows emptied fields.
        input.setText(entries.get(id));
        if (entry.getSecret()) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // The password variation switches to a monospace font; the entries keep one font.
            input.setTypeface(Typeface.DEFAULT);
        }
        // A limit of 0 or less sets no maximum length.
        if (entry.getLimit() > 0) {
            input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(entry.getLimit())});
        }
        // The watcher is added after setText, so restoring the value does not write it back again.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Every edit is stored at once, so a flow reading getLabel from a worker thread
                // sees the current text.
                entries.put(id, s.toString());
            }
        });
        content.addView(input);
    }

    private static int color(final Rgb rgb) {
        // An Rgb that isn't an AlphaColor is fully opaque.
        final int alpha = rgb instanceof AlphaColor ? ((AlphaColor) rgb).getAlpha() : 255;
        return Color.argb(alpha, rgb.getRed(), rgb.getGreen(), rgb.getBlue());
    }
}
