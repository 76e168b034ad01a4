/*
 * Declares how a visual tracking config is looked up by app key, system, page class and view path,
 * and how it is saved.
 */
package com.za.data;

/**
 * 可视化配置数据的查询与保存
 */
public interface VisualDataDao {

    VisualizationData queryVisualData(String app_key, String sys, String page_class_name, String view_path);

    void saveVisualData(VisualizationData data);

    void saveVisualData(VisualizationData data, boolean needUpdate);
}
