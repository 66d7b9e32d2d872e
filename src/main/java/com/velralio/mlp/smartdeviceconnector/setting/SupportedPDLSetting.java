/*
 * Fetches the printer's supported page description languages through a local REST call and stores
 * them as tag PDL codes for SettingManager's tag data. obtain issues an asynchronous HTTP GET; the
 * response handler maps each JSON string through PDL_MAP and passes the result to update, which
 * reports through onUpdate or onError. A 404 response is taken to mean support for PDF and RPCS.
 */
package com.velralio.mlp.smartdeviceconnector.setting;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.velralio.mlp.smartdeviceconnector.Const;
import com.velralio.smartdeviceconnector.format.TagFormatV2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * プリンターがサポートするPDLの一覧と関連データ
 */
public class SupportedPDLSetting extends SettingManager.Setting {

    /**
     * PDLマップ
     */
    private static final Map<String, Byte> PDL_MAP = new HashMap<String, Byte>() {
        {
            // Only these three names map to tag codes; any other string in the response, including
            // the tiff, ps and xps values below, is dropped.
            put(Value.PDF, TagFormatV2.PdlType.PDF);
            put(Value.RPCS, TagFormatV2.PdlType.RPCS);
            put(Value.PCL, TagFormatV2.PdlType.PCL6);
        }
    };

    /**
     * HTTPクライアント
     */
    private final AsyncHttpClient mHttpClient = new AsyncHttpClient();

    /**
     * PDLの一覧
     */
    private Byte[] mPdls = null;

    /**
     * PDLの取得
     *
     * @return PDLの一覧
     */
    public Byte[] getPDLArray() {
        // Null until the first successful fetch; the stored array is returned directly.
        return mPdls;
    }

    @Override
    protected void obtain() {
        Timber.v("obtain() - start");

        // The call returns at once, and the outcome arrives later in mResponseHandler.
        mHttpClient.get(Rest.SUPPORTED_PDL, mResponseHandler);

        Timber.v("obtain() - end");
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    protected SupportedPDLSetting(Context context) {
        super(context);
        Timber.v("SupportedPDLSetting(Context) - start");

        String applicationId = Const.Package.getProductId(getContext());
        // Added as a default header, so every request from this client carries the product id.
        mHttpClient.addHeader(Key.X_APPLICATION_ID, applicationId);

        Timber.v("SupportedPDLSetting(Context) - end");
    }

    /**
     * PDLの一覧を元にステータスを更新します。
     *
     * @param pdls PDLの一覧。取得失敗時は {@code null}
     */
    private void update(Byte[] pdls) {
        Timber.v("update(Byte[]) - start");

        if (pdls == null) {
            // A failure keeps the previous mPdls, so getPDLArray still returns the last good list
            // while the state is ERROR.
            onError();
        } else {
            Byte[] prePdls = mPdls;
            mPdls = pdls;

            // Arrays.equals compares element by element, so the same codes in a new array count as
            // unchanged; the first success after null always counts as a change.
            onUpdate(!Arrays.equals(prePdls, mPdls));
        }
        Timber.i("update() - info : mPdls=%s", (mPdls == null) ? "null" : Arrays.asList(mPdls));

        Timber.v("update(Byte[]) - end");
    }

    /**
     * HTTP REST処理
     */
    private JsonHttpResponseHandler mResponseHandler = new JsonHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            Timber.v("onSuccess(int, Header[], JSONObject) - start");

            Byte[] result = null;
            try {
                // getJSONArray throws JSONException when "pdl" is missing or not an array, leaving
                // result null so update reports an error.
                JSONArray array = response.getJSONArray(Key.PDL);
                if (array != null) {
                    List<Byte> list = new ArrayList<Byte>();
                    for (int i = 0; i < array.length(); i++) {
                        // Unknown names map to null and are skipped. Example: ["pdf","ps","pcl"]
                        // gives [PDF, PCL6]; an empty array gives an empty, non-null result, which
                        // still counts as success.
                        Byte pdlType = PDL_MAP.get(array.getString(i));
                        if (pdlType != null) {
                            list.add(pdlType);
                        }
                    }
                    result = list.toArray(new Byte[0]);
                }
            } catch (JSONException e) {
                Timber.e(e, "onSuccess(int, Header[], JSONObject) - error");
            }
            update(result);

            Timber.v("onSuccess(int, Header[], JSONObject) - end");
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            Timber.v("onFailure(int, Header[], Throwable, JSONObject) - start");

            Timber.w(throwable, "onFailure(int, Header[], Throwable, JSONObject) - warn");

            // APIが存在しない場合はPDFとRPCSをサポートしているものとする
            if (statusCode == StatusCode.NOT_FOUND) {
                // Example: a 404 stores {PDF, RPCS} and reports ESTABLISHED, the same as a normal
                // response listing those two.
                update(new Byte[]{TagFormatV2.PdlType.PDF, TagFormatV2.PdlType.RPCS});
            } else {
                // Any other failure status is reported as an error.
                update(null);
            }

            Timber.v("onFailure(int, Header[], Throwable, JSONObject) - end");
        }

        // Forwarding to the JSON overload keeps one decision point for both failure forms; the
        // string body itself is not used.
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // A body that is not JSON, such as a 404 error page, comes here instead.
            onFailure(statusCode, headers, throwable, (JSONObject) null);
        }
    };

    /**
     * ステータスコード
     */
    private static class StatusCode {

        /**
         * リソースが存在しない
         */
        public static final int NOT_FOUND = 404;
    }

    /**
     * RESTリクエスト、ヘッダー
     */
    private static class Key {

        /**
         * SDC識別
         */
        public static final String X_APPLICATION_ID = "X-Application-Id";

        /**
         * サポートPDL
         */
        public static final String PDL = "pdl";
    }

    /**
     * 値
     */
    private static class Value {

        /**
         * ドキュメントフォーマット：PDF
         */
        public static final String PDF = "pdf";

        /**
         * ドキュメントフォーマット：TIFF
         */
        public static final String TIFF = "tiff";

        /**
         * ドキュメントフォーマット：PS
         */
        public static final String PS = "ps";

        /**
         * ドキュメントフォーマット：XPS
         */
        public static final String XPS = "xps";

        /**
         * PDL：PCL
         */
        public static final String PCL = "pcl";

        /**
         * PDL：RPCS
         */
        public static final String RPCS = "rpcs";
    }

    /**
     * Rest
     */
    private static class Rest {

        /**
         * サポートPDLの取得URL
         */
        public static final String SUPPORTED_PDL = "http://gw.machine.address:54080/rws/service/printer/supportedPDL";
    }
}
