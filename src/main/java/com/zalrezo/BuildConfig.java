package com.zalrezo;

public final class BuildConfig {
   public static final String APPLICATION_ID = "com.zalrezo.valley";
   public static final String BUILD_TYPE = "release";
   public static final boolean DEBUG = false;
   public static final String VERSION_NAME = "21.8.0";
   public static final int VERSION_CODE = 218;
   public static final String ADMOB_APP_OPEN = "ca-app-pub-0000000000000000/0000000000";
   public static final String ADMOB_REWARDED = "ca-app-pub-0000000000000000/0000000000";
   public static final String ADMOB_INTERSTITIAL = "";
   public static final boolean TEST_BUILD = false;
}
