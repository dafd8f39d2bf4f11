/*
 * Downloads one resource on its own thread through HttpGetUtils.downLoadResource and reports to
 * the handler with the caller-chosen what code. On success arg1 is 1 and obj is the save path; on
 * failure arg1 is 0 and obj is unset.
 */
package com.beldavio.utils;

import android.os.Handler;
import android.os.Message;

public class DownLoadThread extends  Thread{
	
	private String resourceUrl;
	private String resourceSavePath;
	private Handler uiHandler;
	private int msgWhat;
	
	public DownLoadThread(String resourceUrl,String resourceSavePath,Handler uiHandler,int msgWhat){
		this.resourceUrl=resourceUrl;
		this.resourceSavePath=resourceSavePath;
		this.uiHandler=uiHandler;
		this.msgWhat=msgWhat;
	}
	
	@Override
	public void run(){
		Message msg=Message.obtain();
		msg.what=this.msgWhat;
		if(HttpGetUtils.downLoadResource(this.resourceUrl,this.resourceSavePath)){
			msg.arg1=1;
			msg.obj=this.resourceSavePath;
		}else{
			msg.arg1=0;
		}
		this.uiHandler.sendMessage(msg);
	}

}
