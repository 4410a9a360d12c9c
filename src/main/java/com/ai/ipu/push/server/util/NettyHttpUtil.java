package com.ai.ipu.push.server.util;

import com.ai.ipu.push.server.config.PushConfig;

import java.util.Arrays;

public class NettyHttpUtil {
    /**
     * allowHosts empty, absent or *: false, so user name and password are checked. A comma list
     * holding the host: true, a trusted host. A list without it: throws, the host is refused.
     */
    public static boolean isHostLimit(String host) throws Exception {
        String allowHosts = PushConfig.getValue("allowHosts");
        if (allowHosts == null || allowHosts.trim().isEmpty() || "*".equals(allowHosts.trim())) {
            return false;
        }
        if (Arrays.asList(allowHosts.trim().split("\\s*,\\s*")).contains(host)) {
            return true;
        }
        throw new Exception("host " + host + " is not in allowHosts");
    }
}
