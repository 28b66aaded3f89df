/*
 * Loads JSON configuration from the app's assets and caches each parsed file by asset path.
 * readingjoy creates a single CfgReader on first use through the lazily created IydCfg instance
 * and always reads config/punchbox.json through it.
 */
package cn.velvinor.valrifen_apk;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class IydCfg {
	
	private static IydCfg ins = null;

	public static IydCfg getInstance(){
		if(ins == null){
			ins = new IydCfg();
		}
		return ins;
	}

	//配置常量
	static CfgReader mCfgReader = null;
	
	public static JSONObject readingjoy(Context context){
		if(mCfgReader == null){
			// CfgReader is an inner class, so it needs an enclosing IydCfg instance; the Context
			// from this first call is kept for every later call.
			mCfgReader = getInstance(). new CfgReader(context);
		}
		return mCfgReader.getJob("config/punchbox.json");
	}
	

	 //对外接口	
	 public class CfgReader {
		Map<String,JSONObject> JobMap = null;
		Context mContext = null;

		CfgReader(Context context){
			mContext = context;
		}
		
		/**
		 * On a cache miss, reads the whole asset in a single read sized by available() and parses
		 * it; on failure it returns null and caches nothing, so the next call tries again.
		 */
		JSONObject getJob(String assetdir){
			if(JobMap == null){
				JobMap = new HashMap<String,JSONObject>();
			}
			JSONObject curJob = JobMap.get(assetdir);
			if(curJob==null){
				AssetManager assetManager = mContext.getAssets();
				try {
				    InputStream is = assetManager.open(assetdir);
				    if(is!=null){
				        byte[] bs = new byte[is.available()];
				        is.read(bs);
				        is.close();
				        String s=new String(bs);
				        JSONObject jsonobject = new JSONObject(s);
				        JobMap.put(assetdir, jsonobject);
				        return jsonobject;
				    }
				} catch (Exception e) {
				    e.printStackTrace();
				}
			}
			return curJob;
		}
		/**
		 * Dropping the entry makes the next getJob reread and reparse the asset.
		 */
		public void CfgReaderRemove(String assetdir){
			if(JobMap==null) return;
			JSONObject index = JobMap.get(assetdir);
			if(index!=null){	
				JobMap.remove(assetdir);
			}
		}
	}

}
