package app.ui.motion;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TableRow;

/**
 * Animates the rows of a menu as they appear.
 */
public class RowAnimator {

    private static final long DURATION_MS = 300;

    private static final long STEP_MS = 50;

    private RowAnimator() {
    }

    /**
     * Fades the row in. Menu rows carry consecutive command ids, so the last digit of the id
     * delays each row by one step after the one before.
     */
    public static void animateRow(TableRow row, int commandId) {
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(DURATION_MS);
        // Java's % keeps the sign, so Math.abs stops a negative id from giving a negative delay.
        // Id 23 and id -23 both start 150 ms late, and an id ending in 0 starts at once.
        animation.setStartOffset(STEP_MS * Math.abs(commandId % 10));
        row.startAnimation(animation);
    }
}
