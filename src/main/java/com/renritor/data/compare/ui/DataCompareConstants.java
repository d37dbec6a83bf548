/*
 * Preference key for the result set segment fetch size, plus a default batch size of 10000.
 */
package com.renritor.data.compare.ui;

public class DataCompareConstants
{
    public static final int DEFAULT_BATCH_SIZE = 10000;

    public static final String PROP_BATCH_SIZE = "data.compare.batch.size";

}
