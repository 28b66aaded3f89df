/*
 * Wraps Apache HttpClient for this app's GET, POST and file-download requests, applying 20-second
 * connection and socket timeouts set once per instance. httpGetResponse returns a trimmed UTF-8
 * body. downloadFile streams a body to disk and routes through a fixed proxy when the active
 * connection reports a WAP-style name. httpPostResponse sends a UTF-8 form, undoes up to two
 * layers of gzip and reports HTTP failures to Valrifen.mGetPaymentListener. Each request builds a
 * new DefaultHttpClient, and errors become a null or false result instead of an exception.
 */
package cn.velvinor.valrifen_apk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.valrifen.valrifen_lib.Valrifen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class IydNet{
	private final static int REQUEST_TIMEOUT = 20*1000;//设置请求超时20秒钟  
	private final static int SO_TIMEOUT = 20*1000;
	Context mContext; 
	BasicHttpParams mHttpParams;
	
	public IydNet(Context i_context){
		
		mContext = i_context;
		mHttpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(mHttpParams, REQUEST_TIMEOUT);
		HttpConnectionParams.setSoTimeout(mHttpParams, SO_TIMEOUT); 
	}
	
	/**
	 * Returns the body only for status 200; any other status or exception yields null. Unlike
	 * downloadFile, this request never uses the proxy.
	 */
	public String httpGetResponse(String url){
		try { 
			HttpGet httpget = new HttpGet(url); 
			DefaultHttpClient httpclient = new DefaultHttpClient(mHttpParams); 
			HttpResponse httpResponse = httpclient.execute(httpget); 
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				return strResult.trim();
			}else{
				System.out.println("post error " +httpResponse.getStatusLine().getStatusCode()+" "+url);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	//更新下载
	public boolean downloadFile(String url,String path){
		try { 
			HttpGet httpget = new HttpGet(url); 
			DefaultHttpClient httpclient = new DefaultHttpClient(mHttpParams);  
	
			// Null unless a WAP-style connection is active, in which case this client's request
			// goes through the proxy.
			HttpHost httphost = getProxy(mContext); 
			if(httphost != null){ 
				httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, httphost);  
			}  
			
			HttpResponse httpResponse = httpclient.execute(httpget); 
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream is = httpResponse.getEntity().getContent();
				File file = new File(path);
				// createNewFile leaves an existing file alone and FileOutputStream then truncates
				// it, so an earlier download is overwritten.
				file.createNewFile();
				// Both streams are closed however the copy ends; a failed read or write deletes
				// the partial file and rethrows, so the outer catch returns false and no truncated
				// package is left at path.
				try (is; FileOutputStream fos = new FileOutputStream(file)) {
					byte[] temp = new byte[1024];
					int i = 0;
					while ((i = is.read(temp)) > 0) {
						fos.write(temp, 0, i);
					}
				} catch (IOException e) {
					file.delete();
					throw e;
				}
				return true;
			}else{
				System.out.println("post error " +httpResponse.getStatusLine().getStatusCode()+" "+url);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Logs the form fields as JSON indented one space per level; a name repeated in params keeps
	 * only its last value.
	 */
	void dbgJsonInfo(String url,List<NameValuePair> params){
		JSONObject job = new JSONObject();
		try{
			for(NameValuePair param:params){	
				 job.put(param.getName(), param.getValue());
			}
			String sParams = job.toString(1);
			Log.d("ValrifenNet","url:"+url);
			Log.d("ValrifenNet","params:"+sParams);
		}catch(JSONException e){
			e.printStackTrace();
		}
	}


	public String httpPostResponse(String url, List<NameValuePair> params) {
		dbgJsonInfo(url,params);
		HttpPost httpRequest = new HttpPost(url); 
		try {
			Log.d("test","url"+url);
			 // Advertising gzip means the body may arrive compressed; the bytes are read raw from
			 // the entity, so the decoding below undoes the compression itself.
			 httpRequest.addHeader("Accept-Encoding", "deflate, gzip");
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			Log.d("test", "url1");
			DefaultHttpClient httpclient = new DefaultHttpClient(mHttpParams); 
			Log.d("test", "url9");
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			Log.d("test","url2"+httpResponse.getStatusLine().getStatusCode() );
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				Log.d("test", "url3");
				try
				{
					// getContentLength is -1 when the length is unknown, which readBytes treats as
					// no length check.
					byte[] bytesResult = readBytes(entity.getContent(),(int)entity.getContentLength());
					System.out.println("_httpPostResponse_ readBytes size = "+bytesResult.length);
					int i=1;
					// 最多解压两层gzip，解压失败时保留上一次的结果
					while(i<=2){
						try{
							bytesResult = unzip(bytesResult);
							System.out.println("_httpPostResponse_ unzip ["+i+"] ok !");
							i++;
						}
						catch(Exception e)
						{
							System.out.println("_httpPostResponse_ unzip ["+i+"] fail !");
							break;
						}
					}
					// Decodes with the platform default charset. If readBytes returned null, unzip
					// passes null through both passes and this constructor throws, sending control
					// to the catch below, which reads the same entity again as UTF-8 text.
					return new String(bytesResult); 
				}
				catch(Exception e)
				{
					return EntityUtils.toString(entity,"UTF-8");
				}
			}else {
				// Any non-200 status is reported to the payment listener as the status code string
				// before null is returned.
				Valrifen.mGetPaymentListener.onPaymentResultFail(String.valueOf(httpResponse.getStatusLine().getStatusCode()));
				System.out.println("post error " +httpResponse.getStatusLine().getStatusCode()+" "+url);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Exceptions reach the listener only when url equals this one literal; all other
			// requests just return null.
			if(url.equals("http://pay-api.example/billing/services/?method=billing.getPaymentMethod&is_filter=1"))
			{
				Valrifen.mGetPaymentListener.onPaymentResultFail(e.toString());
			}
		}
		return null;
	}
	
	
	
	HttpHost proxy = new HttpHost("10.0.0.172", 80);  
	
    /**
     * Matches by case-sensitive substring, so an extra-info string containing "cmwap", "uniwap" or
     * "3gwap" selects the proxy, while "CMWAP" does not.
     */
    private HttpHost getProxy(Context context){   
        //判断是何种方式联网，如果是用代理就使用上面预先定义的代理  
        String nettype = getNetType(context);  
        if(nettype != null){  
            if(nettype.indexOf("cmwap") > -1 || nettype.indexOf("uniwap") > -1 || nettype.indexOf("3gwap") > -1){  
                return proxy;  
            }  
        }  
        return null;  
    }  
     /**
      * Returns the active network's extra-info string, or null when there is no active network or
      * it is unavailable.
      */
     private String getNetType(Context context){  
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo info = cm.getActiveNetworkInfo();  
        if (info != null && info.isAvailable()) {  
            return info.getExtraInfo();  
        }  
        return null;  
     }  
	

	private byte[] unzip(byte[] b) throws Exception
	{
		if(b == null) return null;
		// Inputs over 512 KB (524288 bytes) throw like any failed decode, so httpPostResponse
		// keeps them as they are.
		if(b.length > 512*1024) throw new IOException("over 512K");//超过512K不解压
		byte[] unzipdata = null;
		ByteArrayInputStream bais = new ByteArrayInputStream(b);
		// The constructor reads the gzip header and throws when the bytes are not gzip, which is
		// how httpPostResponse finds the end of the compressed layers.
		GZIPInputStream gzin = new GZIPInputStream(bais);
		byte[] buffer = new byte[4096];

		int ch;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		while((ch=gzin.read(buffer))!=-1)
		{
			dos.write(buffer, 0, ch);
		}
		unzipdata = baos.toByteArray();
		dos.close();
		baos.close();
		buffer = null;
		gzin.close();
		bais.close();
		return unzipdata;
	}
	/**
	 * Reads until the stream ends; when a length is declared and the byte count differs, for
	 * example 900 bytes read against a declared 1000, it returns null instead of the bytes.
	 */
	private byte[] readBytes(InputStream in,int length) throws IOException
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buffer = new byte[20480];//精细调节缓存区
		int n = 0,size = 0;
		while ((n = in.read(buffer)) > 0) 
		{  
			size += n;
		    os.write(buffer, 0, n);  
		}  
		buffer = null;
		//实际读取长度与声明长度不符时返回null
		if(-1 != length && size != length)
		{
			return null; 
		}
		byte[] bs = os.toByteArray();
		os.close();
		return bs;
	}
}
