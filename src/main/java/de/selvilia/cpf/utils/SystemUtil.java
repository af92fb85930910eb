package de.selvilia.cpf.utils;

import de.selvilia.cpf.Main;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemUtil
{
    private static final Logger log = LogManager.getLogger(SystemUtil.class);

    /**
     * return url to inner resource
     *
     * @param srcPath
     *            Path to resource
     * @return URL to resource
     */
    public static URL getResource(final String srcPath)
    {
        // Goes through the thread's context class loader; returns null when the resource is
        // absent.
        return Thread.currentThread().getContextClassLoader().getResource(srcPath);
    }

    /**
     * return file extension from filename if has file extension
     *
     * @param fileName Filename
     * @return File extension or empty string
     */
    public static String getFileExtension(String fileName)
    {
        String extension = "";
        int i = fileName.lastIndexOf('.');
        // i > 0 skips a leading dot, so ".bashrc" gives "", "a.tar.gz" gives "gz", and "name."
        // gives "".
        if (i > 0 )
        {
            extension = fileName.substring(i+1);
        }

        return extension;
    }

    /**
     * open url in system browser
     */
    public static void openUrlInBrowser(String url)
    {
        URI uri = StringUtil.stringToURI(url);

        // An unparsable url does nothing; browse errors are logged, not thrown, and missing browse
        // support is ignored.
        if (uri != null)
        {
            try
            {
                Desktop dt = Desktop.getDesktop();
                if (dt.isSupported(Desktop.Action.BROWSE))
                {
                    dt.browse(uri);
                }
            }
            catch (Exception e)
            {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * check if internet connection exists
     * @return true if there is an internet connection
     */
    public static boolean checkInternetConnection()
    {
        final InetSocketAddress socketAddress = new InetSocketAddress("www.google.de", 80);
        try (Socket sock = new Socket())
        {
            // Timeout is 10 * 1000 ms, so the caller can block up to 10 seconds; only TCP
            // reachability of one host on port 80 is tested.
            sock.connect(socketAddress, 10 * 1000);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * copy text to system clipboard
     * @param text Text to copy
     */
    public static void copyToClipboard(String text)
    {
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection ss = new StringSelection(text);
        cb.setContents(ss, null);
    }

    /**
     * Check if file is an image
     * @param fileName Filename
     * @return true if file is an image
     */
    public static boolean isImage(String fileName)
    {
        // Lowercased, so "Photo.JPG" matches; only the name is checked, never the contents.
        final String extension = getFileExtension(fileName).toLowerCase();
        final List<String> validExtensions = new ArrayList<>();
        validExtensions.add("bmp");
        validExtensions.add("gif");
        validExtensions.add("jpg");
        validExtensions.add("jpeg");
        validExtensions.add("png");

        return validExtensions.contains(extension);
    }

    /**
     * return absolute path of the folder containing the application's code location
     * @return Path of the application folder
     */
    public static String getAppFolderPath()
    {
        final CodeSource codeSource = Main.class.getProtectionDomain().getCodeSource();
        File jarFile = new File(URI.create(codeSource.getLocation().toString()));
        // For a jar this is the folder holding it; for a classes directory it is that directory's
        // parent.
        return jarFile.getParentFile().getAbsolutePath();
    }
}
