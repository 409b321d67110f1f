/*
 * Static helpers that parse a server reply shaped as {"result": {...}} and return one string field
 * from the nested result object. Each one takes the same three steps: parse the text, get the
 * "result" object, then read the field. Any JSONException along the way has its stack trace
 * printed.
 */
package com.fenrovo.intelligentcabinet.MyClass;

import org.json.JSONException;
import org.json.JSONObject;

public class GetJsonObject {
    /**
     * Returns result.nickName, or null if the text is not JSON, has no "result" object, or lacks
     * the field.
     */
    public static String getName(String json){
        JSONObject jsonObject=null;
        JSONObject resultObject=null;
        String jsonString=null;
        try {
            jsonObject=new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return jsonString;
        }
        try {
            resultObject=jsonObject.getJSONObject("result");
        } catch (JSONException e) {
            e.printStackTrace();
            return jsonString;
        }
        try {
            jsonString=resultObject.getString("nickName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonString;
    }
    /**
     * Takes the same steps as getName but reads result.headPic, and returns null on any failure.
     */
    public static String getHeadJson(String json){
        JSONObject jsonObject=null;
        JSONObject resultObject=null;
        String jsonString=null;
        try {
            jsonObject=new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return jsonString;
        }
        try {
            resultObject=jsonObject.getJSONObject("result");
        } catch (JSONException e) {
            e.printStackTrace();
            return jsonString;
        }
        try {
            jsonString=resultObject.getString("headPic");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonString;
    }
    /**
     * Returns result.actionResultCode, defaulting to "0" instead of null. Because getString throws
     * before the assignment, input such as {"result":{}} also yields "0", so callers can compare
     * against "1" without a null check.
     */
    public static String isSuccess(String json){
        JSONObject jsonObject=null;
        JSONObject resultObject=null;
        String jsonString="0";
        try {
            jsonObject=new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return jsonString;
        }
        try {
            resultObject=jsonObject.getJSONObject("result");
        } catch (JSONException e) {
            e.printStackTrace();
            return jsonString;
        }
        try {
            jsonString=resultObject.getString("actionResultCode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonString;
    }

}
