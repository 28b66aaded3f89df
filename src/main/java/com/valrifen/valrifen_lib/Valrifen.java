/*
 * Wraps a bound Android service reached through the IPay binder, turning each request into a bind,
 * wait, remote call and unbind. Every public request binds within the caller's own package when no
 * binder is held, then starts a worker thread that waits on lock until onServiceConnected stores
 * the binder and notifies. String maps are sent to the service as JSON object strings, and results
 * are posted to listeners through a Handler made on the calling thread. getPayment saves the
 * response "key" in jsonparam, which startValrifenActivity later adds to the payment Intent, so a
 * pay started after a successful getPayment carries it.
 */
package com.valrifen.valrifen_lib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import cn.velvinor.valrifen_apk.IPay;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class Valrifen {
	public static final int PAY_SUCCESS = 1;

	public static final int PAY_FAIL = 0;

	public static final int PAY_UNKNOWN = 2;

	public static final int PAY_CANCELED = -1;

	/**
	 * Passed to startActivityForResult, so the caller's onActivityResult can tell the payment
	 * screen's result apart from others.
	 */
	public static final int PAY_REQCODE = 10664321;

	/**
	 * Holds the most recently constructed instance from either constructor.
	 */
	public static Valrifen ins = null;

	Activity activity;

	// 服务链接对象，负责与SDK实现服务通讯递交工作
	IPay valrifen;

	/**
	 * Null until a getPayment call succeeds; after that, every pay sends it as the "param" extra.
	 */
	String jsonparam;

	/**
	 * Action used by bindService instead of the default one; set only by the two-argument
	 * constructor.
	 */
	String mservice = null;

	// 结果监听器
	public static ValrifenGetPaymentListener mGetPaymentListener;
	/**
	 * Stored on each call, but the worker thread reports to the listener captured when the call
	 * was made.
	 */
	ValrifenQueryListener mQueryListener;
	ValrifenPayOrderListener mPayOrderListener;

	/** 构造函数
	 * @param act 当前Activity
	 */
	public Valrifen(Activity act) {
		activity = act;
		ins = this;
	}

	// 临界锁，用于确保iydpay是否处于初始化完成
	Integer lock = Integer.valueOf(0);

	/** 支付服务查询，结果通过ValrifenQueryListener返回
	 * @param valrifenListener 查询监听器，ValrifenQueryListener类型
	 * @param para 查询参数
	 * @return 查询请求是否发送成功，true：成功，false：失败
	 */
	public boolean query(ValrifenQueryListener valrifenListener, Map<String,String> para) {
		this.mQueryListener = valrifenListener;
		System.out.println("query()");
		// Binding is asynchronous, so a true result only means the bind request was accepted; on
		// false no thread is started and the listener is never called.
		if (valrifen == null)
		{
			boolean rt = bindService();
			if (!rt)
				 return false;
		}
		final Map<String,String> para_t=para;
		final ValrifenQueryListener listener = valrifenListener;
		// Created on the calling thread so the result runs on that thread's Looper; the caller
		// must therefore have a Looper, such as the main thread.
		final Handler handler = new Handler();
		Thread t = new Thread() {
			public void run() {
				try {
					// Blocks until onServiceConnected sets valrifen and calls notify; if the
					// binder is already set, it goes straight on.
					synchronized(lock)
					{
						if (valrifen == null)
							lock.wait();
					}
					// Each entry becomes a string field and a null map gives {}; for example {a=1,
					// b=2} is sent as {"a":"1","b":"2"}.
					JSONObject job = new JSONObject();
					if(para_t!=null){
						Set<Map.Entry<String,String>> set= para_t.entrySet();
						   for(Iterator<Map.Entry<String,String>> it=set.iterator();it.hasNext();){
						    Map.Entry<String,String> entry=it.next();
						    job.put(entry.getKey(), entry.getValue());
						   }
					}
					// The remote call blocks this worker, and the binder is released right after,
					// so the next request binds again.
					final String s = valrifen.getQueryResults(job.toString());
					unbindService();
					if (listener != null) {
						handler.post(new Runnable() {
							public void run() {
								listener.onQueryResult(s);
							}
						});
					}
				} catch (Exception e) {
					// Any failure, including an interrupted wait or a remote error, reports null
					// to the listener.
					e.printStackTrace();
					if (listener != null) {
						handler.post(new Runnable() {
							public void run() {
								listener.onQueryResult(null);
							}
						});
					}
				}
			}
		};
		t.start();
		return true;
	}
	
	// 支付交易订单发布，结果通过ValrifenPayOrderListener返回
	public boolean payOrder(ValrifenPayOrderListener valrifenListener, Map<String,String> para) {
		// Runs the same bind, wait, call and unbind sequence as query, calling payOrder on the
		// service instead.
		this.mPayOrderListener = valrifenListener;
		System.out.println("payOrder()");
		if (valrifen == null)
		{
			boolean rt = bindService();
			if (!rt)
				 return false;
		}
		final Map<String,String> para_t=para;
		final ValrifenPayOrderListener listener = valrifenListener;
		final Handler handler = new Handler();
		Thread t = new Thread() {
			public void run() {
				try {
					synchronized(lock)
					{
						if (valrifen == null)
							lock.wait();
					}
					JSONObject job = new JSONObject();
					if(para_t!=null){
						Set<Map.Entry<String,String>> set= para_t.entrySet();
						   for(Iterator<Map.Entry<String,String>> it=set.iterator();it.hasNext();){
						    Map.Entry<String,String> entry=it.next();
						    job.put(entry.getKey(), entry.getValue());
						   }
					}
					final String s = valrifen.payOrder(job.toString());
					unbindService();
					if (listener != null) {
						handler.post(new Runnable() {
							public void run() {
								listener.onPayOrderResult(s);
							}
						});
					}
				} catch (Exception e) {
					// As in query, any failure reports null.
					e.printStackTrace();
					if (listener != null) {
						handler.post(new Runnable() {
							public void run() {
								listener.onPayOrderResult(null);
							}
						});
					}
				}
			}
		};
		t.start();
		return true;
	}
	
	
	/** 支付密码填写，结果通过ValrifenGetPaymentListener返回
	 * @param valrifenListener 支付密码填写监听器，ValrifenGetPaymentListener类型
	 * @param para 查询参数
	 * @return 支付密码填写请求是否发送成功，true：成功，false：失败
	 */
	public boolean getPayment(ValrifenGetPaymentListener valrifenListener,
			Map<String,String> para) {
		this.mGetPaymentListener = valrifenListener;
		System.out.println("getPayment()");
		if (valrifen == null)
		{
			boolean rt = bindService();
			if (!rt)
				 return false;
		}
		final Map<String,String> para_t  = para;
		final ValrifenGetPaymentListener listener = valrifenListener;
		final Handler handler = new Handler();
		Thread t = new Thread() {
			public void run() {
				try {
					synchronized(lock)
					{
						if (valrifen == null)
							lock.wait();
					}
					JSONObject job = new JSONObject();
					if(para_t!=null){
						Set<Map.Entry<String,String>> set= para_t.entrySet();
						   for(Iterator<Map.Entry<String,String>> it=set.iterator();it.hasNext();){
						    Map.Entry<String,String> entry=it.next();
						    job.put(entry.getKey(), entry.getValue());
						   }
					}
					
					String s = valrifen.getPayment(job.toString());
					// The response must be a JSON object with an object under "data" and a string
					// under "key"; if either is missing, the JSONException message goes to
					// onPaymentResultFail.
					JSONObject json = new JSONObject(s);
					final String data = json.getJSONObject("data").toString();
					// Saved on the instance so later pay calls forward it to the payment screen.
					jsonparam = json.getString("key");
					unbindService();
					if (listener != null) {
						handler.post(new Runnable() {
							public void run() {
								listener.onPaymentResultSucc(data);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (listener != null) {
						handler.post(new Runnable() {
							public void run() {
								listener.onPaymentResultFail(e.getMessage());
							}
						});
					}
				}
			}
		};
		t.start();
		return true;
	}

	/** 支付密码填写
	 * @param valrifenListener 结果监听器，ValrifenGetPaymentListener类型对象
	 * @return 支付密码填写请求是否发送成功，true：成功，false：失败
	 */
	public boolean getPayment(ValrifenGetPaymentListener valrifenListener) {
		// A null map sends {} to the service.
		return getPayment(valrifenListener,null);
	}
	
	/** 支付交易
	 * @param payId 订单号
	 * @param expand_info_01   扩展信息
	 * @param expand_info_02   扩展信息
	 * @param expand_info_03   扩展信息
	 * @param expand_info_04   扩展信息
	 * @return 调用是否成功，true：成功，false：失败
	 */
	public boolean pay(String payId, String expand_info_01,String expand_info_02,
			String expand_info_03,String expand_info_04) {
		// Uses the Activity given to the constructor and no extra map.
		return pay(activity, payId, null, expand_info_01,expand_info_02,
				expand_info_03,expand_info_04);
	}
	
	/** 支付交易
	 * @param payId 交易号
	 * @param para 扩展信息，添加扩展的key-value键值对
	 * @param expand_info_01   扩展信息
	 * @param expand_info_02   扩展信息
	 * @param expand_info_03   扩展信息
	 * @param expand_info_04   扩展信息
	 * @return 调用是否成功，true：成功，false：失败
	 */
	public boolean pay(String payId, Map<String, String> para,String expand_info_01,String expand_info_02,
			String expand_info_03,String expand_info_04) {
		return pay(activity, payId, para, expand_info_01,expand_info_02,expand_info_03,expand_info_04);
	}

	/** 支付交易
	 * @param act 启动中心支付页面activity，一般为调用本函数的activity
	 * @param payId 交易号
	 * @param expand_info_01   扩展信息
	 * @param expand_info_02   扩展信息
	 * @param expand_info_03   扩展信息
	 * @param expand_info_04   扩展信息
	 * @return 调用是否成功，true：成功，false：失败
	 */
	public boolean pay(Activity act, String payId,String expand_info_01,String expand_info_02,
			String expand_info_03,String expand_info_04) {
		// Same as the full form with no extra map.
		return pay(act, payId, null, expand_info_01,expand_info_02,
				expand_info_03,expand_info_04);
	}

	/** 支付交易
	 * @param activity 启动中心支付页面activity，一般为调用本函数的activity
	 * @param payId 交易号
	 * @param para 扩展信息，添加扩展的key-value键值对
	 * @param expand_info_01   扩展信息
	 * @param expand_info_02   扩展信息
	 * @param expand_info_03   扩展信息
	 * @param expand_info_04   扩展信息
	 * @return 调用是否成功，true：成功，false：失败
	 */
	public boolean pay(final Activity activity, final String payId, final Map<String,String> para,final String expand_info_01,
			final String expand_info_02,final String expand_info_03,final String expand_info_04) {
		System.out.println("pay()");
		if (valrifen == null)
		{
			boolean rt = bindService();
			if (!rt)
				 return false;
		}
		// 服务绑定为异步，需在后台线程等待iydpay连接完成
		Thread t = new Thread() {
			public void run() {
				try {
					synchronized(lock)
					{
						if (valrifen == null)
							lock.wait();
					}
					// The activity name comes from the bound service, so it is read while the
					// binder is held; the component is looked up in the caller's own package.
					startValrifenActivity(activity, activity
							.getPackageName(), valrifen
							.getActivityName(), payId, para,expand_info_01,
							expand_info_02, expand_info_03, expand_info_04);
					unbindService();
				} catch (Exception e) {
					// Failures are only printed; pay has already returned true, so the caller is
					// not told.
					e.printStackTrace();
				}
			}
		};
		t.start();
		return true;
	}

	/**
	 * 启动中心支付界面
	 */
	private void startValrifenActivity(Activity activity, String packageName,
			String activityName, String payId,Map<String,String> para,String expand_info_01,
			String expand_info_02, String expand_info_03, String expand_info_04) {
		System.out.println("startValrifenActivity:" + packageName + "," + activityName
				+ "," + payId);
		Intent intent = new Intent();
		intent.setClassName(packageName, activityName);
		Log.d("palou","jsonparam:"+jsonparam);
		// Added only once a getPayment call has succeeded.
		if(jsonparam!=null)
			intent.putExtra("param", jsonparam);					
		intent.putExtra("expand_info_01", expand_info_01);
		intent.putExtra("expand_info_02", expand_info_02);
		intent.putExtra("expand_info_03", expand_info_03);
		intent.putExtra("expand_info_04", expand_info_04);
		if(payId!=null)
			intent.putExtra("pay_id", payId);
		// Map entries are written last, so a map key such as "pay_id" or "expand_info_01" replaces
		// the value set above.
		if(para!=null){
			 Set<Map.Entry<String,String>> set= para.entrySet();   
			   for(Iterator<Map.Entry<String,String>> it=set.iterator();it.hasNext();){
			    Map.Entry<String,String> entry=it.next();
			    intent.putExtra(entry.getKey(), entry.getValue());
			   }			
		}
		// The outcome reaches the given activity's onActivityResult with request code PAY_REQCODE.
		activity.startActivityForResult(intent, PAY_REQCODE);
	}

	// 绑定服务
	private boolean bindService() {
		Intent intent = new Intent();	
		
		// Uses the default action unless the two-argument constructor supplied another.
		if(mservice==null){
			//支付服务绑定
			intent.setAction("com.valrifen.service_com"); 
		}
		else
			intent.setAction(mservice);
		// Restricting the Intent to the caller's package means the service must be in the same
		// app.
		intent.setPackage(activity.getPackageName());
		
		// Binds through the application context with BIND_AUTO_CREATE, so the service is created
		// if it is not running; the result says only whether binding started.
		return activity.getApplicationContext().bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}
	
	// 解除绑定，每次调用服务完成后解绑
	private void unbindService() {
		System.out.println("unbindService");
		// Every bind goes through the same conn, so this ends the current binding; clearing
		// valrifen makes the next request bind again.
		activity.getApplicationContext().unbindService(conn);
		valrifen = null;
	}

	// 支付服务初始化
	public boolean valrifenInit(final String merchant_id, final String app_id) {
		// Passes a null user_id.
		return valrifenInit(merchant_id, app_id, null);
	}

	// 支付服务初始化
	public boolean valrifenInit(final String merchant_id, final String app_id,
			final String user_id) {
		Log.d("test","merchant_id"+merchant_id+"|"+"user_id"+user_id);
		if (valrifen == null)
		{
			boolean rt = bindService();
			if (!rt)
				 return false;
		}

		// 服务绑定为异步，需在后台线程等待iydpay连接完成
		Thread t = new Thread() {
			public void run() {
				try {
					synchronized(lock)
					{
						if (valrifen == null)
							lock.wait();
					}
					// Nothing reports completion to the caller; the true returned above only means
					// the worker was started.
					valrifen.valrifenInit(merchant_id, app_id, user_id);
					unbindService();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
		return true;
	}
	
	//检查是否已注册
	public boolean checkRegist(){
		if (valrifen == null)
		{
			boolean rt = bindService();
			if (!rt)
				 return false;
		}

		// 服务绑定为异步，需在后台线程等待iydpay连接完成
		Thread t = new Thread() {
			public void run() {
				try {
					synchronized(lock)
					{
						if (valrifen == null)
							lock.wait();
					}
					// The outcome is not passed back; checkRegist's true only means the request
					// was sent.
					valrifen.checkRegist();
					unbindService();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
		return true;
	}

	// 支付服务连接对象
	private ServiceConnection conn = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			synchronized(lock)
			{
			// asInterface wraps the raw binder in the IPay interface; setting it and notifying
			// under lock lets a waiting worker see the binder when it wakes.
			valrifen = IPay.Stub.asInterface(service);
			System.out.println("onServiceConnected");
			lock.notify();
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			// Cleared when the connection to the service is lost, so the next request binds again.
			valrifen = null;
			System.out.println("onServiceDisconnected");
		}
	};

	/**
	 * Like the one-argument constructor, but binding uses the given action instead of the default
	 * one.
	 */
	public Valrifen(Activity act, String service)
	{
		activity = act;
		ins = this;
		mservice = service;
	}
}
