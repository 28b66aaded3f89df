/*
 * Asks a remote server whether a newer build of this app exists and downloads the offered package
 * into the cache directory as PAY_PLUGIN_NAME. detect reads the installed versionName, sends it
 * with APP_ID in a GET query through IydNet, and downloads only when the JSON reply has status
 * "1"; download skips the check and fetches a given URL. All network work blocks the calling
 * thread, so these methods cannot run on Android's main thread, and every failure surfaces as a
 * null result rather than an exception.
 */
package cn.velvinor.valrifen_apk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

import org.json.JSONObject;

public class IydHelper {
	static final String PAY_PACKAGE_NAME =  "com.example.valrifen_apk";
	static final String PAY_PLUGIN_NAME =  "valrifen.apk";
	private Activity mActivity;
	static final String SERVER_URL = "https://release.payhost.example/upgrade/" ;

	static final String APP_ID = "YOUR_APP_ID";
	
	public IydHelper(Activity activity){
		mActivity = activity;
	}
		
    /**
     * Returns the saved file path, or null when the URL is null or the download fails.
     */
    public String download(String newApkdlUrl){
		File cacheDir = mActivity.getCacheDir();
		String cachePath = cacheDir.getAbsolutePath()+"/"+PAY_PLUGIN_NAME;
		if(newApkdlUrl!=null && retrieveApkFromNet(mActivity,newApkdlUrl,cachePath)){
			return cachePath;
		}else 
			return null;
    }
	

	/**
	 * 检测更新 并且返回下载下来的文件路径
	 */
	public String detect(){
		File cacheDir = mActivity.getCacheDir();
		String cachePath = cacheDir.getAbsolutePath()+"/"+PAY_PLUGIN_NAME;
		
		// Looks up this app's own package, not PAY_PACKAGE_NAME.
		PackageInfo pInfo = getApkInfo(mActivity,mActivity.getPackageName());
		String newApkdlUrl = checkNewUpdate(pInfo);
		// A failed lookup leaves pInfo null; checkNewUpdate then catches the resulting exception
		// and returns null, so nothing is downloaded.
		if(newApkdlUrl!=null && retrieveApkFromNet(mActivity,newApkdlUrl,cachePath)){
			return cachePath;
		} 
		return null;
	}

	/**
	 * 获取本地apk信息
	 */
	public static PackageInfo getApkInfo(Context context,String packageName){
		PackageManager pm = context.getPackageManager();
		PackageInfo apkInfo = null;
		try {
			apkInfo = pm.getPackageInfo(packageName,PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return apkInfo;
	}

	/**
	 * 验证是否是最新版本
	 * @param packageInfo 本地apk信息
	 * @return 新版本下载地址，没有新版本时为null
	 */
	public String checkNewUpdate(PackageInfo packageInfo){

		String url = null;
		try {
			// A null response from sendRequest also lands in the catch, so any network or parse
			// failure means no update.
			JSONObject resp = sendCheckNewUpdate(packageInfo.versionName);
			if(resp.getString("status").equals("1"))
				url = resp.getString("_PackgeURL");
		}
		catch (Exception e ) {
			e.printStackTrace();
		}
		return url;
	}
	/**
	 * 发送检测更新的请求
	 * @param version 当前版本名
	 * @return 服务器返回的JSON
	 */
	public JSONObject sendCheckNewUpdate(String version) {
		System.out.println("bundle_id:"+APP_ID);
		System.out.println("version:"+version);
		// Builds SERVER_URL?bundle_id=<APP_ID>&version=<version> with the version appended as it
		// is.
		String url = SERVER_URL+"?bundle_id="+APP_ID+"&version="+version;
		return sendRequest(url);
	}

	/**
	 * 发送http请求，返回JSON
	 * @param url
	 * @return
	 */
	public JSONObject sendRequest(String url){
		IydNet nM = new IydNet(mActivity);
		JSONObject jsonResponse = null;
		try{
			String response = null;
			synchronized(nM){
				response = nM.httpGetResponse(url);
				System.out.println("response:"+response);
			}
			// httpGetResponse returns null on a non-200 status or on error; the JSONObject
			// constructor then throws, and this method returns null.
			jsonResponse = new JSONObject(response);
		}catch(Exception e){
			e.printStackTrace();
		}

		return jsonResponse;
	}

	/**
	 * 下载文件
	 * @param context
	 * @param strurl 下载地址
	 * @param path 保存路径
	 * @return 是否下载成功
	 */
	private boolean retrieveApkFromNet(Context context,String strurl, String path) { 
		boolean bRet = false;  
		try{
			IydNet nM = new IydNet(mActivity);
			// Any exception from the download is caught and reported as false.
			bRet = nM.downloadFile(strurl, path);
		}catch(Exception e){
			e.printStackTrace();
		}
		return bRet;  
	}
}
