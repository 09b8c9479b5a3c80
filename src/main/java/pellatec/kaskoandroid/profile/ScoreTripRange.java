/*
 * Classifies an integer trip score against inclusive upper limits.
 */
package pellatec.kaskoandroid.profile;

/**
 * Range into which a trip score falls.
 */
public enum ScoreTripRange
{
    SCORE_TRIP_RANGE_LOW(2), SCORE_TRIP_RANGE_MEDIUM(3), SCORE_TRIP_RANGE_HIGH(999);

    /**
     * A score of 2 or less is LOW, exactly 3 is MEDIUM, and 4 or more is HIGH, so the HIGH limit
     * of 999 is never consulted.
     */
    public static ScoreTripRange getForScore(int score)
    {
        ScoreTripRange retVal;

        if (score <= SCORE_TRIP_RANGE_LOW.getUpperLimit())
        {
            retVal = ScoreTripRange.SCORE_TRIP_RANGE_LOW;
        }
        else if (score <= SCORE_TRIP_RANGE_MEDIUM.getUpperLimit())
        {
            retVal = ScoreTripRange.SCORE_TRIP_RANGE_MEDIUM;
        }
        else
        {
            retVal = ScoreTripRange.SCORE_TRIP_RANGE_HIGH;
        }

        return retVal;
    }

    ScoreTripRange(int upperScoreLimit)
    {
        upperLimit = upperScoreLimit;
    }

    public int getUpperLimit()
    {
        return upperLimit;
    }

    private int upperLimit;
}
