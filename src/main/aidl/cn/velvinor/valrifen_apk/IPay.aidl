package cn.velvinor.valrifen_apk;

interface IPay {
    String getPayment(String json);

    String getQueryResults(String json_param);

    String payOrder(String json_param);

    String getPackageName();

    String getActivityName();

    boolean valrifenInit(String merchant_id, String app_id, String user_id);

    boolean checkRegist();
}
