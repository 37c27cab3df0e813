package lib.common.util;

import app.core.util.CommonUtils;

public class RandomUtils {

    public static String randomString(int length) {
        return CommonUtils.randomString(length);
    }
}
