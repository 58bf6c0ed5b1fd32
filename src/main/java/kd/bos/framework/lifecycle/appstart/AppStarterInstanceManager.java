/*
 * Builds AppStarter objects from a mapping of app id to class name. The mapping merges the
 * appstarter.config system property with properties files found on the classpath at the paths
 * SaasLayer returns for ConfigSense.APPStarter. Each call to getAppStarter rebuilds the mapping,
 * then creates one instance per mapped class by reflection. A class that fails to load or to
 * instantiate is logged and left out of the result.
 */
package kd.bos.framework.lifecycle.appstart;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.config.ConfigSense;
import kd.bos.config.SaasLayer;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * create appstarter instance
 */
public class AppStarterInstanceManager
{
	private static Log log = LogFactory.getLog(AppStarterInstanceManager.class);


    /**
     * parse appstarter.config
     */
    private static Map<String, String> parseAppstarterConfig() {

        String appstarterConfig = System.getProperty("appstarter.config");
        Map<String, String> map = new HashMap<>(16);
        if (appstarterConfig == null) {
            return map;
        }

        // Entries are split on comma or semicolon, and each entry is then split on '='. So
        // a=x.A;b=y.B gives two entries, a mapped to x.A and b mapped to y.B. A later duplicate
        // key overwrites the earlier one.
        String []starters = appstarterConfig.split(",|;");

        for(String starter : starters){
            String[] result = starter.split("=");
            map.put(result[0], result[1]);
        }
        return map;
    }

	/**
	 * get all configuration info
	 */
	private static Properties get() {
		Properties p = new Properties();
        // System property entries go in first, so a key that is also in a loaded file takes the
        // file's class name. Among the files, later paths win.
        p.putAll(parseAppstarterConfig());
        String[] configPaths = SaasLayer.getConfigByType(ConfigSense.APPStarter);
		for (String configPath : configPaths) {
			try (InputStream in = AppStarterInstanceManager.class.getResourceAsStream(configPath)) {
				// A path with no resource is skipped without a log entry. A file that fails to
				// load is logged, and the remaining paths are still read.
				if(in != null) {
					p.load(in);
				}
            } catch (Exception e) {
                log.error("load error:"+configPath, e);
			}
		}
		return p;
	}

	private static AppStarter createByClass(String className) {
		try {
			// The class needs an accessible no-argument constructor. Any failure, including a
			// class that is not an AppStarter, is rethrown as KDException.
			return (AppStarter)Class.forName(className).newInstance();
		} catch (Exception e) {
			throw new KDException(BosErrorCode.cannotLoadBeanClass, "Can't create AppStarter by " + className, e);
		}
	}

    public static List<AppStarter> getAppStarter(String[] appids) {
        Properties p = get();
        List<AppStarter>  ls = new ArrayList<>();
        for (String appid : appids) {
            String className = p.getProperty(appid);
            // App ids with no mapping are skipped. The result keeps the order of appids, and a
            // repeated id yields a separate instance each time.
            if (className != null) {
                try {
                    ls.add(createByClass(className));
                } catch (Exception | Error e) {
                    log.warn("Can't create AppStarter by class: " + className, e);
                }
            }
        }
        return ls;
    }

	public static List<AppStarter> getAppStarter() {
        Properties p = get();
		List<AppStarter>  ls = new ArrayList<>();
		// Creates a starter for every mapped key, in no set order. Only Exception is caught here,
		// so an Error from class loading reaches the caller.
		for (String appid : p.stringPropertyNames()) {
			String className = p.getProperty(appid);
			if (className != null) {
				try {
					ls.add(createByClass(className));
				} catch (Exception e) {
					log.warn("Can't create AppStarter by className: " + className, e);
				}
			}
		}
        return ls;
    }
}
