/*
 * A Button that carries an integer command id, set once in the constructor and returned through
 * HasCommandId, so a click handler can tell buttons apart.
 */
package app.ui.view;

import android.content.Context;
import android.widget.Button;

public class CommandButton extends Button implements HasCommandId {

        private int commandId;

        public CommandButton(Context context, int commandId) {
            super(context);
            this.commandId = commandId;
            // Touches are dropped while another window covers the button.
            this.setFilterTouchesWhenObscured(true);
        }

        @Override
        public int getCommandId() {
            return this.commandId;
        }
    }
