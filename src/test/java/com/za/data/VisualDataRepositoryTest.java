/*
 * Checks that VisualDataRepository reports id "-1" for a page and view path with no config, saves
 * a config without blocking, and then returns it with a new id. It also checks that the two JSON
 * forms of the saved config carry the expected fields.
 */
package com.za.data;

import com.za.SdkTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class VisualDataRepositoryTest extends SdkTestBase {

    private static final String PAGE = "MainActivity";
    private static final String PATH = "DecorView[0]/LinearLayout[0]/Button[1]";

    @Test
    public void queryGivesMinusOneUntilSavedThenTheSavedConfig() throws Exception {
        VisualDataRepository repository = VisualDataRepository.getInstance();
        assertEquals("-1", repository.queryVisualData(appKey(), "android", PAGE, PATH).getId());

        VisualizationData data = new VisualizationData(appKey(), "android", PAGE, PATH);
        // Starts from the same "-1" that the query gives for a missing config.
        data.setId("-1");
        data.setView_path_name("Login");
        data.setPage_class_desc("Home");
        repository.saveVisualData(data);

        // The save is not finished when saveVisualData returns, so the test polls until the id is
        // no longer "-1".
        VisualizationData saved = await("the config was not saved", () -> {
            VisualizationData found = repository.queryVisualData(appKey(), "android", PAGE, PATH);
            return "-1".equals(found.getId()) ? null : found;
        });
        assertNotEquals("-1", saved.getId());
        assertEquals("Login", saved.getView_path_name());
        assertEquals("Home", saved.getPage_class_desc());

        JSONObject json = new JSONObject(saved.toJSONStr());
        assertEquals(saved.getId(), json.getString("id"));
        assertEquals("Login", json.getString("view_path_name"));
        assertEquals(PATH, json.getString("view_path"));
        JSONObject query = new JSONObject(saved.toQueryJSONStr());
        // The query form holds exactly four keys, among them the app key and the page class name.
        assertEquals(4, query.length());
        assertEquals(appKey(), query.getString("app_key"));
        assertEquals(PAGE, query.getString("page_class_name"));
    }
}
