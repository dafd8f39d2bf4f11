/*
 * Downloads an update file on its own thread and reports to the handler with one of three codes.
 * It sends 1010 when the announced size exceeds free external storage, 1008 with the saved path in
 * obj on success, and 1009 on any failure. The file name comes from the connection's URL. The file
 * is saved under the external storage root in the given folder segment, whose directories are
 * created first.
 */
package com.beldavio.utils;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;

public class UpdateThread extends  Thread {

    private Handler uiHandler;
    private String downloadUrl;
    private String downloadSavePathSegment;

    public UpdateThread(Handler handler,String downloadUrl,String downloadSavePathSegment){
        this.uiHandler=handler;
        this.downloadUrl=downloadUrl;
        this.downloadSavePathSegment=downloadSavePathSegment;
    }

    @Override
    public void run() {
        downloadUpdate();
    }

    private void downloadUpdate() {
        boolean result = true;
        String realSaveFullPath=null;
        try {
            URL url = new URL(downloadUrl);
            URLConnection con = url.openConnection();
            int contentLength=con.getContentLength();
            // getContentLength returns -1 when the server sends no length. In that case the space
            // check is skipped and the download goes ahead.
            if(contentLength != -1){
                Log.d("down file size:"+contentLength);
                long freeSpace=getSDFreeSize();
                if(freeSpace<contentLength){
                    // Returns without sending 1008 or 1009, so 1010 is the only message sent in
                    // this case.
                    this.uiHandler.sendEmptyMessage(1010);
                    return;
                }
            }

            // The name is read from the connection after it has connected, not from downloadUrl.
            // getFile keeps any query string, so /files/app.apk?v=2 gives app.apk?v=2.
            String fullPath=con.getURL().getFile();
            String realDownFileName=fullPath.substring(fullPath.lastIndexOf("/")+1);
            Log.d("real url:"+con.getURL());
            Log.d("download file name:"+realDownFileName);
            realSaveFullPath = getSaveFileFullPath(realDownFileName);
            Log.d("download fiel full path:" + realSaveFullPath);
            // FileOutputStream cannot create missing folders, so the parent path is made first. A
            // false result from mkdirs is ignored.
            new File(realSaveFullPath).getParentFile().mkdirs();

            HttpGetUtils.saveResource(con, realSaveFullPath);
        } catch (Exception e) {
            result = false;
            Log.d("download exception:" +e.toString());
        }
        Log.d("downLoadResource:" + result);
        if (result){
            Message msg=Message.obtain();
            msg.what = 1008;
            msg.obj=realSaveFullPath;
            this.uiHandler.sendMessage(msg);
            Log.d("download update success");
        }else {
            this.uiHandler.sendEmptyMessage(1009);
            Log.d("download update fail");
        }
    }

    /**
     * Free bytes equal available blocks times block size. For example, 1000 blocks of 4096 bytes
     * give 4,096,000 bytes.
     */
    private long getSDFreeSize(){
        //取得sdcard文件路径
        File path = Environment.getExternalStorageDirectory();
        StatFs sf = new StatFs(path.getPath());
        //获取单个数据块的大小（Byte）
        long blockSize = sf.getBlockSize();
        //空闲的数据块的数量
        long freeBlocks = sf.getAvailableBlocks();
        //返回SD卡空闲大小
        return freeBlocks * blockSize;    //单位Byte
    }

    private String getSaveFileFullPath(String containSuffixFileName){
        // For example, segment apps and name app.apk give <storage root>/apps/app.apk.
        String saveFileFullPath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/"+this.downloadSavePathSegment + "/" + containSuffixFileName;
        return saveFileFullPath;
    }
}
