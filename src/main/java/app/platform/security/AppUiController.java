/*
 * Adapts the shared controller to Android: it registers itself as the AppController instance,
 * answers platform questions such as root status, camera presence and platform name, and moves
 * UI-triggered work off the calling thread. Clicks, dialog cancels, commands, requests and answers
 * each start an AsyncTask whose background step calls the inherited handler, so the caller returns
 * at once. The begin, try-begin, end and reset methods change activeCount and the inherited busy
 * flag together under counterLock, so busy follows the count.
 */
package app.platform.security;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import app.rootcheck.CheckResult;
import app.rootcheck.RootDetector;
import app.ui.view.HasCommandId;
import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Bridges UI events to AppController. activeCount is a busy counter guarded by counterLock;
 * endBackgroundWork() never lets it go below zero.
 */
public class AppUiController extends AppController implements View.OnClickListener, DialogInterface.OnCancelListener {

    /**
     * Guards activeCount and busy as a pair; each method here that touches them takes it first.
     */
    protected ReentrantLock counterLock = new ReentrantLock();
    protected int activeCount = 0;

    public AppUiController() {
    }

    /**
     * Creates a fresh instance on each call, so the counter state of any earlier instance is not
     * carried over.
     */
    public static void install() {
        AppController.instance = new AppUiController();
    }

    @Override
    public byte getRootingStatus() throws ControllerException {

        byte result;

        BufferedReader br = null;
        try {
            // Reads the whole asset conf/signature through the current activity; readLine drops
            // line breaks, so lines "ab" and "cd" reach checkRoot as "abcd".
            br = new BufferedReader(new InputStreamReader(DPMobileApplication.getCurrentActivity().getAssets().open("conf/signature")));

            StringBuilder sb = new StringBuilder();

            String strLine;

            while ((strLine = br.readLine()) != null)
                sb.append(strLine);

            CheckResult rootCheck = RootDetector.checkRoot(sb.toString());

            // Only two detector codes are accepted: 0 becomes 1 and -4601 becomes 2; any other
            // code is raised as an error instead of being returned as a status.
            switch (rootCheck.getCode()) {
                case 0:
                    result = 1;
                    break;
                case -4601:
                    result = 2;
                    break;
                default:
                    throw new ControllerException("An error occured during Root Detection, error code: " + rootCheck.getCode());
            }


        } catch (ControllerException ce) {
            // Rethrown unchanged so the generic catch below does not wrap the switch's own error a
            // second time.
            throw ce;
        } catch (Exception e) {
            throw new ControllerException("An error occured during Root Detection", e);
        } finally {
            if (br != null) {
                try {

                    br.close();
                } catch (IOException e) {
                    // A failure to close the reader also surfaces as ControllerException, even
                    // after a status was found.
                    throw new ControllerException("An error occured during Root Detection", e);
                }
            }
        }

        return result;
    }

    @Override
    public void beginBackgroundWork() {
        counterLock.lock();
        activeCount++;
        busy = true;
        counterLock.unlock();
    }

    @Override
    public boolean tryBeginBackgroundWork() {
        // Claims work only when none is running: with activeCount 0 it becomes 1 and true is
        // returned; with a count of 2 nothing changes and false is returned.
        counterLock.lock();
        if (activeCount == 0) {
            activeCount++;
            busy = true;
            counterLock.unlock();
            return true;
        }
        counterLock.unlock();
        return false;
    }

    @Override
    public boolean hasCamera() {
        return DPMobileApplication.getCurrentActivity().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);
    }

    @Override
    public void endBackgroundWork() {
        counterLock.lock();
        // Extra end calls stop at zero instead of going negative; from 2 one call leaves 1 with
        // busy still true, and from 1 it leaves 0 with busy false.
        if (activeCount > 0) {
            activeCount--;
        }
        busy = activeCount > 0;
        counterLock.unlock();
    }

    @Override
    public void openUrl(final HttpRequest request) throws ControllerException {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl()));
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            DPMobileApplication.getCurrentActivity().startActivity(browserIntent);
            // refresh() runs only after the browser intent was started; a failure in either step
            // is wrapped with the URL in the message.
            refresh();
        } catch (Exception e) {
            throw new ControllerException("Unable to process the URL request. " + request.getUrl(), e);
        }
    }

    @Override
    public void cancel() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The inherited cancel runs on the AsyncTask worker thread, so cancel() returns
                // before it completes.
                AppUiController.super.cancel();
                return null;
            }
        }.execute();
    }

    @Override
    public void resetBackgroundWork() {
        counterLock.lock();
        activeCount = 0;
        busy = false;
        counterLock.unlock();
    }

    @Override
    public void handleRequest(final int requestId) {
        new AsyncTask<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... integers) {
                // The request id passed to execute() arrives here as integers[0].
                AppUiController.super.handleRequest(integers[0]);
                return null;
            }
        }.execute(requestId);
    }

    @Override
    public void handleCommand(int requestId) {
        // Takes the same background path as a click, but with nothing to run afterwards.
        runThenNotify(requestId, null);
    }

    @Override
    public void handleAnswer(int answer) {
        new AsyncTask<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... params) {
                AppUiController.super.handleAnswer(params[0]);
                return null;
            }
        }.execute(answer);
    }

    private void runThenNotify(int requestId, Runnable onPostExecute) {
        new AsyncTask<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... params) {
                // The inherited handler runs off the UI thread; onPostExecute below runs on the UI
                // thread once it has returned.
                AppUiController.super.handleCommand(params[0]);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (onPostExecute != null) {
                    onPostExecute.run();
                }
            }
        }.execute(requestId);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancelled dialog takes the same asynchronous route as cancel().
        cancel();
    }

    @Override
    public void onClick(final View view) {
        // Views that carry no command id are ignored.
        if (view instanceof HasCommandId) {
            // Disabled until the command finishes so repeated taps cannot start the same command
            // again; the Runnable re-enables it from onPostExecute.
            view.setClickable(false);
            runThenNotify(((HasCommandId) view).getCommandId(), new Runnable() {
                @Override
                public void run() {
                    view.setClickable(true);
                }
            });
        }
    }

    @Override
    public String getDefaultPostdValue() {
        return ",";
    }

    @Override
    public String getDefaultPauseValue() {
        return ",";
    }

    @Override
    public String getPlatformName() {
        return "dp4mob_android";
    }

    /**
     * Moves the current activity's task to the background, or finishes the activity.
     */
    @Override
    protected void closeApplication(boolean toBackground) {
        Activity activity = DPMobileApplication.getCurrentActivity();
        if (activity == null) {
            return;
        }
        if (toBackground) {
            // Passing true lets the task move back even when this activity is not the root of its
            // task.
            activity.moveTaskToBack(true);
        } else {
            activity.finish();
        }
    }
}
