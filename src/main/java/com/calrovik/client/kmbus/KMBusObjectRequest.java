/*
 * Runs one remote method call as a Volley POST. The constructor swaps each InputStream argument
 * for a stream id and uploads that stream on its own thread. getParams serializes the call into a
 * form field, and getHeaders adds the session cookie. When the reply arrives, parseNetworkResponse
 * deserializes it, replaces a returned stream id with a stream downloaded from the server, and
 * records the outcome in result and b_IsResult; deliverResponse then hands it to the single
 * listener. Callers either register a listener before the request is queued or poll isReturn and
 * getResult.
 */
package com.calrovik.client.kmbus;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.calrovik.utils.KLog;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/** 远程对象请求 */
public class KMBusObjectRequest extends Request<Object> {

    /**
     * Static, so the server name is read once, when the class is first loaded; later changes to
     * KMBus's server name do not reach this address, while the upload and download URLs below are
     * rebuilt on every call.
     */
    private final static String urladdr =KMBus.getServerName() + "/kass/basic/main/kmbus/kmbus_invoke.jsp";         //服务端地址
    private Response.Listener m_Listener = null;                                                                //结果相应监听器
    private KMBusInvokeRequest m_invokerequest = null;
    private boolean b_IsSystemThread = false;
    /**
     * Both are set on the Volley parse thread for a success, a null reply and a parse failure
     * alike, so true means finished, not succeeded.
     */
    private boolean b_IsResult = false;                                                          //是否已返回结果
    private Object result = null;                                                                //返回的最后结果

