/*
 * Holds five display options for one widget instance and persists them as booleans in the
 * preferences returned by PlaylistStore.getPrefs. Each option's key embeds the widget id, so
 * instances do not overwrite each other. load reads all five options, save writes them in one
 * commit, and toString renders them as JSON under the same keys.
 */
package com.pelvarel.utils;

import android.content.SharedPreferences;

import org.json.JSONObject;

public class WidgetSettings
{
    public final int widgetId;

    public boolean showEpisodeTitle = true;
    public boolean showThirtyBack = false;
    public boolean showThirtyForward = false;
    public boolean showSkipNext = true;
    public boolean solidBackground = false;

    private final String episodeTitleKey;
    private final String thirtyBackKey;
    private final String thirtyForwardKey;
    private final String skipNextKey;
    private final String solidBackgroundKey;

    /**
     * WidgetSettings - construct with identifying key pieces of this widget
     * @param widgetId - system id of this widget instance
     */
    public WidgetSettings(int widgetId)
    {
        this.widgetId = widgetId;
        // For widgetId 42 this gives "widget_42_episode_title"; the other four keys follow the
        // same pattern.
        episodeTitleKey = "widget_" + widgetId + "_episode_title";
        thirtyBackKey = "widget_" + widgetId + "_thirty_back";
        thirtyForwardKey = "widget_" + widgetId + "_thirty_forward";
        skipNextKey = "widget_" + widgetId + "_skip_next";
        solidBackgroundKey = "widget_" + widgetId + "_solid_background";
    }

    /**
     * A missing key leaves the current field value, so a fresh object keeps the defaults above. A
     * key holding a non-boolean throws ClassCastException, which is ignored, so that field also
     * keeps its value and the remaining options still load.
     */
    public WidgetSettings load()
    {
        synchronized (this)
        {
            try { showEpisodeTitle = PlaylistStore.getPrefs().getBoolean(episodeTitleKey, this.showEpisodeTitle); } catch (ClassCastException ignored) {}
            try { showThirtyBack = PlaylistStore.getPrefs().getBoolean(thirtyBackKey, this.showThirtyBack); } catch (ClassCastException ignored) {}
            try { showThirtyForward = PlaylistStore.getPrefs().getBoolean(thirtyForwardKey, this.showThirtyForward); } catch (ClassCastException ignored) {}
            try { showSkipNext = PlaylistStore.getPrefs().getBoolean(skipNextKey, this.showSkipNext); } catch (ClassCastException ignored) {}
            try { solidBackground = PlaylistStore.getPrefs().getBoolean(solidBackgroundKey, this.solidBackground); } catch (ClassCastException ignored) {}
        }
        return this;
    }

    public WidgetSettings save()
    {
        synchronized (this)
        {
            SharedPreferences.Editor editor = PlaylistStore.getPrefs().edit();
            editor.putBoolean(episodeTitleKey, showEpisodeTitle);
            editor.putBoolean(thirtyBackKey, showThirtyBack);
            editor.putBoolean(thirtyForwardKey, showThirtyForward);
            editor.putBoolean(skipNextKey, showSkipNext);
            editor.putBoolean(solidBackgroundKey, solidBackground);
            // commit writes synchronously, and its success result is ignored.
            editor.commit();
        }
        return this;
    }

    @Override
    public String toString()
    {
        // A failed put is logged, and the object built so far is still returned.
        JSONObject result = new JSONObject();
        try
        {
            result.put(episodeTitleKey, showEpisodeTitle);
            result.put(thirtyBackKey, showThirtyBack);
            result.put(thirtyForwardKey, showThirtyForward);
            result.put(skipNextKey, showSkipNext);
            result.put(solidBackgroundKey, solidBackground);
        }
        catch(Exception e)
        {
            StitcherLogger.e(WidgetSettings.class.getSimpleName(), e);
        }
        return result.toString();
    }
}
