/*
 * Stand-in for the maker's helper library, which no registry serves: the current time as text.
 */
package com.ai.ipu.common.date;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {
    public static String getSysTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
