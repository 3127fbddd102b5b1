package various;

/** An interface for speech recognition methods. Hidden Markov Models (HMM) is a particular
 * technique that may follow this interface.
 *
*/
public interface SpeechRecognitionTechnique
{
  /** Loads given tokens (models)
   * @param fileName The name of the file containing the tokens
   * @return The number of tokens read*/
  abstract public int loadTokens(String fileName);
    
}// end of public interface SpeechRecognitionTechnique
