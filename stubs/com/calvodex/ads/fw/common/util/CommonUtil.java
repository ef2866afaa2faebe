// Stand-in for the maker's framework utility: hands out the persistence layer stand-in (embedded H2).
package com.calvodex.ads.fw.common.util;

import com.adventnet.persistence.Persistence;

public class CommonUtil {
    private static volatile Persistence persistence;

    public static Persistence getPersistenceLite() {
        return persistence;
    }

    public static void initPersistence(String jdbcUrl) {
        persistence = new Persistence(jdbcUrl);
    }
}
