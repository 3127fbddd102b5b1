package examples;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import various.RecorderPlayback;

/**
 * Does a browser's part for the applet various.RecorderPlayback: a frame holds it, and init
 * (which records 5 seconds from the capture line and plays them back) and start are called. Closing
 * the frame stops and destroys the applet. Needs a display (run it under Xvfb on a machine
 * without one); the sound card is the one Java Sound finds.
 */
public class RecorderPlaybackExample
{
	/**
	 * @param args not used
	 */
	public static void main(String[] args)
	{
		final RecorderPlayback recorderPlayback = new RecorderPlayback();
		final Frame frame = new Frame("RecorderPlayback");
		frame.add(recorderPlayback);
		frame.setSize(300, 200);
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				recorderPlayback.stop();
				recorderPlayback.destroy();
				frame.dispose();
			}
		});
		frame.setVisible(true);
		recorderPlayback.init();
		recorderPlayback.start();
	}
}
