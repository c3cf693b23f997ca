package com.core.cbx.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Finds classes on the class path by package and name ending.
 */
public final class ClassFinder {

    private ClassFinder() {
    }

    /**
     * The full names of the classes of the package (not of its sub-packages) whose simple names
     * end with the suffix.
     */
    public static List<String> findClassNames(String packageName, String suffix) throws IOException {
        List<String> names = new ArrayList<String>();
        for (Resource resource : new PathMatchingResourcePatternResolver()
                .getResources("classpath*:" + packageName.replace('.', '/') + "/*" + suffix + ".class")) {
            names.add(packageName + "." + StringUtils.removeEnd(resource.getFilename(), ".class"));
        }
        return names;
    }
}
