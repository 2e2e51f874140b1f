/*
 * Moves files between a local path and a server path in two spaces, a public one and a personal
 * one, through KMBus calls that chain by response listeners. An upload first asks whether the
 * server path is already a file. It then requests a token, and the token's listener starts a
 * worker that registers the multipart size, resolves a transfer URL, streams the file while
 * tracking progress and submits the token. A download requests a token, then a data stream, and a
 * worker writes the stream under a time-stamped name and starts DownloadRemindService. Results
 * reach callers only through two shared static status strings.
 */
package com.calrovik.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import com.android.volley.Response;
import com.calrovik.client.kmbus.KMBus;
import com.calrovik.client.kmbus.KMBusClientInputStream;
import com.calrovik.kassandroid.DownloadRemindService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Every member is static, so the two status strings and Tx_LocalPath are shared by all callers and
 * by every worker thread these methods start.
 */
public class Functions {
    /**
     * Set to "true" after a downloaded file was written and to "false" when a file with the plain
     * server name already existed locally. It starts as "" and is never reset, so a download that
     * fails leaves whatever an earlier download set.
     */
    private static String downStatus="";

    /**
     * Set to "true" after an upload was submitted and to "false" when the server path is already a
     * file. It starts as "" and is never reset, so a failed upload leaves the earlier value in
     * place.
     */
    private static String uploadStatus="";

    /**
     * Starts as a kass directory under external storage, and doDownload overwrites it with the
     * configured storage location on each call. The upload and download methods take a parameter
     * with the same name, which hides this field inside their bodies.
     */
    private static String Tx_LocalPath = Environment.getExternalStorageDirectory().toString() + File.separator + "kass";

    public static String getUploadStatus() {
        return uploadStatus;
    }

    public static void setUploadStatus(String uploadStatus) {
        Functions.uploadStatus = uploadStatus;
    }



    public static String getDownStatus() {
        return downStatus;
    }

    public static void setDownStatus(String downStatus) {
        Functions.downStatus = downStatus;
    }

