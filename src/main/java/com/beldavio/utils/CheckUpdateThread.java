/*
 * Runs an update check on its own thread. It fetches checkUrl, reads the JSON field data into an
 * UpdataBean with Jackson, compares that bean's version name with curVersion, and sends a Message
 * to the handler. Code 1011 carries the download URL in obj and the description under key des.
 * Code 1012 means no newer version or an unreadable reply, and 1013 means an empty reply.
 */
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
            // Parse failures, including parsing the empty string, are caught here so the branches
            // below still report a result.
            newUpdate=objectMapper.readValue(jObj.getString("data"), UpdataBean.class);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        Message result=Message.obtain();
        if( !jsonStr.equals("")
                && newUpdate!= null){

            if(isNewer(newUpdate.getVersionName(), curVersion)){//有新版本
                result.what = 1011;
                result.obj=newUpdate.getDownUrl();
                Bundle bun = new Bundle();
                bun.putString("des", newUpdate.getDescription());
                result.setData(bun);
            }else{
                result.what = 1012;
            }

        }else if(jsonStr.equals("")){
            // getRequest yields an empty string when its request throws, so this branch covers the
            // failed fetch.
            result.what = 1013;
        }else{
            result.what = 1012;
        }
        this.uiHandler.sendMessage(result);
    }

    // 按段比较版本号（1.10 比 1.9 新），每段只取其中的数字
    private static boolean isNewer(String version, String than){
        String[] parts=version.split("\\."), thanParts=than.split("\\.");
        for(int i=0;i<Math.max(parts.length,thanParts.length);i++){
            // Example: "1.10" against "1.9". Segment 0 gives 1-1=0 and segment 1 gives 10-9=1, so
            // the result is true. For "1.0" against "1", the missing segment counts as 0, every
            // difference is 0, and the result is false.
            long diff=part(parts,i)-part(thanParts,i);
            if(diff!=0){
                return diff>0;
            }
        }
        return false;
    }

    private static long part(String[] parts,int i){
        // A missing segment, or one with no digits, counts as 0. A segment such as "2b3" reads as
        // 23.
        String digits=i<parts.length ? parts[i].replaceAll("\\D","") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
