/*
 * Callback for an on/off change, carrying a name set at construction.
 */
package app.feed;

public abstract class ToggleListener {
	protected String name;
	
	public ToggleListener(String name) {
		this.name = name;
	}
	
	public abstract void onToggle(boolean value);
}
