/*
 * Groups blocking network helpers: a connectivity check, GET and form POST calls that return the
 * response body as text, and a download into a local file. The request methods catch their
 * exceptions and return an empty string. downLoadResource turns any exception from saveResource
 * into false, so callers learn of failure only from the return value.
 */
package com.beldavio.utils;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpGetUtils {

    /**
     * True only when there is an active network and it reports itself available; no active network
     * gives false.
     */
    public static boolean isOpenNetwork(Context mContext) {
        ConnectivityManager connManager = (ConnectivityManager)mContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        return connManager.getActiveNetworkInfo() != null ? connManager.getActiveNetworkInfo().isAvailable()
                :false;
    }

	public static String getRequest(String url){

		// Connect and socket timeouts are 5 s each. A server silent for longer ends in a caught
		// exception and an empty result.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5*1000); //设置连接超时
		HttpConnectionParams.setSoTimeout(httpParameters, 5*1000);//设置请求超时		
		
		String result="";
		HttpGet request = new HttpGet(url);
		HttpClient client = new DefaultHttpClient(httpParameters);
		try{
			HttpResponse httpResponse=client.execute(request);
			HttpEntity entity=httpResponse.getEntity();
			result = EntityUtils.toString(entity);
		}catch (Exception e){
			e.printStackTrace();		
		}
		Log.d("test url:"+result);
		return result;
	}
	
	/**
	 * params must hold NameValuePair items, which are form-encoded into the request body. Timeouts
	 * are 30 s, and any failure yields an empty string.
	 */
	public static String postRequest(String url, List params){
		
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30*1000); //设置连接超时
		HttpConnectionParams.setSoTimeout(httpParameters, 30*1000);//设置请求超时		
		
		String result="";
		try {
			HttpEntity entity=new UrlEncodedFormEntity(params);
			HttpPost httpPost=new HttpPost(url);
			httpPost.setEntity(entity);
			HttpClient httpClient=new DefaultHttpClient(httpParameters);
			HttpResponse httpResponse=httpClient.execute(httpPost);
			result=EntityUtils.toString(httpResponse.getEntity());
		} catch (Exception e){
			e.printStackTrace();		
		}
		return result;
	}
	
	public static boolean isFileExists(String fileFullPath){
		boolean res=false;
		File f=new File(fileFullPath);
		Log.d("is file exists:"+fileFullPath+":"+f.exists()+"space"+f.length());
		// File.length() is 0 for a missing file, so a file that exists but is empty also counts as
		// absent.
		if(f.length() > 0){
			res=true;
		}
		Log.d("is file exists:"+fileFullPath+":"+f.exists()+" space"+f.length());
		return res;
	}
	
	/**
	 * True only when saveResource finished without throwing. No timeout is set on this connection.
	 */
	public static boolean downLoadResource(String resourceUrl,String resourceSavePath){
		boolean res=false;
		try{
	        URL url=new URL((resourceUrl));
	        saveResource(url.openConnection(),resourceSavePath);
	        res=true;
		}catch(Exception e){
			Log.d(e.toString());
		}
		Log.d("downLoadResource:"+res);
		return res;
	}

	// 把连接返回的内容写入文件
	public static void saveResource(URLConnection con,String savePath) throws IOException{
		// try-with-resources closes both streams even when an error occurs. FileOutputStream
		// truncates any existing file at that path, and a copy that fails midway leaves a partial
		// file.
		try (InputStream is=con.getInputStream();
		        OutputStream os=new FileOutputStream(savePath)) { // 输出的文件流
		    byte[] bs=new byte[1024];//1K的数据缓冲
		    int len;
		    // read returns -1 at end of stream. Only the len bytes actually read are written,
		    // because the last chunk is usually shorter than 1024.
		    while ((len=is.read(bs)) != -1){
		      os.write(bs,0,len);
		    }
		}
	}
}
