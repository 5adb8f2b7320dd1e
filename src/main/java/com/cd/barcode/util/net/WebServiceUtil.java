/*
 * A client for the barcode service's SOAP endpoint. Each public method builds a SOAP 1.1 request
 * with an empty namespace, posts it to commenUrl with a null SOAP action, reads the response
 * body's "return" property as a string, and, for most calls, decodes that string as JSON into
 * strings, arrays or a VersionInfo. IO, XML and JSON failures are printed and turn into a null
 * result, so callers such as Register_Login and GetBarcodeInfoThread treat null as a failed
 * request. Every call blocks on the network, which is why the callers shown here run them on
 * worker threads.
 */
package com.cd.barcode.util.net;

import com.cd.barcode.client.homepage.VersionInfo;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;
import org.xmlpull.v1.XmlPullParserException;

public class WebServiceUtil
{
    private static final String TAG = "WebServiceUtil";
    /**
     * 接口地址 
     */
    private static final String commenUrl = System.getProperty("barcode.service.url", "http://barcode-service.example//system/application/controllers/web_service/webservice_v2.php");
    
    /**
     * 注册
     * @param userName 用户名
     * @param brand 手机品牌
     * @param os_major 操作系统名称
     * @param os_minor 操作系统版本号
     * @return 服务端返回结果，请求失败时为 null
     */
    public static String register(String userName,String brand,String os_major,String os_minor)
    {   
        final String namespace = "";
        final String methodName = "bca_register";
        // Only these four properties are sent, and the reply string is returned raw;
        // Register_Login itself compares it with "-1".
        SoapObject request = new SoapObject(namespace, methodName);
        request.addProperty("userName", userName);
        request.addProperty("brand", brand);
        request.addProperty("os_major", os_major);
        request.addProperty("os_minor", os_minor);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        AndroidHttpTransport transport = new AndroidHttpTransport(commenUrl);
        try
        {
            transport.call(null, envelope);
            // A null response falls through to the final return null, just like a caught
            // exception; a ClassCastException from the bodyIn cast is not caught and reaches the
            // caller.
            if (envelope.getResponse() != null)
            {
                SoapObject result = (SoapObject) (envelope.bodyIn);
                String ret = result.getProperty("return").toString();
                return ret;
            }
        } catch (IOException e1)
        {
            e1.printStackTrace();
        } catch (XmlPullParserException e2)
        {
            e2.printStackTrace();
        }
        return null;
    }
    
    /**
     * 登录 
     * @param userName 用户名
     * @param password
     * @return -1:过期需要重新注册 1:正 0:错误
     */
    public static String login(String userName, String password)
    {   
        final String namespace = "";
        final String methodName = "login";
        SoapObject request = new SoapObject(namespace, methodName);
        // Only userName is added to the request; the password argument is not sent.
        request.addProperty("userName", userName);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        AndroidHttpTransport transport = new AndroidHttpTransport(commenUrl);
        try
        {
            transport.call(null, envelope);
            if (envelope.getResponse() != null)
            {
                SoapObject result = (SoapObject) (envelope.bodyIn);
                String ret = result.getProperty("return").toString();
                // The reply must be JSON, and only its retcode string is returned; a reply that is
                // not JSON ends in a JSONException and null.
                JSONObject jsonObject = new JSONObject(ret);
                String loginInfo = jsonObject.getString("retcode");
                return loginInfo;
            }
        } catch (IOException e1)
        {
            e1.printStackTrace();
        } catch (XmlPullParserException e2)
        {
            e2.printStackTrace();
        } catch (JSONException e3)
        {
            e3.printStackTrace();
        }
        return null;
    }
    
    /**
     * 请求版本号信息
     * @return VersionInfo
     */
    public static VersionInfo getVersionInfo()
    {   
        final String namespace = "";
        // No parameters are sent, and the service answers with the current version description as
        // JSON.
        final String methodName = "get_version_info";
        SoapObject request = new SoapObject(namespace, methodName);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        AndroidHttpTransport transport = new AndroidHttpTransport(commenUrl);
        try
        {
            transport.call(null, envelope);
            if (envelope.getResponse() != null)
            {
                SoapObject result = (SoapObject) (envelope.bodyIn);
                String ret = result.getProperty("return").toString();
                // Decoding errors surface as the JSONException caught below, so a partly filled
                // VersionInfo is never returned.
                return decodeVersionInfo(ret);
            }
        } catch (IOException e1)
        {
            e1.printStackTrace();
        } catch (XmlPullParserException e2)
        {
            e2.printStackTrace();
        } catch (JSONException e3)
        {
            e3.printStackTrace();
        }
        return null;
    }
    
