package telrinix.factory.test;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
