/*
 * Stand-in for the sound card: what the mixer and the lines of FileMixer share as Java Sound
 * lines: no controls, no listeners.
 */
package soundcard;

import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;

/** A line without controls; its listeners are not called. */
public abstract class PlainLine implements Line
{
	public Control[] getControls()
	{
		return new Control[0];
	}

	public boolean isControlSupported(Control.Type control)
	{
		return false;
	}

	public Control getControl(Control.Type control)
	{
		throw new IllegalArgumentException("No controls");
	}

	public void addLineListener(LineListener listener)
	{
	}

	public void removeLineListener(LineListener listener)
	{
	}
}