    /**
     * 解码版本信息
     * @param json 网络 json string
     * @return VersionInfo 版本信息对象
     */
    private static VersionInfo decodeVersionInfo(String json)throws IOException, JSONException
    {   
        // Every key is required, because getString and getJSONArray throw JSONException when one
        // is missing, and getVersionInfo turns that into null. For example, a version_infos array
        // of two strings yields version_infos of length 2, in the same order.
        VersionInfo versionInfo = new VersionInfo();
        JSONObject jsonObject = new JSONObject(json);
        versionInfo.version_major = jsonObject.getString("version_major");
        versionInfo.version_minor = jsonObject.getString("version_minor");
        
        JSONArray itemArray = jsonObject.getJSONArray("version_infos");
        int item_count = itemArray.length();
        versionInfo.version_infos = new String[item_count];
        for (int i = 0; i < item_count; i++)
        {
            versionInfo.version_infos[i] = itemArray.getString(i);
        }
        versionInfo.link = jsonObject.getString("link");
        return versionInfo;
    }
    
    /*
     * 获取推荐广告条码信息
     */
    public static String[][] getRecommendAd()
    {
        final String namespace = "";
        final String methodName = "get_recommend_ads";
        // No parameters are sent, and the reply is a top-level JSON array, not an object under a
        // root key as in the coupon and detail calls.
        SoapObject request = new SoapObject(namespace, methodName);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        AndroidHttpTransport transport = new AndroidHttpTransport(commenUrl);
        try
        {
            transport.call(null, envelope);
            if (envelope.getResponse() != null)
            {
                SoapObject result = (SoapObject) (envelope.bodyIn);
                String ret = result.getProperty("return").toString();
                return decodeRecommendInfo(ret);
            }
        } catch (IOException e1)
        {
            e1.printStackTrace();
        } catch (XmlPullParserException e2)
        {
            e2.printStackTrace();
        } catch (JSONException e3)
        {
            e3.printStackTrace();
        }
        return null;
    }
    
    /**
     * 解析推荐信息
     * @param json json 格式源代码
     * @return 条码、标题、图片、描述四组数据
     * @throws IOException
     * @throws JSONException
     */
    private static String[][] decodeRecommendInfo(String json) throws IOException, JSONException
    {
        // The result is four parallel arrays indexed by item: [0] barcode, [1] title, [2] pic, [3]
        // description, so getInfo[k][i] all describe item i. An empty JSON array gives four
        // zero-length arrays, not null.
        String[][] getInfo = new String[4][];
        JSONArray itemArray = new JSONArray(json);
        int item_count = itemArray.length();
        getInfo[0] = new String[item_count];
        getInfo[1] = new String[item_count];
        getInfo[2] = new String[item_count];
        getInfo[3] = new String[item_count];
        
        for (int i = 0; i < item_count; i++)
        {
            // An element that lacks any of the four keys aborts the whole decode, so
            // getRecommendAd returns null rather than a partial list.
            JSONObject parent_item = itemArray.getJSONObject(i);
            getInfo[0][i] = parent_item.getString("barcode");
            getInfo[1][i] = parent_item.getString("title");
            getInfo[2][i] = parent_item.getString("pic");
            getInfo[3][i] = parent_item.getString("description");
        }
        return getInfo;
    }
    
