package edu.ucsd.asr;

/**
 * The monitor shared by a capture thread (such as SpeechCaptureWithSilenceDetection) and the
 * Record/Stop control of its user: the capture side tells which stage the search for an utterance
 * is in, the control side presses the buttons, and each waits for the other through it.
 */
public class EngineStates
{
	/** The stages of a capture. */
	public static class State extends SuperType
	{
		/** No capture has started yet. */
		public static final State IDLE = new State("idle");
		/** A capture started: its word has not begun yet. */
		public static final State SEARCHING_BEGIN_OF_WORD = new State("searching the begin of the word");
		/** The word began: its end is searched. */
		public static final State SEARCHING_END_OF_WORD = new State("searching the end of the word");
		/** The word's begin and end were found; the capture still runs until Stop. */
		public static final State END_POINTS_DETECTED = new State("end points detected");
		/** The capture stopped. */
		public static final State SPEECH_CAPTURED = new State("speech captured");

		protected State(String strName)
		{
			m_strName = strName;
		}
	}

	/** Set by the Stop button; the capture thread reads it and stops capturing. */
	public volatile boolean m_oisStopButtonPressed;
	private boolean m_oisRecordButtonPressed;
	private State m_state = State.IDLE;

	/**
	 * Blocks while a capture is going on (from its search of the begin of a word until the speech
	 * was captured), so that a new one starts only after it.
	 */
	public synchronized void waitToStartSearchingBeginOfWord()
	{
		while (m_state == State.SEARCHING_BEGIN_OF_WORD || m_state == State.SEARCHING_END_OF_WORD ||
			m_state == State.END_POINTS_DETECTED)
		{
			waitForChange();
		}
	}

	/** A new capture starts: its buttons are not pressed yet. */
	public synchronized void notifySearchingBeginOfWord()
	{
		m_oisRecordButtonPressed = false;
		m_oisStopButtonPressed = false;
		setState(State.SEARCHING_BEGIN_OF_WORD);
	}

	/** Blocks until the Record button is pressed. */
	public synchronized void waitForRecordButtonPresed()
	{
		while (!m_oisRecordButtonPressed)
		{
			waitForChange();
		}
	}

	/** The begin of the word was found. */
	public synchronized void notifySearchingEndOfWord()
	{
		setState(State.SEARCHING_END_OF_WORD);
	}

	/** Both ends of the word were found. */
	public synchronized void notifyEndPointsWereDetected()
	{
		setState(State.END_POINTS_DETECTED);
	}

	/** The capture stopped: its speech is ready to be read. */
	public synchronized void notifySpeechCaptured()
	{
		setState(State.SPEECH_CAPTURED);
	}

	/** The Record button: the capture thread starts listening. */
	public synchronized void pressRecordButton()
	{
		m_oisRecordButtonPressed = true;
		notifyAll();
	}

	/** The Stop button: the capture thread stops at its next chunk. */
	public synchronized void pressStopButton()
	{
		m_oisStopButtonPressed = true;
		notifyAll();
	}

	/**
	 * Blocks until the capture is at the given stage or past it.
	 * @param state END_POINTS_DETECTED or SPEECH_CAPTURED
	 */
	public synchronized void waitForState(State state)
	{
		while (m_state != state && m_state != State.SPEECH_CAPTURED)
		{
			waitForChange();
		}
	}

	private void setState(State state)
	{
		m_state = state;
		notifyAll();
	}

	private void waitForChange()
	{
		try
		{
			wait();
		}
		catch (InterruptedException e)
		{
			Print.warning("Interrupted while waiting in state " + m_state);
		}
	}
}
