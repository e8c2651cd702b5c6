/*
 * Constants shared by the export tasks.
 */
package com.telnelia.cuxiaopeiyin.export.constants;

public class Constants {
    /** RxBus tag on which an export announces that the works list should refresh. */
    public static final String REFRESH_TAG = "refresh";
}