    /** 构造 */
    public KMBusObjectRequest(String modelId, String methodName, Object[] args) {
        // The error listener is null, so Volley delivers errors to no one; only replies that reach
        // parseNetworkResponse set b_IsResult.
        super(Method.POST, urladdr, null);
                //处理输入流
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                // Each stream gets a fresh id from KMBusClientStreamManager, and its upload runs
                // on a new thread that is not awaited, so it proceeds alongside the main request.
                if (args[i] != null && args[i] instanceof InputStream) {
                    final String InputStreamId = KMBusClientStreamManager.createStreamId();
                    final InputStream instream = (InputStream) args[i];
                    (new Thread(new Runnable() {@Override
                                                public void run() {try {sendInputStream(InputStreamId, instream); } catch (Exception ex) {KLog.error(ex); }
                    }})).start();
                    // This writes into the caller's own array, so after construction the caller's
                    // args hold the id string where the stream was, and the server receives only
                    // the id.
                    args[i] = InputStreamId;
                }
            }
        }
                        //保存参数
        m_invokerequest = new KMBusInvokeRequest(modelId, methodName, args);
    }

    /** 设置结果消息监听器 */
    public void addListener(Response.Listener<Object> listener) {
        // Replaces any earlier listener; only one is kept.
        m_Listener = listener;
    }

    /** 请求系统链接 */
    public void setSystemThread() {
        // Sent as the B_IsSystemThread form field, so it only has effect if called before the
        // request's params are built for sending.
        b_IsSystemThread = true;
    }

    /** 消息响应 */
    @Override
    protected void deliverResponse(Object response) {
        // Volley calls this only after a successful parse; with no listener the value is reachable
        // only through getResult.
        if (m_Listener != null) {m_Listener.onResponse(response); }
        KLog.info("deliverResponse", m_invokerequest.getModelId(), m_invokerequest.getMethodName());
    }

    /** 设置Post提交消息 */
    @Override
    public Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> map = new HashMap<String, String>();
        String Tx_RequestParameter = "";
        try {
            // The request object is Java-serialized into an ISO-8859-1 string; any failure is
            // rethrown as AuthFailureError, which fails this request inside Volley.
            Tx_RequestParameter = KMBusSerialize.encodeRequest(m_invokerequest);
            map.put("Tx_RequestParameter", Tx_RequestParameter);
            map.put("B_IsSystemThread", String.valueOf(b_IsSystemThread));
        } catch (Exception e) {KLog.error(e); throw new AuthFailureError(e.toString()); }
        return map;
    }

    /** 设置Header消息 */
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A null or empty session id falls back to the base headers, so no cookie is sent before a
        // session exists.
        if (KMBus.getUserSessionId() != null && KMBus.getUserSessionId().length() > 0) {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Cookie", "JSESSIONID=" + KMBus.getUserSessionId() + ";");
            return headers;
        } else {
            return super.getHeaders();
        }
    }

    /** 是否已返回结果 */
    public boolean isReturn() {
        return b_IsResult;
    }

    /** 获取反馈的最后结果 */
    public Object getResult() {
        return result;
    }

    /** 反馈消息和反序列化 */
    @Override
    protected Response<Object> parseNetworkResponse(NetworkResponse response) {
        KLog.info("parseNetworkResponse", m_invokerequest.getModelId(), m_invokerequest.getMethodName());
        try {
            // The body bytes are decoded as UTF-8 text before being handed to the deserializer.
            String json = new String(response.data, "utf-8");
            KMBusInvokeResponse invokeresponse = KMBusSerialize.decodeResponse(json);
            // An empty body decodes to null and is delivered as a successful null result.
            if (invokeresponse == null) {
                result = null;
                b_IsResult = true;
                return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
            } else {
                result = invokeresponse.getResponse();
                // A stream-id result triggers a blocking download on this parse thread before
                // delivery, so the listener receives an InputStream instead of the id string.
                if (KMBusClientStreamManager.isStreamId(result)) {result = receiveKMInputStream((String) result); }
                b_IsResult = true;
                return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (Exception e) {
            KLog.error(e);
            // result keeps whatever was assigned before the exception, such as the raw stream id
            // when the download fails; the error itself goes to Volley as a ParseError.
            b_IsResult = true;
            return Response.error(new ParseError(e));
        }
    }

    /** 发送输入流 */
    private void sendInputStream(String streamId, InputStream is){
        KLog.info("android InputStream", streamId);
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httppost = null;
        Exception exception = null;
        try {
            String action = KMBus.getServerName() + "/kass/basic/main/kmbus/action_upload_inputstream.jsp";
            httppost = new HttpPost(action);
            // The id travels as the Pk_StreamId header so the server can match this upload to the
            // id already placed in the call's arguments.
            httppost.addHeader("Cookie", "JSESSIONID=" + KMBus.getUserSessionId() + ";");
            httppost.addHeader("Pk_StreamId", streamId);
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            builder.setCharset(Charset.forName("UTF-8"));
            builder.addBinaryBody("filename", is);
            httppost.setEntity(builder.build());
            httpClient.execute(httppost);
        } catch (Exception e) {exception = e; e.printStackTrace();} finally {
            // Aborting in finally releases the connection whether execute succeeded or failed;
            // failures are only logged and never reach the request or its listener.
            if (httppost != null) {try {httppost.abort();} catch (Exception e) {}}
            try {httpClient.getConnectionManager().closeExpiredConnections();} catch (Exception e) {}
        }
        if (exception != null) {KLog.error(exception); }
    }

    /** 传输结果返回Android输入流 */
    private InputStream receiveKMInputStream(String streamId) throws Exception {
        KLog.info("android InputStream", streamId);
        InputStream retIn = null;
        Exception exception = null;
        HttpClient httpClient = new DefaultHttpClient();
        try {
            String action = KMBus.getServerName() + "/kass/basic/main/kmbus/action_download_inputstream.jsp";
            HttpPost httppost = new HttpPost(action);
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            // Here the id is sent as a URL-encoded form field, whereas the upload sends it as a
            // header.
            nvps.add(new BasicNameValuePair("Pk_StreamId", streamId));
            httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            HttpResponse response = httpClient.execute(httppost);
            InputStream in = response.getEntity().getContent();
            // The post is handed to the wrapper along with the content stream, and unlike the
            // upload it is not aborted here, so the connection stays open while the caller reads.
            retIn = new KMBusClientInputStream(in, httppost);
        } catch (Exception e) {exception = e; }
        // Any failure is rethrown to parseNetworkResponse, which turns it into a ParseError.
        if (exception == null) {return retIn; } else {throw exception; }
    }

}
