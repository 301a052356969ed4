package se.dravavia.tesmobile;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
