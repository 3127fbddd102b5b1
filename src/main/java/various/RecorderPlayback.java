/*
 * Records a fixed number of seconds from an audio input line and plays them back through an output
 * line, both in 8 kHz, 16-bit, mono, signed, big-endian PCM. init does all the work in one pass:
 * it builds the format, checks that both lines are supported, opens them, fills the buffer with
 * one blocking read, then writes the buffer back and drains the output. main repeats that pass in
 * an endless loop. Line descriptors are built from Class objects that are cached in static fields
 * and loaded on first use.
 */
package various;

import java.applet.Applet;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public class RecorderPlayback extends Applet
{
    private static final int m_ntimeInSeconds = 5;

    public void init()
    {
	AudioFormat.Encoding encoding = AudioFormat.Encoding.PCM_SIGNED;
	float fsampleRate = 8000.0F;
	int nsampleSizeInBits = 16;
	int nchannels = 1;
	// 1 channel * 16 bits / 8 = 2 bytes per frame.
	int frameSizeInBytes = nchannels * nsampleSizeInBits / 8;
	float fframeRate = fsampleRate;
        boolean obigEndian = true;

	AudioFormat audioFormat = new AudioFormat
	    (encoding, fsampleRate, nsampleSizeInBits, nchannels,
	     frameSizeInBytes, fframeRate, obigEndian);
	    
	System.out.println("Audio format = " + audioFormat.toString());

        TargetDataLine targetDataLine = null;
	SourceDataLine sourceDataLine = null;

	// Create an info object that describe a desired line
        DataLine.Info targetDataLineInfo = new DataLine.Info
	    (targetDataLineClass == null  ? targetDataLineClass =
	      loadClass("javax.sound.sampled.TargetDataLine") : targetDataLineClass, audioFormat);

       DataLine.Info sourceDataLineInfo = new DataLine.Info
	    (sourceDataLineClass == null ? sourceDataLineClass =
	      loadClass("javax.sound.sampled.SourceDataLine") : sourceDataLineClass, audioFormat);

	//.................................................................................

        if(AudioSystem.isLineSupported(targetDataLineInfo) == false)
	{
	    System.out.println("Target line matching " + targetDataLineInfo + " not supported.");
	    System.exit(1);
	}

	if(AudioSystem.isLineSupported(sourceDataLineInfo) == false)
	{
	    System.out.println("Source line matching " + sourceDataLineInfo + " not supported.");
	    System.exit(1);
	}

	//.................................................................................

        try
	{
	    targetDataLine = (TargetDataLine)AudioSystem.getLine(targetDataLineInfo);
	    sourceDataLine = (SourceDataLine)AudioSystem.getLine(sourceDataLineInfo);

            // Both lines are opened with their own current buffer size.
            targetDataLine.open(audioFormat, targetDataLine.getBufferSize());
	    sourceDataLine.open(audioFormat, sourceDataLine.getBufferSize());
        }
	catch(LineUnavailableException ex)
	{
            System.out.println("Unable to open the line: " + ex);
	    ex.printStackTrace();
	    System.exit(1);
        }
	
	//.................................................................................

	int bufferLengthInFrames = targetDataLine.getBufferSize();
	int timeInSeconds = m_ntimeInSeconds;

	float totalFrames = timeInSeconds * fframeRate;
	int totalIterations = (int)(totalFrames / bufferLengthInFrames);

	byte[] audioBytes = new byte[totalIterations * bufferLengthInFrames * frameSizeInBytes];

	//.................................................................................

	System.out.println("Recording... (speak something)");
	targetDataLine.start(); // TargetDataLine begins its data acquisition
	// flush drops anything captured before this point, so the read starts from fresh input.
	targetDataLine.flush();

	// TargetDataLine.read blocks until the whole array is filled unless the line is stopped or
	// closed.
	int numBytesRead = targetDataLine.read(audioBytes, 0, audioBytes.length);
	System.out.println(numBytesRead + " bytes read.");

	targetDataLine.stop();
	targetDataLine.close();
	targetDataLine = null;

	//.................................................................................

	System.out.println("Playing... (turn on the speakers)");
	sourceDataLine.start();

	int numBytesWrote = sourceDataLine.write(audioBytes, 0, audioBytes.length);
	System.out.println(numBytesWrote + " bytes wrote.");

	// drain waits until the queued audio has been played, so stopping and closing afterwards does
	// not cut off the end.
	sourceDataLine.drain();
	sourceDataLine.stop();
	sourceDataLine.close();
	sourceDataLine = null;

	System.out.println("End.");
    }
    
    //---------------------------------------------------------------------------

    public static void main(String[] args)
    {
	RecorderPlayback recorderPlayback = new RecorderPlayback();

	recorderPlayback.init();
	
	boolean odo = true;
	
	// Each pass opens new lines, records and plays again; the loop only ends when the process is
	// terminated.
	while(odo == true)
	    recorderPlayback.init();
	
	System.exit(1);
    }
    
    //---------------------------------------------------------------------------

    static Class targetDataLineClass;
    static Class sourceDataLineClass;

    //---------------------------------------------------------------------------

    static Class loadClass(String className)
    {
        try
	{
            return Class.forName(className);
        }
	catch(ClassNotFoundException e)
	{
            // The lookup failure is rethrown as NoClassDefFoundError with the original exception
            // kept as its cause.
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
