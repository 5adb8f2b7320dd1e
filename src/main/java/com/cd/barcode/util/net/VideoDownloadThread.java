/*
 * Downloads one video URL on its own thread into a timestamped file under CACHE_PATH and reports
 * status codes through VideoProgressCallback. While run() streams bytes, another thread can poll
 * getProgress(), which reads the volatile counters. The same object serves as the dialog's click
 * and cancel listener: cancelling sets a flag that the read loop checks, finishes the activity,
 * and leads run() to delete the partial file. A finished download is recorded in
 * DetailInfoActivity.videoCache and in t_page_info, so later views can reuse the file.
 */
package com.cd.barcode.util.net;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;

import com.cd.barcode.activity.DetailInfoActivity;
import com.cd.barcode.db.DBAdapterImpl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class VideoDownloadThread extends Thread implements 
                            DialogInterface.OnCancelListener,DialogInterface.OnClickListener
{
    private static final int BUFFER_SIZE = 2048;
    private static final String TAG = "VideoCacheThread";
    public static final String CACHE_PATH = "/sdcard/cdbarcode/detail/";
    private Activity mContext;
    private File video_cache_dir;
    private String videoUrlStr;
    private URL videoUrl;
    private VideoProgressCallback dlInterface;
    /**
     * Written by the dialog callbacks on the UI thread and read by the download loop, hence
     * volatile.
     */
    private volatile boolean isCancel = false;
    private boolean urlIsAvail = true;
    private volatile int downloadSize = 0;
    private volatile int targetSize = 0;

    public VideoDownloadThread(String videourls,Activity c,VideoProgressCallback dlinterface)
    {
        mContext = c;
        dlInterface = dlinterface;
        videoUrlStr = videourls;
        // Splitting at four characters past the first "com" and joining the two halves again gives
        // back the original string, so videoUrl is built from videourls unchanged.
        int start = videourls.indexOf("com");
        String fileName = videourls.substring(start+4);
        
        String fileHead = videourls.substring(0, start+4);
        String urlString = fileHead + fileName;
        try
        {
            videoUrl = new URL(urlString);
        } catch (MalformedURLException e)
        {
            e.printStackTrace();
            urlIsAvail = false;
            // A malformed URL reports code 2 at once, from the constructing thread, and run() then
            // does nothing because urlIsAvail is false.
            dlInterface.sendDownloadingMsg(2,false);
        }
        
        video_cache_dir = new File(CACHE_PATH);
        if(!video_cache_dir.exists())
            video_cache_dir.mkdirs();
    }

    @Override
    public void run() 
    {
        if(urlIsAvail)
        {
            byte[] buf = new byte[BUFFER_SIZE];
            
            String tFileName = video_cache_dir.getAbsolutePath()+"/video_"+System.currentTimeMillis()+".mp4";
            RandomAccessFile fos = null;
            BufferedInputStream bis = null;
            try
            {
                URLConnection con = videoUrl.openConnection();
                fos = new RandomAccessFile(tFileName,"rw");
                // getContentLength returns -1 when the server sends no length, and getProgress
                // then reports 0.
                targetSize = con.getContentLength();
                bis = new BufferedInputStream(con.getInputStream());
                dlInterface.sendDownloadingMsg(0,true);
                // Cancellation is seen only between reads, and nothing in the loop checks the
                // interrupt set by the dialog listeners.
                while(!isCancel)
                {
                    int len = bis.read(buf,0,BUFFER_SIZE);
                    if(len==-1)
                        break;
                    fos.write(buf,0,len);
                    downloadSize += len;
                }
                // Code 9 is sent both when the stream ends and when the loop stops on cancel.
                dlInterface.sendDownloadingMsg(9,false);
            }catch(IOException e)
            {
                Log.d(getName()+" Error:", String.valueOf(e.getMessage()));
                // Code 1 means the failure came after some bytes arrived, and code 2 means nothing
                // was received; either way the file is removed and tFileName is cleared, so the
                // completion step below is skipped.
                if(downloadSize!=0)
                    dlInterface.sendDownloadingMsg(1,false);
                else
                    dlInterface.sendDownloadingMsg(2,false);
                new File(tFileName).delete();
                tFileName = null;
            }finally
            {
                try
                {
                    if(bis!=null)
                        bis.close();
                    if(fos!=null)
                        fos.close();
                }catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
            // Only an uncancelled download that ended without an exception is published; the
            // callback, the in-memory cache and the database all receive the same path.
            if(!isCancel && tFileName!=null)
            {
                dlInterface.onDownloadFinished(tFileName);
                DetailInfoActivity.videoCache.put(videoUrlStr, tFileName);
                updateDB_Page(tFileName,videoUrlStr);
            }
            else if(tFileName!=null)//取消下载，删除未下载完的文件
                new File(tFileName).delete();
        }
    }
    
    public int getProgress()
    {
        if(targetSize<=0)//尚未连接或服务器未给出长度
            return 0;
        // The multiplication is done in long because, for example, 30,000,000 bytes times 100
        // exceeds the int range. For 512,000 of 2,048,000 bytes it gives 51,200,000 / 2,048,000 =
        // 25.
        return (int) (downloadSize*100L/targetSize);
    }
    
    private void updateDB_Page(String path,String imagUrl)
    {
        DBAdapterImpl helper = new DBAdapterImpl(mContext);
        // Every page row whose video URL matches receives the local path, so pages that share a
        // URL also share one cached file.
        String updateSql = "update t_page_info set page_video=? where " +
        		"page_video_url = ?";
        Object[] updateValues = {path,imagUrl};
        helper.execSQL(updateSql, updateValues);
        helper.close();
    }
    
    public interface VideoProgressCallback
    {
        /**
         * msg codes sent by this class: 0 when the download starts (needLock true), 9 when the
         * loop ends, 1 on failure midway, 2 on failure before any data.
         */
        public void sendDownloadingMsg(int msg,boolean needLock);
        public void onDownloadFinished(String tFileName);
    }

    @Override
    public void onClick(DialogInterface dialog, int which){
        isCancel = true;
        this.interrupt();
        mContext.finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        isCancel = true;
        this.interrupt();
        mContext.finish();
    }
}
