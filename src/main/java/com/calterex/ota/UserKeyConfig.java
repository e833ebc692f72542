package com.calterex.ota;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The user-key settings: a properties file with APP_ID (the application to run after the update) and
 * KEY_TYPE (2 or 4: the bootloader asks for a challenge response). Missing values read as 0.
 */
public class UserKeyConfig {
    private int appId;
    private int keyType;

    /**
     * The stream opened here is closed by loadFromStream once the properties have loaded. If the
     * file cannot be opened, the trace is printed and the earlier values stay.
     */
    public void loadFromPath(String path) {
        try {
            loadFromStream(new FileInputStream(path));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void loadFromStream(InputStream in) {
        Properties p = new Properties();
        try {
            p.load(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A missing key reads as 0, and so does every key when loading failed. A value that is not
        // a whole number throws NumberFormatException.
        appId = Integer.parseInt(p.getProperty("APP_ID", "0").trim());
        keyType = Integer.parseInt(p.getProperty("KEY_TYPE", "0").trim());
    }

    public int getAppId() {
        return appId;
    }

    public int getKeyType() {
        return keyType;
    }
}
