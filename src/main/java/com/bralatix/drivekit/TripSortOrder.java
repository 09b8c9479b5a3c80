package com.bralatix.drivekit;

/**
 * Defines the sort orders in which trips can be returned.
 */
public enum TripSortOrder {
    /**
     * Each value is used as a raw SQL sort expression on the trip table, so it must stay valid SQL
     * for that table's columns.
     */
    START_TIME ("start_time_millis"),
    DISTANCE ("distance"),
    SCORE ("score"),
    DURATION ("( end_time_millis - start_time_millis )");

    private String mSortExpression;

    TripSortOrder(String sortExpression) {
        mSortExpression = sortExpression;
    }

    /**
     * Return the sort expression to use when creating queries to the trip database table.
     * @return the SQL sort expression.
     */
    public String getSortExpression() {
        return mSortExpression;
    }
}