    /**
     * 获取优惠券信息
     * @param username 用户名
     * @param lotteryid 优惠券 id
     * @return 解码好的优惠券信息，失败时为 null
     */
    public static String[] getLotteryInfo(String username,String lotteryid)
    {
        final String namespace = "";
        // The reply must decode fully through decodeLotteryInfo, or the caller gets null;
        // GetBarcodeInfoThread passes either result on as lotteryMsg.
        final String methodName = "bc_get_lottery_v2";
        SoapObject request = new SoapObject(namespace, methodName);
        request.addProperty("user_name", username);
        request.addProperty("lottery_id", lotteryid);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        AndroidHttpTransport transport = new AndroidHttpTransport(commenUrl);
        try
        {
            transport.call(null, envelope);
            if (envelope.getResponse() != null)
            {
                SoapObject result = (SoapObject) (envelope.bodyIn);
                String ret = result.getProperty("return").toString();
                return decodeLotteryInfo(ret);
            }
        } catch (IOException e1)
        {
            e1.printStackTrace();
        } catch (XmlPullParserException e2)
        {
            e2.printStackTrace();
        } catch (JSONException e3)
        {
            e3.printStackTrace();
        }
        return null;
    }
    
    /**
     * 解码优惠券信息
     * @param json 源码
     * @return 解码好的数据数组
     * @throws IOException
     * @throws JSONException
     */
    private static String[] decodeLotteryInfo(String json) throws IOException, JSONException
    {   
        // A fixed 15-slot layout that callers index by position: [0] retcode, [1] retmsg, [2] to
        // [8] the coupon fields in the order below, [9] and [10] the daily begin and end, [11] and
        // [12] the date-range begin and end, [13] use_limit, [14] description.
        String[] getInfo = new String[15];
        JSONObject jsonObject = new JSONObject(json);
        JSONObject root = jsonObject.getJSONObject("root");
        getInfo[0] = root.getString("retcode");
        getInfo[1] = root.getString("retmsg");
        getInfo[2] = root.getString("id");
        getInfo[3] = root.getString("name");
        getInfo[4] = root.getString("amount");
        getInfo[5] = root.getString("price");
        getInfo[6] = root.getString("picture_big");
        getInfo[7] = root.getString("picture_small");
        getInfo[8] = root.getString("source");
        // time_limit must contain both period_daily and period_date, each with beginning and
        // ending, or the whole decode fails and getLotteryInfo returns null.
        JSONObject time_limit = root.getJSONObject("time_limit");
        getInfo[9] = time_limit.getJSONObject("period_daily").getString("beginning");//日开始时间
        getInfo[10] = time_limit.getJSONObject("period_daily").getString("ending");//日结束时间
        getInfo[11] = time_limit.getJSONObject("period_date").getString("beginning");//活动开始时间
        getInfo[12] = time_limit.getJSONObject("period_date").getString("ending");//活动结束时间
        
        getInfo[13] = root.getString("use_limit");
        getInfo[14] = root.getString("description");
        return getInfo;
    }
    
    /**
     * 使用优惠券
     * @param usrname 用户名
     * @param lotteryid 优惠券 ID
     * @return 服务端返回的 retcode，失败时为 null
     */
    public static String useLottery(String usrname,String lotteryid)
    {   
        final String namespace = "";
        // Sends the same user_name and lottery_id pair as getLotteryInfo, but the caller receives
        // only the retcode string, or null.
        final String methodName = "bc_use_lottery_v2";
        SoapObject request = new SoapObject(namespace, methodName);
        request.addProperty("user_name", usrname);
        request.addProperty("lottery_id", lotteryid);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        AndroidHttpTransport transport = new AndroidHttpTransport(commenUrl);
        try
        {
            transport.call(null, envelope);
            if (envelope.getResponse() != null)
            {
                SoapObject result = (SoapObject) (envelope.bodyIn);
                String ret = result.getProperty("return").toString();
                return decodeUseLotteryInfo(ret);
            }
        } catch (IOException e1)
        {
            e1.printStackTrace();
        } catch (XmlPullParserException e2)
        {
            e2.printStackTrace();
        } catch (JSONException e3)
        {
            e3.printStackTrace();
        }
        return null;
    }
    
    /**
     * 解码使用优惠券后信息
     * @param json 源码
     * @return 解码后数据
     * @throws IOException
     * @throws JSONException
     */
    private static String decodeUseLotteryInfo(String json) throws IOException, JSONException
    {
        String getInfo = "";
        JSONObject parent = new JSONObject(json);
        JSONObject root = parent.getJSONObject("root");
        // Only root.retcode is read, and any other fields in the reply are ignored.
        getInfo = root.getString("retcode");
        
        return getInfo;
    }
    
