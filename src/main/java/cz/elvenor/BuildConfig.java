package cz.elvenor;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
