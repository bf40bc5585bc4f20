package golog.plugin;

import java.util.stream.Stream;

/**
 * Tells the frames of the application from those of the JDK and the frameworks.
 */
public class SpringMvcInterceptor {

    private static final String[] NEGTIVE_PREFIXES = {"java.", "javax.", "jakarta.", "sun.", "com.sun.", "jdk.",
            "org.springframework.", "org.apache.", "org.slf4j.", "com.google.", "com.alibaba.", "net.bytebuddy.",
            "org.junit.", "org.yaml.", "com.mongodb.", "org.bson."};

    /**
     * True for a class of the JDK or of a framework.
     */
    public static boolean isNegtive(String className) {
        return Stream.of(NEGTIVE_PREFIXES).anyMatch(className::startsWith);
    }
}
