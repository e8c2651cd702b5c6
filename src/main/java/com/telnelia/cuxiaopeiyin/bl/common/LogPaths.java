/*
 * Log file locations, both resolved under the app root path at class load.
 */
package com.telnelia.cuxiaopeiyin.bl.common;

public class LogPaths {

    public static String logFilePath = AppPaths.getRootPath() + "log.txt";

    public static String debugLogPath = AppPaths.getRootPath() + "al_log/debug.log";

}
