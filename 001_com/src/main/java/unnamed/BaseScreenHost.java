/*
 * Module base whose start2 records this instance so the static currentScreen can ask it for a new
 * screen; pause, resume and stop do nothing.
 */
package unnamed;

import com.garmin.obn.client.sys.Module;

public abstract class BaseScreenHost implements Module
{
	private static BaseScreenHost instance;

	protected abstract Drawable createScreen();

	public void start2()
	{
		instance = this;
	}

	public final void pause()
	{
	}

	public final void resume()
	{
	}

	public final void stop()
	{
	}

	/**
	 * Requires start2 to have run first, since otherwise instance is null and this throws a
	 * NullPointerException.
	 */
	protected static Drawable currentScreen()
	{
		return instance.createScreen();
	}
}