    //上传公有文件
    public static void doUploadPublicFile(String Tx_LocalPath, String Tx_KassPath, Context context, final FileFragment fragment)
    {
        // The method returns once the token is requested. The transfer itself runs later on a new
        // thread, so a caller can learn the outcome only from getUploadStatus.
        KLog.info("开始上传文件");
        try
        {
            // The answer is cast and unboxed at once. A true answer ends the upload with status
            // "false" and no token is requested. A null answer fails the unboxing and falls into
            // the outer catch, which only logs.
            boolean isFile = (Boolean)KMBus.invokeAsAsyn("PublicFileModel", "isFile", new Object[] { Tx_KassPath });
            if (isFile == true){
               setUploadStatus("false");
                return;
            }
            //上传
            final Response.Listener<Object> tokenListener = new Response.Listener<Object>() {
                public void onResponse(Object response)  {
                    if (response != null) {
                        final String uploadtoken = (String)response;
                        try
                        {
                            // Running the transfer on its own thread lets the response callback
                            // return at once. From here on, progress and results show only in
                            // transobj and the upload status.
                            new Thread(new Runnable() {
                                public void run() {
                                    // transobj records this transfer. Its status moves from "wait"
                                    // to "trans" while the stream is read, then to "success" or
                                    // "failed".
                                    TransObject transobj = new TransObject();
                                    try
                                    {
                                        // The size is taken once, before the stream opens, and
                                        // feeds both the multipart registration and the progress
                                        // total.
                                        long totalsize = KFileTools.getFileSize(Tx_LocalPath);
                                        transobj.setTransId(KStringTools.getRandomId());
                                        transobj.setTransKfsToken(uploadtoken);
                                        transobj.setTransType("upload");
                                        transobj.setTransLocalFile(Tx_LocalPath);
                                        transobj.setTransServerFile(Tx_KassPath);
                                        transobj.setTransTotalSize(totalsize);
                                        transobj.setTransReadSize(0);
                                        transobj.setTransStatus("wait");
                                        //设置分片数据
                                        KMBus.invokeAsAsyn("KFSModel", "KFS_SetUploadMultipart", new Object[] { uploadtoken, totalsize });
                                        //http传输
                                        String tokenurl = (String)KMBus.invokeAsAsyn("KFSModel", "KFS_GetTokenTransferUrl", new Object[] { uploadtoken, KMBus.getServerName() });
                                        // Only a non-empty URL is examined, so an empty one
                                        // reaches doUploadStream unchanged. The prefix test
                                        // ignores case, so a URL starting with "HTTPS" stays as
                                        // is, while a relative one such as "/put" becomes the
                                        // server name followed by "/put".
                                        if (tokenurl.length() > 0) {
                                            if (tokenurl.toLowerCase().startsWith("http") == false) {
                                                tokenurl = KMBus.getServerName() + tokenurl;
                                            }
                                        }
                                        // Wrapping the file stream makes transobj's read size grow
                                        // as doUploadStream consumes the data.
                                        InputStream uploadinputstream = new InputStreamWithMultipartProgress(new FileInputStream(Tx_LocalPath), transobj);
                                        KHttpTools.doUploadStream(tokenurl, uploadinputstream);
                                        // The token is submitted only after the whole stream was
                                        // sent. Here isFile is always false, because a true answer
                                        // returned earlier.
                                        KMBus.invokeAsAsyn("PublicFileModel", "submitUploadToken", new Object[] { uploadtoken, Tx_KassPath, isFile == false, true });
                                        transobj.setTransStatus("success");
                                        setUploadStatus("true");
                                    }
                                    catch (Exception ex)
                                    {
                                        // Any failure in the steps above marks transobj failed but
                                        // leaves the upload status at its earlier value. No
                                        // refresh or other notice follows.
                                        ex.printStackTrace();
                                        transobj.setTransStatus("failed");
                                    }
                                    finally
                                    {
                                        try
                                        {
                                            // The finally block returns the token after success
                                            // and after failure alike. An empty token is skipped,
                                            // and errors from the release are swallowed.
                                            if ((uploadtoken != null) && (uploadtoken.length() > 0)) {
                                                KMBus.invoke("PublicFileModel", "releaseToken", new Object[] { uploadtoken }, null);
                                            }
                                        }
                                        catch (Exception ex) {}
                                    }
                                }
                            }).start();
                        }
                        catch (Exception e1)
                        {
                            // Only a failure to create or start the worker thread lands here.
                            KLog.error(e1, uploadtoken);
                        }
                    }
                }
            };
            // The token is delivered to tokenListener above. The catch below sees only exceptions
            // raised while issuing these calls, never those from the worker.
            KMBus.invoke("PublicFileModel", "acquireUploadToken", new Object[] { Tx_KassPath, isFile == false, true }, tokenListener);
        }
        catch (Exception e)
        {
            KLog.error(e);
        }
    }

