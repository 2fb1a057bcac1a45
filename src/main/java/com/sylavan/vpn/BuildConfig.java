package com.sylavan.vpn;

/**
 * Automatically generated file. DO NOT MODIFY.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.sylavan.vpn";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "1.1.0.0";
    // Fields from the variant
    public static final String BASE_URL = "https://api.service-one.example/";
    public static final String API_VERSION = "v3";
    public static final String SUPPORT_PAGE = "http://www.brand-three.example/support";
    public static final String PRIVACY_POLICY_PAGE = "https://brand-two.example/privacy";
    public static final String PROMO_PAGE = "https://api.service-one.example/start";
    public static final String ACCOUNT_PAGE = "https://account.brand-two.example";
}
