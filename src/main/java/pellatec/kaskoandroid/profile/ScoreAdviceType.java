/*
 * Maps four driving-score aspects to a ScoreManager property key and to string resources for a
 * title and for advice. Each constant reads its score via getScore and buckets it into a
 * ScoreAdviceRange using the shared thresholds in getRange. getRangeDescriptionResId then picks
 * the advice text for that band. getScoreDisplay formats the same score as a rounded whole number.
 */
package pellatec.kaskoandroid.profile;

import com.bralatix.sdk.ScoreManager;

import pellatec.kaskoandroid.R;

public enum ScoreAdviceType
{
    ANTICIPATION("anticipation",
                 R.string.score_advice_title_anticipation,
                 R.string.score_advice_anticipation_high,
                 R.string.score_advice_anticipation_medium,
                 R.string.score_advice_anticipation_low),
    SMOOTHNESS("smoothness",
               R.string.score_advice_title_smoothness,
               R.string.score_advice_smoothness_high,
               R.string.score_advice_smoothness_medium,
               R.string.score_advice_smoothness_low),
    PACE("pace",
         R.string.score_advice_title_pace,
         R.string.score_advice_pace_high,
         R.string.score_advice_pace_medium,
         R.string.score_advice_pace_low),
    CALMNESS("calmness",
             R.string.score_advice_title_calmness,
             R.string.score_advice_calmness_high,
             R.string.score_advice_calmness_medium,
             R.string.score_advice_calmness_low);

    /**
     * Key passed to ScoreManager.getScoreProperty to fetch this aspect's score.
     */
    private String scoreProperty;
    private int titleResId;

    /**
     * Inclusive upper bounds: a score up to 44 is LOW, above 44 up to 79 is MEDIUM, and above 79
     * is HIGH.
     */
    public static final int SCORE_LOW = 44;
    public static final int SCORE_MEDIUM = 79;

    /**
     * The three advice resources arrive ordered high, medium, low.
     */
    ScoreAdviceType(String scoreProperty,
                    int titleResId,
                    int rangeHigh,
                    int rangeMedium,
                    int rangeLow)
    {
        this.scoreProperty = scoreProperty;
        this.titleResId = titleResId;
        this.highResId = rangeHigh;
        this.mediumResId = rangeMedium;
        this.lowResId = rangeLow;
    }

    public String getScoreProperty()
    {
        return scoreProperty;
    }

    public int getTitleResId()
    {
        return titleResId;
    }

    public int getRangeDescriptionResId(ScoreManager scoreManager)
    {
        int retVal;
        ScoreAdviceRange range = getRange(scoreManager);

        switch (range)
        {
            case HIGH:
                retVal = highResId;
                break;
            case MEDIUM:
                retVal = mediumResId;
                break;
            // LOW is handled by the default branch.
            default:
                retVal = lowResId;
                break;
        }

        return retVal;
    }

    public ScoreAdviceRange getRange(ScoreManager scoreManager)
    {
        ScoreAdviceRange retVal;

        float score = getScore(scoreManager);

        // Comparisons are made on the float, so 44.0 is LOW, 44.3 is MEDIUM and 79.5 is HIGH.
        if (score <= SCORE_LOW)
        {
            retVal = ScoreAdviceRange.LOW;
        }
        else if (score <= SCORE_MEDIUM)
        {
            retVal = ScoreAdviceRange.MEDIUM;
        }
        else
        {
            retVal = ScoreAdviceRange.HIGH;
        }

        return retVal;
    }

    public float getScore(ScoreManager scoreManager)
    {
        return scoreManager.getScoreProperty(scoreProperty);
    }

    public String getScoreDisplay(ScoreManager scoreManager)
    {
        float score = getScore(scoreManager);
        // Math.round gives the nearest whole number, so 44.6 shows as "45" and 44.4 as "44".
        return Integer.toString(Math.round(score));
    }

    /**
     * Advice string resources set by the constructor and selected by getRangeDescriptionResId.
     */
    private int highResId;
    private int mediumResId;
    private int lowResId;
}
