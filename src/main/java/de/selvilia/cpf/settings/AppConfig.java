/*
 * Holds the application's settings as a serializable bean of getter and setter pairs, starting
 * from fixed defaults.
 */
package de.selvilia.cpf.settings;

import java.io.Serializable;

/**
 * Each setter stores its argument as given, with no range, sign or null check.
 */
public class AppConfig implements Serializable
{
    /**
     * Starts as an empty string rather than null, so reads before any setter runs get an empty
     * value.
     */
    private String dropBoxAuthToken           = "";
    private long   slideshowInterval          = 10000;
    /**
     * Declared as an int, while the slideshow interval is a long.
     */
    private int    syncInterval               = 60000;
    private boolean enableFullscreenMode      = true;

    public String getDropBoxAuthToken()
    {
        return dropBoxAuthToken;
    }

    public void setDropBoxAuthToken(String dropBoxAuthToken)
    {
        this.dropBoxAuthToken = dropBoxAuthToken;
    }

    public long getSlideshowInterval()
    {
        return slideshowInterval;
    }

    public void setSlideshowInterval(long slideshowInterval)
    {
        this.slideshowInterval = slideshowInterval;
    }

    public int getSyncInterval()
    {
        return syncInterval;
    }

    public void setSyncInterval(int syncInterval)
    {
        this.syncInterval = syncInterval;
    }

    public boolean isEnableFullscreenMode()
    {
        return enableFullscreenMode;
    }

    public void setEnableFullscreenMode(boolean enableFullscreenMode)
    {
        this.enableFullscreenMode = enableFullscreenMode;
    }
}
