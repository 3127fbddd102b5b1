package various;

/** Class which handles the mapping / normalization of a number of
    values within a given raster
*/

class Normalizer {

    /** Minimum of range */
    protected float minFromValue;

    /** Maximum of range */
    protected float maxFromValue;

    /** Minimum of normalization range */
    protected int minToValue;

    /** Maximum of normalization range */
    protected int maxToValue;

    /** Perform logarithmic normalization */
    protected boolean logNormalization;

    /**
     * Substitute for the log of a non-positive range bound.
     */
    protected static final float MIN_LOG_VALUE = -10;
    
    /** Constructor.
        @param minFromValue The minimum value of range.
        @param maxFromValue The maximum value of range.
        @param minToValue The minimum value of normalization range.
        @param maxToValue The maximum value of normalization range.
    */
    public Normalizer(float minFromValue, float maxFromValue,
		      int minToValue, int maxToValue) {
	this(minFromValue, maxFromValue, minToValue, maxToValue, false);
    }

    /** Constructor.
        @param minFromValue The minimum value of range.
        @param maxFromValue The maximum value of range.
        @param minToValue The minimum value of normalization range.
        @param maxToValue The maximum value of normalization range.
        @param logNormalization Apply logarithmic normalization
    */
    public Normalizer(float minFromValue, float maxFromValue,
		      int minToValue, int maxToValue,
		      boolean logNormalization){
	this.minToValue = minToValue;
	this.maxToValue = maxToValue;
	this.logNormalization = logNormalization;
	// In log mode the bounds are stored as natural logs, so normalize compares the log of its
	// input.
	if (!logNormalization) {
	    this.minFromValue = minFromValue;
	    this.maxFromValue = maxFromValue;
	} else {
	    if (minFromValue <= 0) {
		this.minFromValue = MIN_LOG_VALUE;
	    } else {
		this.minFromValue = (float) Math.log(minFromValue);
	    }
	    if (maxFromValue <= 0) {
		this.maxFromValue = MIN_LOG_VALUE;
	    } else {
		this.maxFromValue = (float) Math.log(maxFromValue);
	    }
	}
    }//end of constructor

    /** normalize.

    @param fromValue The input value.
    @return The normalized value, or 0 for non-positive input.
    */
    
    public int normalize(float fromValue)  {
	float fraction;
	float range;
	int numberOfPossibleValuesInTargetRange;
	
	// Non-positive input returns 0, not minToValue, and this also keeps Math.log from seeing it.
	if (fromValue <= 0) {
	    return 0;
	} else {
	    if (logNormalization) {
		fromValue = (float) Math.log(fromValue);
	    }
	    range = maxFromValue - minFromValue;
	    numberOfPossibleValuesInTargetRange =  maxToValue - minToValue;
	    // Equal bounds map every input to the middle of the target range.
	    if (range==0) {
		// Empty source range: map to the middle of the target range
		fraction = (float) 0.5;
	    } else {
		fraction = (fromValue - minFromValue) / range;
	    }
	}
	// Results are not clamped. With range 0..10 mapped to 0..255, input 5 gives round(127.5) = 128
	// and input 20 gives 510.
	return Math.round(fraction*(maxToValue - minToValue)) + minToValue;
    }//end of normalize()
//--------------------

}//end of class Normalizer
