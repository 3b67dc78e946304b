package com.ibm.voice.server.vc.core;

import com.ibm.voice.server.common.config.ConfigComponentService;
import com.ibm.voice.server.common.config.ConfigError;
import com.ibm.voice.server.common.config.ConfigFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * Holds the connector settings as one map filled once by the static initializer. Later sources
 * override earlier ones: internal defaults, then the WVX config, then system properties.
 */
final class Settings implements SettingsConstants 
{
    private static final String CLASS_NAME = "Settings";


/**
 * Get a setting as a String.
 * <p>
 * The result will be obtained from system properties, the WVX config
 * or defaulted internally.
 * Used internally. Front ends to configuration factory
 * @param String name - the name of the setting
 */
    static final String get(String name) 
    {
        // A key already converted by getAsLongDurationValue holds a Long, so this cast throws
        // ClassCastException for it.
        return (String) settings.get(name);
    }
/**    
 * Get a settings as an Object type.
 * <p>
 * The result will be obtained from system properties, the WVX config
 * or defaulted internally.
 * Used internally. Front ends to configuration factory
 * @param String name - the name of the setting
 */
    static final Object getAsObject(String name) 
    {
        return settings.get(name);
    }
/**    
 * Get a setting as a Boolean.
 * <p>
 * This is not in general used here - it's up to the caller.
 * The result will be obtained from system properties, the WVX config
 * or defaulted internally.
 * Used internally. Front ends to configuration factory
 * @param String name - the name of the setting
 */
    static final Boolean getAsBoolean(String name) 
    {
        // Only "true", in any case, gives TRUE; null or any other text gives FALSE.
        return new Boolean(get(name));
    }

/**    
 * Get a setting as a int.
 * <p>
 * This is not in general used here - it's up to the caller.
 * The result will be obtained from system properties, the WVX config
 * or defaulted internally.
 * Used internally. Front ends to configuration factory
 * @param String name - the name of the setting
 */
    static final int getAsInt(String name) 
    {
        // Throws NumberFormatException for null or for unit-suffixed values such as "10s".
        return Integer.parseInt(get(name));
    }

/**    
 * Get a setting which represents a time duration value in ms.
 * <p>
 * The converted value replaces the string setting for later calls.
 * The result will be obtained from system properties, the WVX config
 * or defaulted internally.
 * Used internally. Front ends to configuration factory
 * @param String name - the name of the setting
 */
    static final long getAsLongDurationValue(String name) 
    {
        long lvalue = -1;
        Object value = getAsObject(name);
        // The first call parses the string and stores the Long back, so later calls skip parsing.
        // For example, "10s" becomes 10000L. An unknown name yields null, and getClass throws
        // NullPointerException.
        if (value.getClass() == Long.class)
        {
            lvalue = ((Long)value).longValue();
        }
        else
        {
            // Values without an 's' or 'ms' suffix, such as "500", make getDurationValue throw
            // IllegalArgumentException.
            String svalue = (String)value;
            lvalue = getDurationValue(svalue);
            settings.put(name, new Long(lvalue));
        }
        return lvalue;
    }

/**
 * Convert a String in the form n (ms) or n.n (s) to {@code int} 
 * milliseconds.
 * <p> 
 * @param value the value to be converted
 * @return the converted int in milliseconds
 */
    static final int getDurationValue(String value) 
        throws IllegalArgumentException 
    {
        // Null input is not rejected; it returns -999.
        int iv = -999;
        if (value != null)
        {
            String time = null;
            try 
            {
                // "ms" must be tested before "s", because every "ms" value also ends with "s".
                if (value.endsWith("ms")) 
                {
                    time = value.substring(0, value.length() - 2);
                    // Fractions of a millisecond are truncated: "1.9ms" gives 1.
                    iv = (int) Float.parseFloat(time);
                    // ensure the last char is numeric
                    char c = time.charAt(time.length() - 1);
                    // Float.parseFloat accepts trailing 'f' or 'd' and words such as "NaN", so a
                    // value like "5fms" is refused here.
                    if (!Character.isDigit(c)) 
                    {
                        throw new IllegalArgumentException("invalid time value:"
                            + value);
                    }
                } 
                else if (value.endsWith("s")) 
                {
                    // "1.5s" gives 1500. Huge values clamp to Integer.MAX_VALUE in the int cast
                    // rather than wrapping.
                    time = value.substring(0, value.length() - 1);
                    // convert secs to milliseconds
                    iv = (int) (Float.parseFloat(time) * 1000);
                    // ensure the last char is numeric
                    char c = time.charAt(time.length() - 1);
                    if (!Character.isDigit(c)) 
                    {
                        throw 
                            new IllegalArgumentException("invalid time value:"
                                + value);
                    }
                } 
                else 
                {
                    throw new IllegalArgumentException(
                        "invalid time value," + 
                        " value must end with 's' or 'ms':" + value);
                }
            } 
            catch (NumberFormatException nfe) 
            {
                // Also covers a bare unit such as "s" or "ms", since parsing an empty string fails
                // before charAt is reached.
                throw 
                    new IllegalArgumentException("invalid time value:" + value);
            }
            // The check runs after truncation, so "-0.0001s" becomes 0 and is accepted.
            if (iv < 0) 
            {
                throw new IllegalArgumentException("invalid time value," + 
                    " value must be non-negative:" + value);
            }
        }
        return iv;
    }

