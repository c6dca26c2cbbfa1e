package hk.com.dalsavel.widget;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
