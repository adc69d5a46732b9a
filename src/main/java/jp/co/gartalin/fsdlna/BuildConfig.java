package jp.co.gartalin.fsdlna;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