    /**
     * Only keys already in the map can be overridden by system properties; other properties are
     * ignored.
     */
    private static final void loadSystemSettings() 
    {
        Iterator i = settings.keySet().iterator();
        String key = null;
        String value = null;
        while (i.hasNext()) 
        {
            key = (String) i.next();
            value = System.getProperty(key);
            if (value != null) 
            {
                // Replacing the value of an existing key is not a structural change, so iterating
                // keySet while putting is allowed.
                settings.put(key, value);
            }
        }
    }

    /**
     * Errors are logged, not thrown, so class initialization still completes. Keys not reached
     * keep their default values.
     */
    private static final void loadWvxSettings() 
    {
        final String methodName = "loadWvxSettings";
        try 
        {
            ConfigComponentService cfg = 
                ConfigFactory.getConfigComponent("WVX_CONFIG");
            //to obtain value from WVX config
            Iterator i = settings.keySet().iterator();
            String key = null;
            String value = null;
            while (i.hasNext()) 
            {
                key = (String) i.next();
                value = cfg.get(key);
                // Every existing key takes whatever the config returns for it, and no new keys are
                // added.
                settings.put(key, value);
            }
        } 
        catch (ConfigError e) 
        {
            MRCPContext.LOGGER.textMessage(null, 2L,
                CLASS_NAME, methodName,  e.getMessage());
        } 
        catch (Exception e) 
        {
            MRCPContext.LOGGER.exception(null, 4L, 
                CLASS_NAME, methodName, e);
        }
    }

    private static final void loadPropertySettings() 
    {
        ClassLoader loader = Settings.class.getClassLoader();
        String fullName = "vcp.properties";
        InputStream stream = loader.getResourceAsStream(fullName);
        Properties config = new Properties();
        final String methodName = "loadPropertySettings";
        if (stream != null) 
        {
            try 
            {
                config.load(stream);
                Enumeration e = config.keys();
                String key = null;
                String value = null;
                while (e.hasMoreElements()) 
                {
                    key = (String) e.nextElement();
                    value = config.getProperty(key);
                    settings.put(key, value);
                }
            } 
            catch(IOException ioe) 
            {
                MRCPContext.LOGGER.exception(
                    null, 2L, CLASS_NAME, methodName, ioe);
            } 
            finally 
            {
                try 
                {
                    stream.close();
                } 
                catch(IOException ioe) 
                {
                    // ignore
                }
            }
        } 
    }

    private static final void loadDefaultSettings() 
    {
        // The keys put here define the full set of settings; the later loaders only replace these
        // values.
        settings.put("com.ibm.voice.server.vc.mrcpuri.tts", "rtsp://127.0.0.1/media/synthesizer");
        settings.put("com.ibm.voice.server.vc.mrcpuri.asr", "rtsp://127.0.0.1/media/recognizer");
        settings.put("com.ibm.voice.server.vc.recordcache", "/tmp/vxmlrecordcache/");
        settings.put("com.ibm.voice.server.vc.vxml.bargeintype", "speech");
        settings.put("com.ibm.voice.server.vc.vxml.interdigittimeout", "500");
        settings.put("com.ibm.voice.server.vc.vxml.completetimeout", "500");
        settings.put("com.ibm.voice.server.vc.vxml.incompletetimeout", "1000");
        settings.put("com.ibm.voice.server.vc.vxml.maxspeechtimeout", "10000");
        settings.put("com.ibm.voice.server.vc.vxml.timeout", "7000");
        settings.put("com.ibm.voice.server.vc.vxml.record.maxtime", "10s");
        settings.put("com.ibm.voice.server.vc.vxml.record.finalsilence", "5s");
        settings.put("com.ibm.voice.server.vc.vxml.record.mediatype", "audio/basic");
        settings.put("com.ibm.voice.server.vc.rspcomp", "300000ms");
        settings.put("com.ibm.voice.server.vc.charset", "UTF-8");
        settings.put("com.ibm.voice.server.vc.codec", "0");
    }

    /*---------------------------------------------------------------------
     *                             FIELDS
     *-------------------------------------------------------------------*/
    private static final HashMap settings = new HashMap(21);

    /**
     * Runs once, at class initialization, and logs the merged map.
     */
    static 
    {
        loadDefaultSettings();
        loadWvxSettings();
        loadSystemSettings();
        MRCPContext.LOGGER.textMessage(null, 1L, CLASS_NAME,
            "static <init>", settings.toString());
    }
}
