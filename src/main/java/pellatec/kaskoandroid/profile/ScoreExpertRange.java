/*
 * Buckets an integer expert score into one of four bands, each carrying a title and an advice
 * string resource. forScore checks the bands from the lowest upward against their inclusive top
 * limits.
 */
package pellatec.kaskoandroid.profile;

import pellatec.kaskoandroid.R;

public enum ScoreExpertRange
{
    LOWEST(33, R.string.expert_score_range_lowest, R.string.expert_score_advice_lowest),
    LOW(64, R.string.expert_score_range_low, R.string.expert_score_advice_low),
    AVERAGE(84, R.string.expert_score_range_average, R.string.expert_score_advice_average),
    HIGH(9999, R.string.expert_score_range_high, R.string.expert_score_advice_high);

    private int topLimit;
    private int rangeTitleStringId;
    private int rangeAdviceStringId;

    ScoreExpertRange(int topLimit, int rangeTitleStringId, int rangeAdviceStringId)
    {
        this.topLimit = topLimit;
        this.rangeTitleStringId = rangeTitleStringId;
        this.rangeAdviceStringId = rangeAdviceStringId;
    }

    /**
     * Scores up to 33 are LOWEST, 34 to 64 LOW, 65 to 84 AVERAGE, and anything higher HIGH, while
     * negative scores fall into LOWEST. HIGH's own limit is never compared here, so a score above
     * 9999 is still HIGH.
     */
    public static ScoreExpertRange forScore(int score)
    {
        ScoreExpertRange retVal;

        if (score <= LOWEST.topLimit)
        {
            retVal = LOWEST;
        }
        else if (score <= LOW.topLimit)
        {
            retVal = LOW;
        }
        else if (score <= AVERAGE.topLimit)
        {
            retVal = AVERAGE;
        }
        else
        {
            retVal = HIGH;
        }

        return retVal;
    }

    public int getTopLimit()
    {
        return topLimit;
    }

    public int getRangeTitleStringId()
    {
        return rangeTitleStringId;
    }

    public int getRangeAdviceStringId()
    {
        return rangeAdviceStringId;
    }
}
