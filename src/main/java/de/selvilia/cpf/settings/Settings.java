/*
 * Holds one process-wide AppConfig and stores it with Java serialization. The synchronized
 * getInstance builds the single instance, whose constructor reads the file once. getConfig then
 * hands out that same object, which callers change and pass to saveConfig; saveConfig makes the
 * passed object the held one and rewrites the whole file.
 */
package de.selvilia.cpf.settings;

import de.selvilia.cpf.utils.SystemUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the AppConfig serialized in one file in the application folder. It is read on the first
 * getInstance call; while there is no file, a new AppConfig with its defaults is used.
 */
public class Settings
{
    private static final Logger log = LogManager.getLogger(Settings.class);

    private static final String fileName = "settings.ser";
    private static Settings instance;

    private final File file = new File(SystemUtil.getAppFolderPath(), fileName);
    private AppConfig config;

    /**
     * Package-private, so code in this package can build a fresh instance that reads the file
     * again, as a new start would.
     */
    Settings()
    {
        // Defaults go in first, so a file that cannot be read or cast only gets logged and the
        // defaults stay in use.
        config = new AppConfig();
        if (file.exists())
        {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
            {
                config = (AppConfig) in.readObject();
            }
            catch (IOException | ClassNotFoundException e)
            {
                log.error(e.getMessage(), e);
            }
        }
    }

    public static synchronized Settings getInstance()
    {
        if (instance == null)
        {
            instance = new Settings();
        }

        return instance;
    }

    public AppConfig getConfig()
    {
        return config;
    }

    public void saveConfig(AppConfig config)
    {
        // Set before writing, so a failed write still leaves the new config in memory, while the
        // next start reads the old file.
        this.config = config;
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
        {
            out.writeObject(config);
        }
        catch (IOException e)
        {
            log.error(e.getMessage(), e);
        }
    }
}
