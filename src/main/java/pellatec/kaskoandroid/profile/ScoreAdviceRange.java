/*
 * Three advice bands, from best to worst, chosen by ScoreAdviceType.getRange.
 */
package pellatec.kaskoandroid.profile;

public enum ScoreAdviceRange
{
    HIGH,
    MEDIUM,
    LOW
}
