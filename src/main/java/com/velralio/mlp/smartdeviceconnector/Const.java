/*
 * Groups app-wide lookups into nested classes, each handing its value back through static getters.
 * Assets reads a bundled text asset into one string. Fonts picks two typefaces in a static
 * initializer, falling back as far as the platform sans-serif. Package resolves a product ID from
 * the manifest meta-data, with a built-in default. Fonts and Package keep their results in static
 * fields, so the first resolution is what every later call sees.
 */
package com.velralio.mlp.smartdeviceconnector;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import timber.log.Timber;

/**
 * 共通定数<br>
 */
public class Const {

    //****************************************************************************************************
    // Assets
    //****************************************************************************************************
    public static class Assets {

        //****************************************************************************************************
        // Values
        //****************************************************************************************************
        private static class Value {
            /**
             * Asset file names handed to getText, opened relative to the app's assets.
             */
            public static final String PROFILE = "profile.json";
            public static final String LICENSE = "legal_information.txt";
        }

        //****************************************************************************************************
        // Getters
        //****************************************************************************************************
        public static String getProfile(Context context){
            return getText(context, Value.PROFILE);
        }
        public static String getLicense(Context context){
            return getText(context, Value.LICENSE);
        }

        /**
         * Returns the whole asset as one string whose lines are joined with newline characters, so
         * the file's own line terminators are replaced and a trailing line break is dropped; for a
         * file holding a, CR LF, b, LF the reads give "a" then "b" then null, and text becomes "a"
         * plus a newline plus "b".
         */
        private static String getText(Context context, String filename) {
            Timber.v("getText(Context, String) - start");
            String text = null;

            // Declared outside the try so the finally block can close whatever was opened; each
            // stays null if the failure came before it was assigned.
            InputStream inputStream = null;
            BufferedReader reader = null;
            try {
                inputStream = context.getAssets().open(filename);
                reader = new BufferedReader(new InputStreamReader(inputStream));

                StringBuilder stringBuilder = new StringBuilder();
                text = reader.readLine(); // first line
                String line = reader.readLine();
                while (line != null) {
                    stringBuilder.append("\n" + line);
                    line = reader.readLine(); // following lines are joined with line breaks
                }

                text += stringBuilder.toString();

            } catch (IOException e) {
                // On an IOException the method returns what text held at that point: null if
                // opening or the first read failed, or only the first line if a later read failed.
                Timber.e(e, "Failed to get text from assets : " + filename);
            } finally {
                // Stream and reader are closed separately, each in its own try, so a failure
                // closing one is logged as a warning and neither stops the other nor escapes the
                // method.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e2) {
                        Timber.w(e2, "Failed to InputStream close");
                    }
                }

                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e2) {
                        Timber.w(e2, "Failed to BufferedReader close");
                    }
                }
            }

            Timber.v("getText(Context, String) - end");
            return text;
        }
    }

    //****************************************************************************************************
    // Fonts
    //****************************************************************************************************
    public static class Fonts {

        //****************************************************************************************************
        // Static fields
        //****************************************************************************************************
        private static Typeface sHGMaruGothic = null;
        /**
         * Both typefaces are set once by the static initializer when Fonts is first used, then
         * returned as is by the getters.
         */
        private static Typeface sHGUMSansMedium = null;


        //****************************************************************************************************
        // Static initializer
        //****************************************************************************************************
        static {
            // 日本語フォント、取得できなければバックアップファイル、最後に既定のサンセリフ
            sHGMaruGothic = createFromFile("/system/fonts/DroidSansJapanese.ttf");
            // createFromFile yields null when the font cannot be loaded, which moves the chain on
            // to the backup file and then to the platform sans-serif.
            if (sHGMaruGothic == null) {
                sHGMaruGothic = createFromFile("/system/fonts/DroidSansJapanese.ttf.bak");
            }
            if (sHGMaruGothic == null) {
                sHGMaruGothic = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
            }

            // DroidSans.ttf をフォント名指定なしで取得
            sHGUMSansMedium = createFromFile("/system/fonts/DroidSans.ttf");
            // Same fallback pattern with no backup file: a failed load goes straight to the
            // platform sans-serif.
            if (sHGUMSansMedium == null) {
                sHGUMSansMedium = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
            }
        }

        //****************************************************************************************************
        // Getters
        //****************************************************************************************************
        public static Typeface getHGMaruGothicM() {
            return sHGMaruGothic;
        }

        public static Typeface getHGUMSansMedium() {
            return sHGUMSansMedium;
        }

        //****************************************************************************************************
        // Private Methods
        //****************************************************************************************************
        static Typeface createFromFile(String path) {
            // Any RuntimeException from Typeface.createFromFile is logged and turned into null, so
            // the static initializer can fall back instead of failing while Fonts is being
            // initialized.
            Typeface typeface = null;
            try {
                typeface = Typeface.createFromFile(path);
            } catch (RuntimeException e) {
                Timber.w(e, "createFromFile(String) - warn : RuntimeException");
            }

            return typeface;
        }
    }

    //****************************************************************************************************
    // Package
    //****************************************************************************************************
    public static class Package {

        //****************************************************************************************************
        // Keys
        //****************************************************************************************************
        private static class Key {
            public static final String PRODUCT_ID = "productId";
        }

        //****************************************************************************************************
        // Values
        //****************************************************************************************************
        private static class Value {
            /**
             * Default product ID, kept when the manifest meta-data gives no nonzero value or the
             * package lookup fails.
             */
            public static final String PRODUCT_ID = "1679854592";
        }
        /**
         * Cache for getProductId: null means not yet resolved, and once set it is reused by all
         * later calls, whatever context they pass.
         */
        private static String sProductId = null;

        //****************************************************************************************************
        // Getters
        //****************************************************************************************************
        public static String getProductId(Context context) {
            Timber.v("getProductId(Context) - start");
            if(sProductId == null) {
                // The default is stored before the lookup so that a NameNotFoundException still
                // leaves a non-null cached value.
                sProductId = Value.PRODUCT_ID;
                try {
                    ApplicationInfo applicationInfo =
                            context.getPackageManager().getApplicationInfo(
                                    context.getPackageName(),
                                    PackageManager.GET_META_DATA);

                    // Bundle.getInt returns 0 when the key is absent or not an int, so 0 means no
                    // override; meta-data productId of 42 gives "42", while a missing entry keeps
                    // the default.
                    int productId = applicationInfo.metaData.getInt(Key.PRODUCT_ID);
                    if (productId != 0) {
                        sProductId = String.valueOf(productId);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Timber.e(e, "getProductId(Context) - error");
                }
            }
            Timber.v("getProductId(Context) - end");
            return sProductId;
        }
    }
}
