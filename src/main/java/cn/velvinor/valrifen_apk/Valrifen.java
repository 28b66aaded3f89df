/*
 * Serves payment requests over the IPay binder interface: it fetches the payment methods from a
 * billing server, caches the raw response, reshapes it into a client list, and verifies receipts
 * or pays orders. getPayment drives the main flow: it derives a cache key from the request, fills
 * mData through setData from inline data, the buffer or a network call via getPayList, and then
 * builds the client list with getPayList_JSON. Product ids in that list have the form type-index,
 * and getPayType and getPayData later split them back apart against the same mData. Every billing
 * request takes its device and user fields from makeCommonParams, which needs valrifenInit to have
 * stored the user first.
 */
package cn.velvinor.valrifen_apk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binder-side implementation of IPay; one instance holds the current billing data in mData, so
 * getPayType and getPayData see whatever the most recent getPayment call loaded.
 */
public class Valrifen extends IPay.Stub {

    /**
     * Logged at construction and sent as upgrade_version with every set of common parameters.
     */
    public static final String VERSION = "1.0.01";

    /**
     * Type names as they appear in billingInfo entries and at the front of product ids; getPayType
     * returns the matching constant.
     */
    public static final String PAY_VALRIFEN = "sms";
    public static final String PAY_ALIPAY = "alipay-mobile";

    public static final String PAY_HUAFUBAO = "umpay_huafubao";
    public static final String PAY_YEEPAY = "other_prepaid_card";
    /**
     * Billing types treated as prepaid cards; getPayType returns such a type unchanged when
     * isPrepaidCard finds it here.
     */
    private static final String[] PAY_CARD = { "easyown", "cucard", "ctcard",

            "jiuyou", "junnet", "netease", "qqcard",

            "sndacard", "sohu", "tianhong",

            "tianxia", "wanmei", "zhengtu",

            "zongyou" };

    public static final String PAY_MMIAP = "iap";
    public static final String PAY_CMG = "cmg";
    public static final String PAY_CMGOL = "cmgol";
    public static final String PAY_VAC = "unicom_iap";
    public static final String PAY_TELE = "telecom_iap";
    public static final String PAY_UNION = "union_pay_huajian_buyu";
    public static final String PAY_CCB_WAP = "CCB-WAP";
    public static final String PAY_CCB_ICBC = "ICBC-WAP";
    public static final String PAY_CMBCHINA = "CMBCHINA-WAP";


    /**
     * Filled from the sendDelay field of the billing data; 0 when that field is absent.
     */
    int mNotity_delay = 0;
    /**
     * Filled from the url field; org.json optString gives an empty string rather than null when
     * the field is missing.
     */
    String mServer_notity_url = null;

    Context mContext;
    /**
     * Raw billing JSON in use, with productList.billingInfo holding the payment groups; every
     * getPayment call replaces it.
     */
    String mData;

    IydBuffer iydbuffer;
    IydNet iydnet;

    /**
     * The buffer and network helpers share this context; they back the cache and all HTTP posts.
     */
    public Valrifen(Context c) {
        mContext = c;
        iydbuffer = new IydBuffer(mContext);
        iydnet = new IydNet(mContext);
        log("[ valrifen ] version:" + VERSION);
    }

    /**
     * The match is exact and case-sensitive against PAY_CARD, so null or a differently cased name
     * such as QQCARD gives false.
     */
    public boolean isPrepaidCard(String type) {
        Log.d("test", "isPrepaidCard;" + type);
        if (type == null)
            return false;

        for (int i = 0; i < PAY_CARD.length; i++) {
            if (type.equals(PAY_CARD[i])) {
                return true;
            }
        }

        return false;
    }

    private void log(String msg) {
        Log.i("Valrifen", msg);
    }

