/*
 * Plain data holder for one visual configuration record. Its field names match the server's JSON
 * keys, so Gson maps it both ways without annotations. The four-argument constructor fills only
 * the lookup keys used for queries; the other fields come from a server reply or from setters. Two
 * org.json serialisers build local JSON strings, one with just the lookup keys and one with every
 * field.
 */
package com.za.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置文件的Json实体类
 */
public class VisualizationData {

    /**
     * VisualDataRepository treats an id of "-1" in a query reply as meaning no stored
     * configuration.
     */
    private String id;
    private String app_key;
    private String sys;
    private String app_version;
    private String sdk_version;
    private String page_class_name;
    /**
     * A primitive long, so it serialises as 0 when never set rather than being left out.
     */
    private long gmt_create;
    private String page_class_desc;
    private String view_path;
    private String view_path_name;

    /**
     * The no-argument constructor lets Gson and callers create an empty instance and fill it
     * through setters.
     */
    public VisualizationData() {

    }

    public VisualizationData(String app_key,String sys,String page_class_name,String view_path) {

        this.app_key = app_key;
        this.sys = sys;
        this.page_class_name = page_class_name;
        this.view_path = view_path;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getApp_key() {
        return app_key;
    }

    public void setApp_key(String app_key) {
        this.app_key = app_key;
    }

    public String getSys() {
        return sys;
    }

    public void setSys(String sys) {
        this.sys = sys;
    }

    public String getApp_version() {
        return app_version;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public String getSdk_version() {
        return sdk_version;
    }

    public void setSdk_version(String sdk_version) {
        this.sdk_version = sdk_version;
    }

    public String getPage_class_name() {
        return page_class_name;
    }

    public void setPage_class_name(String page_class_name) {
        this.page_class_name = page_class_name;
    }

    public long getGmt_create() {
        return gmt_create;
    }

    public void setGmt_create(long gmt_create) {
        this.gmt_create = gmt_create;
    }

    public String getPage_class_desc() {
        return page_class_desc;
    }

    public void setPage_class_desc(String page_class_desc) {
        this.page_class_desc = page_class_desc;
    }

    public String getView_path() {
        return view_path;
    }

    public void setView_path(String view_path) {
        this.view_path = view_path;
    }

    public String getView_path_name() {
        return view_path_name;
    }

    public void setView_path_name(String view_path_name) {
        this.view_path_name = view_path_name;
    }



    /**
     * 本地query查询json串，
     * 自定义可以不采用gson对象属性命名，同Json中保持一致
     */
    public String toQueryJSONStr(){

        // JSONObject.put with a null value removes the key, so unset lookup fields are left out of
        // the output rather than written as null.
        JSONObject obj = new JSONObject();
        try {
            obj.put("app_key",this.app_key);
            obj.put("sys", this.sys);
            obj.put("page_class_name",this.page_class_name);
            obj.put("view_path",this.view_path);
        }catch (JSONException e) {
            // Errors are only printed, so a failed put still returns a string with the keys added
            // before it.
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * 本地保存存储的json串，
     * 自定义可以不采用gson对象属性命名，同Json中保持一致
     */
    public String toJSONStr(){

        // Uses the same key names as the Gson mapping; null String fields are dropped, while
        // gmt_create is always written, as 0 if unset.
        JSONObject obj = new JSONObject();
        try {
            obj.put("id",this.id);
            obj.put("app_key",this.app_key);
            obj.put("sys", this.sys);
            obj.put("app_version",this.app_version);
            obj.put("sdk_version",this.sdk_version);
            obj.put("page_class_name",this.page_class_name);
            obj.put("gmt_create",this.gmt_create);
            obj.put("page_class_desc",this.page_class_desc);
            obj.put("view_path",this.view_path);
            obj.put("view_path_name",this.view_path_name);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

}
