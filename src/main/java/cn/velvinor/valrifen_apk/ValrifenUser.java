/*
 * Stores the merchant, app and user ids in a private SharedPreferences file and reads version and
 * channel values from the IydCfg JSON config. getInstance shares one instance per application
 * Context.
 */
package cn.velvinor.valrifen_apk;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class ValrifenUser {

	private static ValrifenUser ins = null;

	//注册信息保存在SharedPreferences中，服务解绑后仍然有效
	SharedPreferences mPrefs;
	Context mContext;

	private ValrifenUser(Context context){
		mContext = context.getApplicationContext();
		mPrefs = mContext.getSharedPreferences("valrifen_user", Context.MODE_PRIVATE);
	}

	/**
	 * The instance is rebuilt whenever a different application Context arrives, so a new
	 * Application, such as a fresh one in each test, never sees the prefs of an older instance.
	 */
	public static synchronized ValrifenUser getInstance(Context context){
		//每个应用进程只有一个ApplicationContext
		if(ins == null || ins.mContext != context.getApplicationContext()){
			ins = new ValrifenUser(context);
		}
		return ins;
	}

	public void setMerchantId(String merchant_id){
		// commit() writes synchronously, so a checkRegist or getter called right after the setter
		// already sees the new value.
		mPrefs.edit().putString("merchant_id", merchant_id).commit();
	}

	public String getMerchantId(){
		return mPrefs.getString("merchant_id", null);
	}

	public void setAppId(String app_id){
		mPrefs.edit().putString("app_id", app_id).commit();
	}

	public String getAppId(){
		return mPrefs.getString("app_id", null);
	}

	public void setUser(String user_id){
		mPrefs.edit().putString("user_id", user_id).commit();
	}

	public String getUser(){
		return mPrefs.getString("user_id", null);
	}

	//商户号和应用号都已设置即为已注册
	public boolean checkRegist(){
		return getMerchantId() != null && getAppId() != null;
	}

	public String getVersion(){
		return getCfg("version");
	}

	public String getChannelType(){
		return getCfg("channel_type");
	}

	public String getChannelId(){
		return getCfg("channel_id");
	}

	private String getCfg(String name){
		JSONObject cfg = IydCfg.readingjoy(mContext);
		if(cfg == null) return null;
		// Both a missing config and a missing key give null, never the empty string, because null
		// is passed as the fallback.
		return cfg.optString(name, null);
	}
}
