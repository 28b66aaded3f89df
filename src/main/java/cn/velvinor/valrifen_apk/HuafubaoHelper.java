/*
 * Checks whether the client package named by PACKAGE_NAME is installed and, when it is not, copies
 * the bundled asset PLUGIN_NAME into the app cache directory and offers to install it. detect runs
 * the copy on the calling thread, then a worker thread posts the outcome to mHandler, which shows
 * an install confirmation dialog or a failure toast on its own looper. Every path that ends the
 * flow, a failed copy or either dialog button, sends what 5554 to the handler supplied by the
 * caller, so that handler learns when the prompt is over.
 */
package cn.velvinor.valrifen_apk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class HuafubaoHelper {
	
	static final String PACKAGE_NAME =  "com.umpay.huafubao";
	static final String PLUGIN_NAME =  "huafubao.apk";
	private Activity mActivity; 
	Handler handler;
	
	
	public HuafubaoHelper(Activity activity,Handler hl){
		mActivity = activity;
		handler = hl;
	}

	/**
	 * Walks every installed package and compares names case-insensitively, returning true at the
	 * first match.
	 */
	private boolean isClientExist(){
		PackageManager pm = mActivity.getPackageManager();
		List<PackageInfo> pkgList = pm.getInstalledPackages(0);
		for(int i=0;i<pkgList.size();i++){
			PackageInfo pI = pkgList.get(i); 
			if(pI.packageName.equalsIgnoreCase(PACKAGE_NAME))  
				return true;
		}
		return false;
	}


	/**
	 * Returns only whether the client is installed; when it is false the install prompt follows
	 * asynchronously, and the caller learns the end of that flow from message 5554 rather than
	 * from this return value.
	 */
	public boolean detect(){
		boolean b = isClientExist();
		if(!b){
			File cacheDir = mActivity.getCacheDir();
			final String cachePath = cacheDir.getAbsolutePath()+"/"+PLUGIN_NAME;
			// The copy result is ignored; the worker thread below judges success only by whether a
			// file exists at cachePath.
			retrieveApkFromAssets(mActivity,PLUGIN_NAME,cachePath);
			new Thread(new Runnable(){
				public void run(){
					File file = new File(cachePath);
					Message msg = new Message(); 
					if(file.exists()){
						msg.what = 1;
					}
					else{
						msg.what = 2;
					}
					msg.obj = cachePath;
					mHandler.sendMessage(msg);
				}
			}).start();
		}
		return b;
	}
	
	
	
	/**
	 * Created with the no-argument Handler constructor, so it binds to the looper of the thread
	 * that constructs this helper; that thread must have a looper, and the dialog and toast run on
	 * it.
	 */
	private Handler mHandler = new Handler(){         
        public void handleMessage(Message msg) {   
        		try{
        			switch(msg.what) {
        				case 1: 
        					String cachePath = (String)msg.obj; 
        					showInstallConfirmDialog(mActivity,cachePath);
        					break;
        				case 2: 
        					Toast.makeText(mActivity, "下载失败.", Toast.LENGTH_SHORT).show(); 
        					// Tells the caller's handler the flow is over even though nothing was
        					// installed.
        					handler.obtainMessage(5554).sendToTarget();
                			break;
                	}
                	super.handleMessage(msg);
        		}catch(Exception e){ 
        			e.printStackTrace();
        		}
        }
	}; 	 
	
	
	/**
	 * Copies the asset in 1 KB chunks; createNewFile leaves an existing file in place and
	 * FileOutputStream then truncates it, so an earlier copy is overwritten. Returns false on any
	 * IOException.
	 */
	private boolean retrieveApkFromAssets(Context context, String fileName, String path) { 
        boolean bRet = false;  
        try {  
            InputStream is = context.getAssets().open(fileName);   
 
            File file = new File(path);  
            file.createNewFile(); 
            FileOutputStream fos = new FileOutputStream(file); 
            byte[] temp = new byte[1024];  
            int i = 0;  
            while ((i = is.read(temp)) > 0) {  
                fos.write(temp, 0, i);  
            }  
            fos.close();  
            is.close();  

            bRet = true;  
        } catch (IOException e) {  
            e.printStackTrace();  
        }  
  
        return bRet;  
    }
	
	private void showInstallConfirmDialog(Context context, final String cachePath) {  
		
		 AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);        
		 builder.setMessage("是否安装话付宝支付");        
		 builder.setTitle("安装提示");        
		 builder.setPositiveButton("确定", new DialogInterface.OnClickListener() { 
			   @Override           
			   public void onClick(DialogInterface dialog, int which) {  
				   // Files in the cache directory are private to the app; making the copy
				   // world-readable lets the package installer, a different process, read it.
				   chmod("644", cachePath);
				   Intent intent =  new Intent( Intent. ACTION_VIEW );  
		           intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		           intent.setDataAndType(Uri. parse("file://"+cachePath), "application/vnd.android.package-archive" );   
		           context.startActivity(intent); 
		           
		           // Sent as soon as the installer starts, without waiting for the install to
		           // finish.
		           handler.obtainMessage(5554).sendToTarget();

	               dialog.dismiss();        
	           }        
		 });         
		 builder.setNegativeButton("取消",  new DialogInterface.OnClickListener() {   
			 @Override           
	         public void onClick(DialogInterface dialog, int which) {  
				 handler.obtainMessage(5554).sendToTarget();
	             dialog.dismiss();        
	         }        
		 });        
		 builder.create().show();  
     }  
	
	//获取权限
	private void chmod(String permission, String path) {  
        try {  
            String command = "chmod " + permission + " " + path;  
            runcmd(command);  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
    }
	/**
	 * exec starts the process and returns without waiting for it to finish or checking its exit
	 * status.
	 */
	private void runcmd(String cmd) throws IOException {  
        Runtime runtime = Runtime.getRuntime();  
        runtime.exec(cmd);  
    }  
	
}