    // 上传私有文件
    public static void doUploadPersonalFile(String Tx_LocalPath, String Tx_KassPath, Context context, final FileFragment fragment_file)
    {
        // Follows the same steps as doUploadPublicFile, with the existence check, token calls and
        // release going to PersonalFileModel. The multipart and URL calls still go to KFSModel.
        KLog.info("开始上传文件");
        try
        {

            // A true answer from PersonalFileModel ends the upload with status "false", before any
            // token is requested.
            boolean isFile = (Boolean)KMBus.invokeAsAsyn("PersonalFileModel", "isFile", new Object[] { Tx_KassPath });
            if (isFile == true){
                setUploadStatus("false");
                return ;
            }
            //上传
            final Response.Listener<Object> tokenListener = new Response.Listener<Object>() {
                public void onResponse(Object response)  {
                    if (response != null) {
                        final String uploadtoken = (String)response;
                        try {
                            new Thread(new Runnable() {
                                public void run() {
                                    TransObject transobj = new TransObject();
                                    try
                                    {
                                        long totalsize = KFileTools.getFileSize(Tx_LocalPath);
                                        transobj.setTransId(KStringTools.getRandomId());
                                        transobj.setTransKfsToken(uploadtoken);
                                        transobj.setTransType("upload");
                                        transobj.setTransLocalFile(Tx_LocalPath);
                                        transobj.setTransServerFile(Tx_KassPath);
                                        transobj.setTransTotalSize(totalsize);
                                        transobj.setTransReadSize(0);
                                        transobj.setTransStatus("wait");
                                        //设置分片数据
                                        KMBus.invokeAsAsyn("KFSModel", "KFS_SetUploadMultipart", new Object[] { uploadtoken, totalsize });
                                        //http传输
                                        String tokenurl = (String)KMBus.invokeAsAsyn("KFSModel", "KFS_GetTokenTransferUrl", new Object[] { uploadtoken, KMBus.getServerName() });
                                        if (tokenurl.length() > 0) {
                                            if (tokenurl.toLowerCase().startsWith("http") == false) {
                                                tokenurl = KMBus.getServerName() + tokenurl;
                                            }
                                        }
                                        InputStream uploadinputstream = new InputStreamWithMultipartProgress(new FileInputStream(Tx_LocalPath), transobj);
                                        // Logs the resolved URL before the transfer, after any
                                        // server-name prefix was added.
                                        KLog.info("tokenurl", tokenurl);
                                        KHttpTools.doUploadStream(tokenurl, uploadinputstream);
                                        // Submitted only after doUploadStream returned without
                                        // throwing.
                                        KMBus.invokeAsAsyn("PersonalFileModel", "submitUploadToken", new Object[] { uploadtoken, Tx_KassPath, isFile == false, true });
                                        transobj.setTransStatus("success");
                                        setUploadStatus("true");

                                        // The fragment is refreshed from the worker thread, and
                                        // only after a successful submit and status update. An
                                        // exception at any earlier step skips it.
                                        fragment_file.refersh();
                                    }
                                    catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                        transobj.setTransStatus("failed");
                                    }
                                    finally
                                    {
                                        try
                                        {
                                            if ((uploadtoken != null) && (uploadtoken.length() > 0)) {
                                                // Released with a null listener, so the outcome of
                                                // the release is not observed here.
                                                KMBus.invoke("PersonalFileModel", "releaseToken", new Object[] { uploadtoken }, null);
                                            }
                                        }
                                        catch (Exception ex) {}
                                    }
                                }
                            }).start();
                        } catch (Exception e1) {
                            KLog.error(e1, uploadtoken);
                        }
                    }
                }
            };
            KMBus.invoke("PersonalFileModel", "acquireUploadToken", new Object[] { Tx_KassPath, isFile == false, true }, tokenListener);
        }
        catch (Exception e)
        {
            KLog.error(e);
        }
    }

    /**
     * Only two flag combinations lead anywhere. isPublic true with personal false downloads from
     * the public space, and personal true with isPublic false downloads from the personal space.
     * Both true or both false do nothing beyond overwriting Tx_LocalPath.
     */
    public static void doDownload(Activity activity,String filePath,boolean isPublic,boolean personal){

        Tx_LocalPath= getLocalStorageLocation(activity,isPublic,personal);
        // The timestamp is taken once, before the token is requested. The saved name therefore
        // reflects when the download started, not when the data arrived.
        String currentTime=getCurrentTime();

        String Tx_KassPath= filePath;
        if(personal==false&&isPublic==true)
        {
            doDownloadPublicFile(Tx_LocalPath, Tx_KassPath, activity, currentTime);

        }
        else if(personal==true&&isPublic==false){

            doDownloadPersonalFile(Tx_LocalPath, Tx_KassPath,activity, currentTime);
        }
    }

    /**
     * Uses pattern "yyyy-MM-dd HH-mm-ss" in the default locale and time zone. The result contains
     * a space but no colon, which file names on external storage can't hold.
     */
    public static String getCurrentTime(){
        //获取当前日期
        Date date = new Date();
        //设置要获取到什么样的时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        //获取String类型的时间
        String createdate = sdf.format(date);
        return createdate;
    }

    /**
     * Returns the "Storage_Location" preference when it names an existing directory. Otherwise it
     * falls back to kass/download under external storage when that is mounted, or under the app's
     * own files directory when not. The two flags are never read.
     */
    public static String getLocalStorageLocation(Activity activity,boolean isPublic,boolean personal){
        SharedPreferences preferences = activity.getSharedPreferences("setting", Activity.MODE_PRIVATE);
        String downloadFile = preferences.getString("Storage_Location","");

        if(KFileTools.isDir(downloadFile)==false)
        {
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                downloadFile = Environment.getExternalStorageDirectory().getPath()+"/kass"+"/download";
            }else {

                downloadFile = activity.getFilesDir()+"/kass"+"/download";
            }
            // The fallback directory is created when it is missing. A failure to create it is only
            // logged, and the path is returned anyway.
            if (KFileTools.isDir(downloadFile) == false)
            {
                try
                {
                    KFileTools.createDirs(downloadFile);
                }
                catch (Exception e)
                {
                    KLog.info(e.toString());
                }
            }
        }
        return downloadFile;
    }

    public static void doDownloadPublicFile(String Tx_LocalPath, final String Tx_KassPath, Context context,final String currentTime)
    {
        // Three callbacks chain here. acquireDownloadToken delivers the token,
        // KFS_DownloadTokenData delivers an InputStream, and a worker writes that stream to disk.
        // The method returns before any of them runs.
        KLog.info("开始下载文件");
        // This download's own token: set by the token response, read by the stream's worker.
        final String[] downloadtoken = { "" };
        try
        {
            // 下载数据
            final Response.Listener<Object> downloadstream_listener = new Response.Listener<Object>() {
                public void onResponse(Object response)  {
                    if (response != null) {
                        // A null response ends the chain here with no status change.
                        final InputStream download_stream = (InputStream)response;
                        try
                        {
                            // The outer thread only starts the inner one, which does the existence
                            // check, the write and the cleanup.
                            new Thread(new Runnable() {
                                public void run() {
                                    new Thread(new Runnable() {
                                        // Because transobj is a field of the inner Runnable, each
                                        // download worker gets its own record.
                                        TransObject transobj = new TransObject();

                                        public void run() {
                                            // If a file with the plain server name already exists
                                            // in the target directory, nothing is written. The
                                            // status becomes "false", the stream is closed and the
                                            // token is released.
                                            if (KFileTools.isExist(Tx_LocalPath + "/" + KStringTools.getName(Tx_KassPath)) == false)
                                            {
                                                try
                                                {
                                                    transobj.setTransId(KStringTools.getRandomId());
                                                    transobj.setTransKfsToken(downloadtoken[0]);
                                                    transobj.setTransType("download");
                                                    transobj.setTransLocalFile(Tx_LocalPath + "/" + KStringTools.getName(Tx_KassPath));
                                                    transobj.setTransServerFile(Tx_KassPath);
                                                    // The total size comes from a separate getFileSize
                                                    // call. A null or non-Long answer throws and takes
                                                    // the failed branch below.
                                                    transobj.setTransTotalSize(((Long)KMBus.invokeAsAsyn("PublicFileModel", "getFileSize", new Object[] { Tx_KassPath })).longValue());
                                                    transobj.setTransReadSize(0);
                                                    transobj.setTransStatus("wait");

                                                    KMBusClientInputStream in = new KMBusClientInputStream(download_stream, transobj);
                                                    // The saved name is the start time, a dash and the
                                                    // server file name. For example, a server path
                                                    // ending in notes.txt is saved as Tx_LocalPath + "/"
                                                    // + currentTime + "-notes.txt".
                                                    String savedPath = Tx_LocalPath + "/" + currentTime+"-"+ KStringTools.getName(Tx_KassPath);
                                                    KFileTools.createFile(savedPath, in);
                                                    // The token is released before the status is set. An
                                                    // error from this release therefore sends the run to
                                                    // the catch, which marks it failed even though the
                                                    // file was written.
                                                    if ((downloadtoken[0] != null) && (downloadtoken[0].length() > 0)) {
                                                        KMBus.invokeAsAsyn("PublicFileModel", "releaseToken", new Object[] { downloadtoken[0] });
                                                    }
                                                    setDownStatus("true");
                                                    transobj.setTransStatus("success");
                                                    // The reminder service receives the plain server
                                                    // name and the full saved path as extras.
                                                    context.startService(new Intent(context, DownloadRemindService.class).putExtra("kassFileName", KStringTools.getName(Tx_KassPath)).putExtra("currentPath", savedPath));
                                                }
                                                catch (Exception e2)
                                                {
                                                    KLog.error(e2, downloadtoken[0]);
                                                    transobj.setTransStatus("failed");
                                                    // A failed download gives back its stream and its token too.
                                                    try { download_stream.close(); } catch (Exception e3) {}
                                                    // This release runs even when the token is empty,
                                                    // and its own failure is only logged.
                                                    try { KMBus.invokeAsAsyn("PublicFileModel", "releaseToken", new Object[] { downloadtoken[0] }); } catch (Exception e3) { KLog.error(e3, downloadtoken[0]); }
                                                }
                                            }
                                            else
                                            {
                                                // In this branch nothing is written. The stream is
                                                // closed and then the token released, both in one
                                                // try, so if the close throws, the release is
                                                // skipped and only logged.
                                                setDownStatus("false");
                                                try
                                                {
                                                    download_stream.close();
                                                    KMBus.invokeAsAsyn("PublicFileModel", "releaseToken", new Object[] { downloadtoken[0] });
                                                }
                                                catch (Exception e2)
                                                {
                                                    KLog.error(e2, downloadtoken[0]);
                                                }
                                            }
                                        }
                                    }).start();
                                }
                            }).start();
                        } catch (Exception e1) {
                            // Only a failure to create or start the outer thread lands here.
                            KLog.error(e1, downloadtoken[0]);
                        }
                    }
                }
            };
            // The token goes into this download's downloadtoken before the data is requested, because
            // the stream listener reads it from there and not from this response.
            final Response.Listener<Object> tokenListener = new Response.Listener<Object>() {
                public void onResponse(Object response)  {
                    if (response != null) {
                        downloadtoken[0] = (String)response;
                        try {
                            // The data request goes out only after a non-null token arrived. A
                            // null token response ends the chain without requesting data.
                            KMBus.invoke("KFSModel", "KFS_DownloadTokenData", new Object[] { downloadtoken[0] }, downloadstream_listener);
                        }
                        catch (Exception e1) {
                            KLog.error(e1, downloadtoken[0]);
                        }
                    }
                }
            };
            // The catch below covers only exceptions raised while issuing this request, not those
            // inside the callbacks.
            KMBus.invoke("PublicFileModel", "acquireDownloadToken", new Object[] { Tx_KassPath, "" }, tokenListener);
        }
        catch (Exception e)
        {
            KLog.error(e);
        }
    }

    public static void doDownloadPersonalFile(String Tx_LocalPath, final String Tx_KassPath, Context context,final String currentTime)
    {
        // Mirrors doDownloadPublicFile step for step. The size query, token requests and releases
        // go to PersonalFileModel, while the stream request still goes to KFSModel.
        KLog.info("开始下载文件");
        // This download's own token: set by the token response, read by the stream's worker.
        final String[] downloadtoken = { "" };
        try
        {
            // 下载数据
            final Response.Listener<Object> downloadstream_listener = new Response.Listener<Object>() {
                public void onResponse(Object response)  {
                    if (response != null) {
                        final InputStream download_stream = (InputStream)response;
                        try
                        {
                            new Thread(new Runnable() {
                                public void run() {
                                    new Thread(new Runnable() {
                                        TransObject transobj = new TransObject();

                                        public void run() {
                                            // As in the public path, the check uses the plain
                                            // server name, while the file is written under the
                                            // time-prefixed name built below.
                                            if (KFileTools.isExist(Tx_LocalPath + "/" + KStringTools.getName(Tx_KassPath)) == false)
                                            {
                                                try
                                                {
                                                    transobj.setTransId(KStringTools.getRandomId());
                                                    transobj.setTransKfsToken(downloadtoken[0]);
                                                    transobj.setTransType("download");
                                                    transobj.setTransLocalFile(Tx_LocalPath + "/" + KStringTools.getName(Tx_KassPath));
                                                    transobj.setTransServerFile(Tx_KassPath);
                                                    // The total size comes from PersonalFileModel. A
                                                    // null answer makes the cast and unboxing throw,
                                                    // which takes the failed branch.
                                                    transobj.setTransTotalSize(((Long)KMBus.invokeAsAsyn("PersonalFileModel", "getFileSize", new Object[] { Tx_KassPath })).longValue());
                                                    transobj.setTransReadSize(0);
                                                    transobj.setTransStatus("wait");

                                                    KMBusClientInputStream in = new KMBusClientInputStream(download_stream, transobj);
                                                    // The saved name is built the same way as in the
                                                    // public path: the start time, a dash, then the
                                                    // server file name.
                                                    String savedPath = Tx_LocalPath + "/" + currentTime+"-"+ KStringTools.getName(Tx_KassPath);
                                                    KFileTools.createFile(savedPath, in);
                                                    // The release happens before the status and the
                                                    // service start. A release error sends the run to
                                                    // the catch and marks it failed after the file was
                                                    // already written.
                                                    if ((downloadtoken[0] != null) && (downloadtoken[0].length() > 0)) {
                                                        KMBus.invokeAsAsyn("PersonalFileModel", "releaseToken", new Object[] { downloadtoken[0] });
                                                    }
                                                    setDownStatus("true");
                                                    transobj.setTransStatus("success");
                                                    // The reminder service gets the same two extras as
                                                    // the public download.
                                                    context.startService(new Intent(context, DownloadRemindService.class).putExtra("kassFileName", KStringTools.getName(Tx_KassPath)).putExtra("currentPath", savedPath));

                                                }
                                                catch (Exception e2)
                                                {
                                                    KLog.error(e2, downloadtoken[0]);
                                                    transobj.setTransStatus("failed");
                                                    // A failed download gives back its stream and its token too.
                                                    try { download_stream.close(); } catch (Exception e3) {}
                                                    try { KMBus.invokeAsAsyn("PersonalFileModel", "releaseToken", new Object[] { downloadtoken[0] }); } catch (Exception e3) { KLog.error(e3, downloadtoken[0]); }
                                                }
                                            }
                                            else
                                            {
                                                // Nothing is written in this branch. If closing the
                                                // stream throws, the token release that follows in
                                                // the same try is skipped and only logged.
                                                setDownStatus("false");
                                                try
                                                {
                                                    download_stream.close();
                                                    KMBus.invokeAsAsyn("PersonalFileModel", "releaseToken", new Object[] { downloadtoken[0] });

                                                }
                                                catch (Exception e2)
                                                {
                                                    KLog.error(e2, downloadtoken[0]);
                                                }
                                            }
                                        }
                                    }).start();
                                }
                            }).start();
                        } catch (Exception e1) {
                            KLog.error(e1, downloadtoken[0]);
                        }
                    }
                }
            };
            final Response.Listener<Object> tokenListener = new Response.Listener<Object>() {
                public void onResponse(Object response)  {
                    if (response != null) {
                        downloadtoken[0] = (String)response;
                        try {
                            // The stream for personal files is still requested from KFSModel, with
                            // the token taken from this response.
                            KMBus.invoke("KFSModel", "KFS_DownloadTokenData", new Object[] { downloadtoken[0] }, downloadstream_listener);
                        }
                        catch (Exception e1) {
                            KLog.error(e1, downloadtoken[0]);
                        }
                    }
                }
            };
            // Only exceptions raised while issuing this request reach the catch below.
            KMBus.invoke("PersonalFileModel", "acquireDownloadToken", new Object[] { Tx_KassPath, "" }, tokenListener);
        }
        catch (Exception e)
        {
            KLog.error(e);
        }
    }

}
