package com.priberel.taskmsg;

/**
 * The application as the tests run it (robolectric.properties): MeansApplication, with AppDriver's crash handler put
 * back once onCreate has installed CrashHandler. A thread left from an earlier test that fails before the next test's
 * AppDriver starts would otherwise reach CrashHandler, whose System.exit ends the whole test JVM.
 */
public class MeansApplicationUnderTest extends MeansApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        AppDriver.keepCrashesInTheTest();
    }
}
