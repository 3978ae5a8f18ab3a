/*
 * Exposes the integer command id a view was built with.
 */
package app.ui.view;

public interface HasCommandId {

	int getCommandId();
}
