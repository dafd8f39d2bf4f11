package com.beldavio.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.beldavio.bean.UpdataBean;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class CheckUpdateThread extends  Thread {

    private Handler uiHandler;
    private String curVersion;
    private String checkUrl;

    public CheckUpdateThread(Handler handler,String curVersion,String checkUrl){
        this.uiHandler=handler;
        this.curVersion=curVersion;
        this.checkUrl=checkUrl;
    }

    @Override
    public void run() {
        checkUpdate();
    }

    private void checkUpdate(){
        UpdataBean newUpdate=null;
        String jsonStr=HttpGetUtils.getRequest(checkUrl);
        try{
            JSONObject jObj=new JSONObject(jsonStr);
            ObjectMapper objectMapper = new ObjectMapper();
            newUpdate=objectMapper.readValue(jObj.getString("data"), UpdataBean.class);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        Message showUpdateDialog=Message.obtain();
        if( !jsonStr.equals("")
                && newUpdate!= null){

            if(Integer.parseInt(curVersion.replace(".","")) < Integer.parseInt(newUpdate.getVersionName().replace(".",""))){//有新版本
                showUpdateDialog.what = 1011;
                showUpdateDialog.obj=newUpdate.getDownUrl();
                Bundle bun = new Bundle();
                bun.putString("des", newUpdate.getDescription());
                showUpdateDialog.setData(bun);
            }else{
                showUpdateDialog.what = 1012;
            }

        }else if(jsonStr.equals("")){
            showUpdateDialog.what = 1013;
        }else{
            showUpdateDialog.what = 1012;
        }
        this.uiHandler.sendMessage(showUpdateDialog);
    }
}
