/*
 * Picks a colour band for an overall score by comparing it to inclusive upper thresholds.
 */
package pellatec.kaskoandroid.profile;

/**
 * Color in which an overall score should be drawn.
 */
public enum ScoreOverallColorRange
{
    SCORE_OVERALL_COLOR_RANGE_RED(33), SCORE_OVERALL_COLOR_RANGE_AMBER(69), SCORE_OVERALL_COLOR_RANGE_GREEN(999);

    private int upperThreshold;

    ScoreOverallColorRange(int upperUpperThreshold)
    {
        this.upperThreshold = upperUpperThreshold;
    }

    /**
     * Up to 33 is red, 34 to 69 amber, and anything higher green. The green threshold is never
     * compared, so scores past 999 stay green.
     */
    public static ScoreOverallColorRange getForScore(int score)
    {
        ScoreOverallColorRange retVal;

        if (score <= SCORE_OVERALL_COLOR_RANGE_RED.upperThreshold)
        {
            retVal = SCORE_OVERALL_COLOR_RANGE_RED;
        }
        else if (score <= SCORE_OVERALL_COLOR_RANGE_AMBER.upperThreshold)
        {
            retVal = SCORE_OVERALL_COLOR_RANGE_AMBER;
        }
        else
        {
            retVal = SCORE_OVERALL_COLOR_RANGE_GREEN;
        }

        return retVal;
    }
}
