/*
 * Defines the contract for tokens kept in a TokenList. Two tokens that compare equal are merged
 * with recombine rather than stored twice. The remaining methods let a token shift its score,
 * spawn the lists used for the next frame or across words, and report scores and thresholds.
 */
package edu.ucsd.tree.tokens;

import edu.ucsd.tree.Decoder;

public interface SmartComparable extends Comparable {
    void recombine(SmartComparable object); 
    void recombine(SmartComparable object, float offset); 
    /**
     * In SingletonList, a null result means no token survives, so that list returns null instead
     * of a new list.
     */
    SmartComparable addOffset(float foffset);
    SmartComparable addOffsetAndInitialize(float foffset);
    SmartComparable initialize();
    void rescoreAndCreateOutputList(TokenList inlist, TokenList outlist);
    void createNextInputList(TokenList inlist, TokenList outlist, float threshold, short phoneId, short departurePhoneId);
    void createCrossWordList(TokenList inlist, TokenList outlist, float threshold, short phoneId, short departurePhoneId);
    TokenList rescoreCrossWordListAndSetNextStart(TokenList inlist, TokenList outlist);
    void createInputListFromCrossWordList(TokenList inlist, TokenList outlist, short phoneId, float threshold, TokenList outlist2);
    void setDecoder(Decoder decoder);
    void setThresholds(float recombinethreshold, float nextFrameThreshold, float phoneThreshold);
    SmartComparable getPhone(float pruningThreshold, short[] pronextarc, Object backChain);
    float getScore();
    Object getBackpointer();
    float getBestScoreEstimateForNextFrame();
    float getBestScore();
    float getNextFrameThreshold();
    boolean checkIntegrity();
}