    /**
     * 获取条码详情 
     * @param username 用户名
     * @param barcodeInfo 条码内容
     * @return 解码后的条码详情，失败时为 null
     */
    public static String[][] getBarcodeInfo(String username,String barcodeInfo)
    {
        final String namespace = "";
        final String methodName = "bc_get_entity_v2";
        SoapObject request = new SoapObject(namespace, methodName);
        request.addProperty("user_name", username);
        // The property names here are user_name and code_var, not the userName used by register
        // and login.
        request.addProperty("code_var", barcodeInfo);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        AndroidHttpTransport transport = new AndroidHttpTransport(commenUrl);
        try
        {
            transport.call(null, envelope);
            if (envelope.getResponse() != null)
            {
                SoapObject result = (SoapObject) (envelope.bodyIn);
                String ret = result.getProperty("return").toString();
                return decodeDetailInfo(ret);
            }
        } catch (IOException e1)
        {
            e1.printStackTrace();
        } catch (XmlPullParserException e2)
        {
            e2.printStackTrace();
        } catch (JSONException e3)
        {
            e3.printStackTrace();
        }
        return null;
    }
    
    /**
     * 解析条码详情
     * @param json 源代码
     * @return 解码后数据 String[0][i] 第 i 页文字 String[1][i] 第 i 页图片链接 String[2][i] 第 i 页视频链接
     * String[3][0] 广告名称 String[3][1] 优惠券是否可领 String[3][2] 优惠券名称 String[3][3] 优惠券 id String[3][4] 优惠券领取标题 String[3][5] 优惠券领取对话框文字 
     * @throws IOException
     * @throws JSONException
     */
    private static String[][] decodeDetailInfo(String json) throws IOException, JSONException
    {
        // Rows 0 to 2 are indexed by page number; row 3 is a fixed six-slot header for the advert
        // and its coupon.
        String[][] getInfo = new String[4][];
        JSONObject parent = new JSONObject(json);
        JSONObject root = parent.getJSONObject("root");
        JSONObject entity = root.getJSONObject("entity");
        int page_count = entity.getInt("page_count");
        JSONArray page = entity.getJSONArray("page");
        // Checking page_count against the real array length before sizing the rows keeps the page
        // loop in bounds. A negative or too-large count becomes a JSONException, and so a null
        // result from getBarcodeInfo; for example, page_count 3 with a two-element page array is
        // rejected.
        if (page_count < 0 || page_count > page.length())
        {
            throw new JSONException("page_count out of range: " + page_count);
        }
        getInfo[0] = new String[page_count];
        getInfo[1] = new String[page_count];
        getInfo[2] = new String[page_count];
        getInfo[3] = new String[6];
        getInfo[3][0] = root.getString("adv_name");
        // The lottery object and all five of its keys are required even when no coupon is offered,
        // and a missing one makes the whole result null.
        JSONObject lottery = root.getJSONObject("lottery");
        String isLottery = lottery.getString("retcode");
        String lotteryName = lottery.getString("name");
        String lotteryID = lottery.getString("id");
        String lotteryTitile = lottery.getString("customtitle");
        String lotteryMsg = lottery.getString("custommsg");
        getInfo[3][1] = isLottery;
        getInfo[3][2] = lotteryName;
        getInfo[3][3] = lotteryID;
        getInfo[3][4] = lotteryTitile;
        getInfo[3][5] = lotteryMsg;
        for(int i=0;i<page_count;i++)
        {
            JSONObject general_page = page.getJSONObject(i);
            // If content_count exceeds the length of the content array, getJSONObject throws
            // JSONException and the whole result is null.
            int content_count = general_page.getInt("content_count");
            JSONArray content_detail = general_page.getJSONArray("content");
            for(int j=0;j<content_count;j++)
            {
                
                JSONObject childDetail = content_detail.getJSONObject(j);
                String type = childDetail.getString("type");
                String content = childDetail.getString("content");
                // Types are matched as exact strings. Each page keeps at most one text, image and
                // video value, with a later item of the same type overwriting an earlier one; a
                // page without a given type leaves that slot null, and unknown types are ignored.
                if(type.equals("文字"))
                {
                    getInfo[0][i] = content;
                }
                else if(type.equals("图片"))
                {
                    getInfo[1][i] = content;
                }
                else if(type.equals("视频"))
                {
                    getInfo[2][i] = content;
                }
            }
        }
        return getInfo;
    }
}
