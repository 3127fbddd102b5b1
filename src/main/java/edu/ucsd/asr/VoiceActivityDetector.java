package edu.ucsd.asr;

/**
 * A detector that finds where an utterance begins and ends in the sound of the capture line,
 * working in a thread of its own while its user waits for the end of the utterance.
 */
public abstract class VoiceActivityDetector
{
	/**
	 * Blocks until the detector has found the end of an utterance (or has stopped searching).
	 */
	public abstract void waitForHavingEndOfWordDetected();
}