    /**
     * Stores the raw billing JSON and pulls out the notify url and delay. A null argument clears
     * mData but returns before parsing, so the url and delay from earlier data stay in place.
     * Malformed JSON keeps mData set and also leaves those two fields unchanged.
     */
    public void setData(String s) {
        mData = s;

        if (mData == null)
            return;

        try {
            JSONObject job = new JSONObject(mData);
            mServer_notity_url = job.optString("url");
            mNotity_delay = job.optInt("sendDelay", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getNotityUrl() {
        return mServer_notity_url;
    }

    public int getNotity_delay() {
        return mNotity_delay;
    }

    /**
     * Maps a product id back to its billing type. The id is split at its last hyphen, so CCB-WAP-2
     * gives type CCB-WAP. An id with no hyphen gives a single part, and the method returns null,
     * as it does for a type that is neither a known constant nor a prepaid card.
     */
    public String getPayType(String id) {

        if (id != null) {

            String[] ss = split(id, "-");
            Log.d("test", "length:" + ss.length);
            if (ss != null && ss.length == 2) {
                String type = ss[0];
                Log.d("test", "type:" + type);

                if (type.equals(PAY_VALRIFEN)) {
                    return PAY_VALRIFEN;
                } else if (type.equals(PAY_ALIPAY)) {
                    return PAY_ALIPAY;
                } else if (type.equals(PAY_HUAFUBAO)) {
                    return PAY_HUAFUBAO;
                } else if (type.equals(PAY_YEEPAY)) {
                    return PAY_YEEPAY;
                }

                else if (type.equals(PAY_MMIAP)) {
                    return PAY_MMIAP;
                } else if (type.equals(PAY_CMG)) {
                    return PAY_CMG;
                } else if (type.equals(PAY_CMGOL)) {
                    return PAY_CMGOL;
                } else if (type.equals(PAY_VAC)) {
                    return PAY_VAC;
                } else if (type.equals(PAY_TELE)) {
                    return PAY_TELE;
                }

                else if (type.equals(PAY_UNION)) {
                    return PAY_UNION;
                } else if (type.equals(PAY_CCB_WAP)) {
                    return PAY_CCB_WAP;
                } else if (type.equals(PAY_CCB_ICBC)) {
                    return PAY_CCB_ICBC;
                } else if (type.equals(PAY_CMBCHINA)) {
                    return PAY_CMBCHINA;
                }

                else if (isPrepaidCard(type)) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * Returns the JSON text of one product from mData, selected by the type-index id built in
     * getPayList_JSON. For sms-1 it finds the first billingInfo entry whose type is sms and
     * returns element 1 of that entry's product array. A non-numeric or empty index (as from
     * sms-), an index past the end, an absent productList or an unmatched type all end in null.
     */
    public String getPayData(String id) {
        if (mData != null && id != null) {
            Log.d("test", "mData:" + mData);
            String[] ss = split(id, "-");

            if (ss != null && ss.length == 2) {
                try {
                    JSONArray array = new JSONObject(mData)
                            .getJSONObject("productList").getJSONArray(
                                    "billingInfo");

                    String type = ss[0];
                    int n = Integer.valueOf(ss[1]);

                    for (int i = 0; i < array.length(); i++) {
                        if (array.getJSONObject(i).getString("type")
                                .equals(type)) {
                            return array.getJSONObject(i).getJSONArray(
                                    "product").getJSONObject(n).toString();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Turns raw billing JSON into the client list: helpInfo plus a billingInfo array of groups,
     * each carrying type, title, desc, promo_mode, an optional estimated_result_time and its
     * products. A missing helpInfo, or a group without title, desc or product, throws and makes
     * the whole result null, because only estimated_result_time has its own catch. The parameter
     * shadows the mData field, so the caller decides which text is parsed.
     */
    public JSONObject getPayList_JSON(String mData) {
        Log.d("test", "getPayList_JSON" + mData);
        try {
            JSONObject job = new JSONObject(mData);
            JSONArray array = job.getJSONObject("productList").getJSONArray(
                    "billingInfo");

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("helpInfo", job.getJSONObject("productList")
                    .getString("helpInfo"));
            JSONArray jsonarray = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                JSONObject jobject = new JSONObject();

                String type = array.getJSONObject(i).getString("type");

                jobject.put("type", type);

                jobject.put("title", array.getJSONObject(i).getString("title"));
                jobject.put("desc", array.getJSONObject(i).getString("desc"));

                // promo_mode defaults to 0 when the group lacks it.
                jobject.put("promo_mode", array.getJSONObject(i).optInt(
                        "promo_mode", 0));

                // estimated_result_time is optional; a missing or non-integer value just leaves
                // the key out of the group.
                try {
                    jobject.put("estimated_result_time", array.getJSONObject(i)
                            .getInt("estimated_result_time"));
                } catch (Exception e) {
                }

                JSONArray temp = array.getJSONObject(i).getJSONArray("product");

                JSONArray jarray = new JSONArray();

                for (int j = 0; j < temp.length(); j++) {
                    JSONObject obj = new JSONObject();
                    // The id encodes the group type and the product position, so the third product
                    // of group sms gets sms-2. getPayType and getPayData parse it back, so both
                    // depend on this format.
                    obj.put("id", type + "-" + j);
                    obj.put("title", temp.getJSONObject(j).optString("title"));
                    obj.put("unit", temp.getJSONObject(j).optString("unit"));
                    obj.put("desc", temp.getJSONObject(j).optString("desc"));
                    // Numeric fields use optInt, so a missing price or token becomes 0 instead of
                    // failing the list.
                    obj.put("price", temp.getJSONObject(j).optInt("price"));
                    obj.put("promo_title", temp.getJSONObject(j).optString(
                            "promo_title"));
                    obj.put("promo_token", temp.getJSONObject(j).optInt(
                            "promo_token"));
                    obj.put("currency", temp.getJSONObject(j).optString(
                            "currency"));
                    obj.put("token", temp.getJSONObject(j).optInt("token"));
                    // Only a PAY_VALRIFEN group copies notice up to the group. Each non-empty
                    // product notice overwrites the one before it, so the last non-empty notice
                    // wins.
                    if (type.equals(PAY_VALRIFEN)) {
                        obj.put("notice", temp.getJSONObject(j).optString(
                                "notice"));
                        if (temp.getJSONObject(j).optString("notice") != null
                                && !temp.getJSONObject(j).optString("notice")
                                        .equals("")) {
                            jobject.put("notice", temp.getJSONObject(j)
                                    .optString("notice"));
                        }
                    }
                    jarray.put(obj);
                }
                // Groups whose product array is empty are dropped from the client list.
                if (jarray.length() > 0) {
                    jobject.put("product", jarray);
                    jsonarray.put(jobject);
                }
            }
            jsonObject.put("billingInfo", jsonarray);
            return jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Extra info of the active network, or null when no active network is available; ParamsAdd
     * sends a null here as an empty apn value.
     */
    private String getApn() {
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if ((info != null) && info.isAvailable()) {
            return info.getExtraInfo();
        }
        return null;
    }

    /**
     * Reads the mData field and returns softwareUpgradeInfo as text. It returns null when the
     * status is 0, or when softwareUpgradeInfo or its status is missing.
     */
    private String getUpgradeInfo(String jsonData) {

        try {
            JSONObject job = new JSONObject(mData);
            job = job.getJSONObject("softwareUpgradeInfo");

            int status = job.getInt("status");
            if (status == 0) {
                return null;
            }

            return job.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Appends the identity and device fields that every billing request carries and returns the
     * list, creating one when params is null. It returns null when ValrifenUser reports no
     * registration, so valrifenInit has to run first. An exception while adding stops the
     * appending and returns what was added so far.
     */
    List<NameValuePair> makeCommonParams(List<NameValuePair> params) {
        ValrifenUser umanager = ValrifenUser.getInstance(mContext);
        if (!umanager.checkRegist())
            return null;

        String sys_imsi = null;
        String sys_sn = null;

        String operator = null;
        // Telephony reads sit in their own try, so a failure such as a missing permission leaves
        // operator null, which ParamsAdd then sends as an empty string.
        try {
            TelephonyManager tm = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);

            sys_imsi = tm.getSubscriberId();

            operator = tm.getNetworkOperator();

            sys_sn = tm.getSimSerialNumber();

        } catch (Exception e1) {
            e1.printStackTrace();
        }

        try {

            if (params == null) {
                params = new ArrayList<NameValuePair>();
            }
            params.add(new BasicNameValuePair("merchant_id", umanager

            .getMerchantId()));
            Log.d("test", "merchant_id:" + umanager.getMerchantId());
            params.add(new BasicNameValuePair("user_id", umanager.getUser()));
            // The same user id goes out under both user_id and userId.
            params.add(new BasicNameValuePair("userId", umanager.getUser()));
            params.add(new BasicNameValuePair(
                    "channel_type", umanager
                            .getChannelType()));

            params.add(new BasicNameValuePair("channel_id", umanager.getChannelId()));

            // These SIM-related keys are always sent with empty values.
            ParamsAdd(params, "imsi", "");

            ParamsAdd(params, "serialnumber", "");
            ParamsAdd(params, "sys_imsi", "");
            ParamsAdd(params, "sys_sn", "");
            ParamsAdd(params, "imsi_1", "");
            ParamsAdd(params, "sn_1", "");
            ParamsAdd(params, "imsi_2", "");
            ParamsAdd(params, "sn_2", "");

            String apn = getApn();
            ParamsAdd(params, "apn", apn);

            ParamsAdd(params, "operator", operator);
            params.add(new BasicNameValuePair("model", Build.MODEL));
            params.add(new BasicNameValuePair("os", "android"));
            // Build.VERSION.SDK is the platform API level as a string.
            params.add(new BasicNameValuePair("os_version", Build.VERSION.SDK));
            params.add(new BasicNameValuePair("clientVersion",
                    system.getVersionName(mContext)));
            params.add(new BasicNameValuePair("brand", Build.MANUFACTURER));
            params.add(new BasicNameValuePair("model_name", Build.PRODUCT));


            params.add(new BasicNameValuePair("imei", system.getIMEI(mContext)));

            params.add(new BasicNameValuePair("phonenumber", system
                    .getTelnumber(mContext)));
            params.add(new BasicNameValuePair("bundle_id",
                    "YOUR_BUNDLE_ID"));
            params.add(new BasicNameValuePair("upgrade_version", VERSION));
            params.add(new BasicNameValuePair("presets", "true"));
            params.add(new BasicNameValuePair("appid", umanager.getAppId()));

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return params;
    }

    /**
     * Endpoint for getPayList; the same method name is also sent as a body parameter.
     */
    public final static String PAYMENT_METHOD_URL = "http://billing.example/billing/services/?method=billing.getPaymentMethod&is_filter=1";

    /**
     * Posts the common parameters plus every field of the request JSON to PAYMENT_METHOD_URL. It
     * returns the billing JSON with its groups sorted by order_by, or the unsorted response when
     * sorting fails, for example when a group lacks order_by. A null response or any exception
     * gives null.
     */
    private String getPayList(String jsonData) {
        Log.d("panlou", "jsonData:" + jsonData);
        String carrier = null;
        try {
            JSONObject jsonobject = new JSONObject(jsonData);
            // carrier stays null only when jsonData fails to parse; ParamsAdd then sends it as an
            // empty string.
            carrier = jsonobject.optString("carrier");
            
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        List<NameValuePair> params = makeCommonParams(null);
        params.add(new BasicNameValuePair("method", "billing.getPaymentMethod"));
        params.add(new BasicNameValuePair("v", "2"));
        ParamsAdd(params, "carrier", carrier);

        try {

            JSONObject obj = new JSONObject(jsonData);
            // Every top-level request field, including the uuid that getPayment may add, is
            // forwarded as a parameter; getString turns numbers and booleans into their text.
            Iterator<?> it = obj.keys();
            while (it.hasNext()) {
                String name = it.next().toString();
                String value = obj.getString(name);
                params.add(new BasicNameValuePair(name, value));
            }

            String s = iydnet.httpPostResponse(PAYMENT_METHOD_URL, params);
            if (s != null) {
                String ss = sequence(s);
                if (ss != null)
                    return ss;
                else
                    return s;
            } else {
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null value is replaced by def, and a null list is ignored rather than created.
     */
    private void ParamsAdd(List<NameValuePair> params, String key,
            String value, String def) {
        if (params != null) {
            if (value == null) {
                value = def;
            }
            params.add(new BasicNameValuePair(key, value));
        }
    }

    private void ParamsAdd(List<NameValuePair> params, String key, String value) {
        ParamsAdd(params, key, value, "");
    }

    /**
     * Reorders productList.billingInfo by ascending order_by, using a selection sort over pairs of
     * original position and order_by. For order_by values 3, 1, 2 the sorted positions are 1, 2,
     * 0, so the new array holds the old second, third and first groups. It returns the rewritten
     * JSON text, or null on any failure, which getPayList treats as keeping the original order.
     */
    private String sequence(String s) {
        try {
            JSONObject jsonobject = new JSONObject(s);
            JSONArray jsonarray_old = jsonobject.getJSONObject("productList")
                    .getJSONArray("billingInfo");

            int[][] index = new int[jsonarray_old.length()][2];
            for (int i = 0; i < jsonarray_old.length(); i++) {
                index[i][0] = i;
                index[i][1] = jsonarray_old.getJSONObject(i).getInt("order_by");
            }
            for (int i = 0; i < index.length - 1; i++) {
                int min = i;
                for (int j = i + 1; j < index.length; j++) {
                    if (index[j][1] < index[min][1]) {
                        min = j;
                    }
                }

                int temp0 = index[i][0];
                int temp1 = index[i][1];
                index[i][0] = index[min][0];
                index[i][1] = index[min][1];
                index[min][0] = temp0;
                index[min][1] = temp1;
            }

            JSONArray jsonarray_new = new JSONArray();
            for (int i = 0; i < jsonarray_old.length(); i++) {
                jsonarray_new.put(jsonarray_old.getJSONObject(index[i][0]));
            }

            jsonobject.getJSONObject("productList").remove("billingInfo");
            jsonobject.getJSONObject("productList").put("billingInfo",
                    jsonarray_new);

            return jsonobject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same lookup as getApn, but it returns an empty string instead of null when no network is
     * available.
     */
    private String getNetType(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if ((info != null) && info.isAvailable()) {
            return info.getExtraInfo();
        }
        return "";
    }

    /**
     * Splits at the last occurrence of s only. a-b-3 gives a-b and 3, sms- gives sms and an empty
     * string, and abc gives a single part holding abc. Null input gives null.
     */
    private String[] split(String src, String s) {
        if (src == null || s == null) {
            return null;
        }

        int n = src.lastIndexOf(s);

        try {
            if (n > -1) {
                String str[] = new String[2];
                str[0] = src.substring(0, n);
                str[1] = src.substring(n + 1);
                return str;
            }
        } catch (Exception e) {
        }
        String str[] = new String[1];
        str[0] = src;
        return str;
    }

    /**
     * When true, getPayment reads the buffer even if the request's cache flag is not true.
     */
    boolean usecache = false;

    public void setCache(boolean b) {
        usecache = b;
    }

    /**
     * Loads billing data for a request and returns JSON holding the client list under data and the
     * cache key under key, or null. The key is the request JSON without its cache and
     * valrifen-data fields. When valrifen-data is present a fresh uuid is added, so inline data is
     * stored under a key unique to this call.
     */
    @Override
    public String getPayment(String json) throws RemoteException {

        Log.d("palou", "json:" + json);

        if (json == null) {
            return null;
        }

        JSONObject job = null;
        String cache = null;
        String data = null;
        try {
            job = new JSONObject(json);
            Log.d("palou", "job" + job.toString());

            // The null fallback keeps an absent field null, which the later null checks rely on.
            cache = job.optString("cache", null);
            job.remove("cache");

            data = job.optString("valrifen-data", null);
            job.remove("valrifen-data");

            if (data != null) {
                String uuid = UUID.randomUUID().toString();
                job.put("uuid", uuid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        String key = job.toString();

        // mData is cleared first so that data left from an earlier call cannot pass the mData ==
        // null check below.
        setData(null);

        // Sources are tried in order: non-empty inline data, then the buffer when usecache is on
        // or the request's cache is the string true, then the network. Since && binds tighter than
        // ||, usecache alone is enough to read the buffer.
        if ((data != null) && (!data.equals(""))) {
            setData(data);

        } else if (usecache || (cache != null) && cache.equals("true")) {
            setData(iydbuffer.getBuffer(key));
        }

        JSONObject list = null;
        Log.d("test", "mData9999:" + mData + "       key:" + key);
        // Network data is buffered only when it parses into a client list, so a failed or
        // malformed response is never cached.
        if (mData == null) {
            setData(getPayList(key));
            list = getPayList_JSON(mData);
            if (list != null) {
                iydbuffer.putBuffer(key, mData);
            }
        } else {
            list = getPayList_JSON(mData);
            if (list != null) {
                // Writes back only when valrifen-data was present; this includes an empty value,
                // whose data actually came from the buffer.
                if (data != null) {
                    iydbuffer.putBuffer(key, mData);
                }
            }
        }

        if (list != null) {

            JSONObject temp = new JSONObject();
            try {
                temp.put("data", list);
                temp.put("key", key);
                return temp.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * BILLING_URL serves receipt verification and ORDER_PAY_URL serves payOrder.
     */
    public final static String BILLING_URL = "http://billing.example/billing/services";
    public final static String ORDER_PAY_URL = "http://pay.example/mobile/webServer/openPay";

    /**
     * Verifies a receipt with BILLING_URL. The request's receipt field is itself JSON text holding
     * receipt_data and type, and verify_nums defaults to 0. Reply status 0 becomes 1, 200 becomes
     * 0 and 204 becomes 2, each with text from the reply; 500 becomes -1 with an empty message,
     * and any other value stays 500. The receipt text is echoed back, and any failure, including a
     * null reply, gives null.
     */
    @Override
    public String getQueryResults(String json_param) throws RemoteException {
        try {
            JSONObject obj = new JSONObject(json_param);
            String receipt = obj.getString("receipt");
            String verify_nums = obj.optString("verify_nums", "0");
            JSONObject temp = new JSONObject(receipt);
            String receipt_data = temp.getString("receipt_data");
            String type = temp.getString("type");

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("method",
                    "billing.verifyReceipt"));
            params.add(new BasicNameValuePair("type", type));
            params.add(new BasicNameValuePair("receipt_data", receipt_data));
            params.add(new BasicNameValuePair("verify_nums", verify_nums));

            String result = iydnet.httpPostResponse(BILLING_URL, params);
            JSONObject json_result = new JSONObject(result);
            int status = json_result.getInt("status");
            String result_message = "";
            String result_tip1 = null;
            String result_tip2 = null;
            int result_status = 500;
            switch (status) {
            // Only the first entry is read. Its message is required, while tip1 and tip2 are
            // optional and are left out of the reply when absent.
            case 0:
                result_status = 1;
                result_message = json_result.getJSONArray("messages")
                        .getJSONObject(0).getString("message");
                result_tip1 = json_result.getJSONArray("messages")
                        .getJSONObject(0).optString("tip1", null);
                result_tip2 = json_result.getJSONArray("messages")
                        .getJSONObject(0).optString("tip2", null);
                break;
            case 200:
                result_status = 0;
                result_message = json_result.getJSONArray("errors")
                        .getJSONObject(0).getString("message");
                result_tip1 = json_result.getJSONArray("errors")
                        .getJSONObject(0).optString("tip1", null);
                result_tip2 = json_result.getJSONArray("errors")
                        .getJSONObject(0).optString("tip2", null);
                break;
            case 204:
                result_status = 2;
                result_message = json_result.getJSONArray("errors")
                        .getJSONObject(0).getString("message");
                result_tip1 = json_result.getJSONArray("errors")
                        .getJSONObject(0).optString("tip1", null);
                result_tip2 = json_result.getJSONArray("errors")
                        .getJSONObject(0).optString("tip2", null);
                break;
            case 500:
                result_status = -1;
                break;
            }
            JSONObject json = new JSONObject();
            json.put("message", result_message);

            if (result_tip1 != null) {
                json.put("tip1", result_tip1);
            }

            if (result_tip2 != null) {
                json.put("tip2", result_tip2);
            }

            json.put("receipt", receipt);
            json.put("status", result_status);
            return json.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    /**
     * Posts order_id and order_price with the common parameters to ORDER_PAY_URL and maps the
     * reply's status text: success to 1, unknown to 2, fail to 0 and any other non-empty text to
     * -1, while an empty string keeps 500. The reply has to contain both status and msg, otherwise
     * the exception path returns null.
     */
    @Override
	public String payOrder(String json_param) throws RemoteException {

        List<NameValuePair> params = makeCommonParams(null);

        try {
        	JSONObject obj = new JSONObject(json_param);
        	String orderId = obj.getString("order_id");
        	double orderPrice = obj.getDouble("order_price");
        	ParamsAdd(params, "orderId", orderId);
			// The price goes out as Java's double text, so 6 becomes 6.0.
			ParamsAdd(params, "orderPrice", orderPrice + "");
			String result = iydnet.httpPostResponse(ORDER_PAY_URL, params);
			log("url:"+ORDER_PAY_URL);
			log("params:"+params);
			log("result:"+result);
			JSONObject json_result = new JSONObject(result);
			String status = json_result.getString("status");
			String result_message = json_result.getString("msg");
			int result_status = 500;
			if(status == null || status.length() == 0) {
			}else if("success".equals(status)) {
				result_status = 1;
			}else if("unknown".equals(status)) {
				result_status = 2;
			}else if("fail".equals(status)) {
				result_status = 0;
			}else {
				result_status = -1;
			}
			JSONObject json = new JSONObject();
			json.put("message", result_message);
			json.put("status", result_status);
			return json.toString();
        }catch(Exception e) {
        	e.printStackTrace();
        }
		
		return null;
	}
    
    @Override
    public String getPackageName() throws RemoteException {
        return mContext.getPackageName();
    }

    /**
     * Returns a fixed activity class name in this package.
     */
    @Override
    public String getActivityName() throws RemoteException {
        return "cn.velvinor.valrifen_apk.ValrifenActivity";
    }

    /**
     * Stores the merchant, app and user ids on the shared ValrifenUser instance that
     * makeCommonParams and checkRegist read; it always returns true.
     */
    @Override
    public boolean valrifenInit(String merchant_id, String app_id,String user_id)
            throws RemoteException {
        ValrifenUser umanager = ValrifenUser.getInstance(mContext);
        Log.d("test", "init_merchant_id" + merchant_id);
        umanager.setMerchantId(merchant_id);
        umanager.setAppId(app_id);
        umanager.getVersion();
        umanager.getChannelType();
        umanager.getChannelId();
        umanager.setUser(user_id);
        return true;
    }

    /**
     * makeCommonParams runs the same check and returns null when it fails.
     */
    @Override
    public boolean checkRegist() {
        return ValrifenUser.getInstance(mContext).checkRegist();
    }

}
