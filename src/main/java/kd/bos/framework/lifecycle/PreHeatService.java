/*
 * Service that, when started, picks a list of preheat service class names by node role. It creates
 * each service by reflection and starts it in its own one-off pool task, so start returns without
 * waiting for them. Combined web-and-microservice nodes and non-web nodes use the microservice
 * list, while pure web nodes use the web list. The bos list is added when the node is not
 * app-split or hosts bos. Classes that fail to load or instantiate are logged and skipped, and
 * stop does nothing.
 */
package kd.bos.framework.lifecycle;

import java.util.ArrayList;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.util.WebPortUtil;

public class PreHeatService implements Service {
	private static String[] webPreHeatServiceClasses = null;

	private static String[] msPreHeatServiceClasses = null;
	private static String[] bosPreHeatServiceClasses = null;
	
	/**
	 * Set once all tasks are submitted, not when they finish.
	 */
	private boolean fIsStarted = false;

	private static Log log = LogFactory.getLog(PreHeatService.class);

	


	@Override
	public String getName() {
		return "PreHeatService";
	}

	@Override
	public void start() {
		boolean isWeb =  WebPortUtil.isWebNode();

		ArrayList<Service> preService;
		// Combined web and microservice nodes take the microservice list, as do non-web nodes
		// below.
		if(Instance.isWebMserviceInOne()){
			preService = getServiceList(msPreHeatServiceClasses);
		} else {
			if (isWeb){
				preService = getServiceList(webPreHeatServiceClasses);
			} else {
				preService = getServiceList(msPreHeatServiceClasses);
			}
		}

		if(isBos()) {
			preService.addAll(getServiceList(bosPreHeatServiceClasses));
		}

		if (null != preService) {
			// Each service starts in its own one-off pool task named "Preheat-" plus its name, so
			// a slow preheat does not hold up start.
			preService.forEach((ps)-> ThreadPools.executeOnce("Preheat-"+ps.getName(), ()->{
				ps.start();}));
		}

		fIsStarted = true;
	}

	@Override
	public void stop() {
	}

	@Override
	public boolean isStarted() {
		return fIsStarted;
	}

	private static ArrayList<Service> getServiceList(String[] serviceClasses) {
		ArrayList<Service> list = new ArrayList<Service>();
		for (int i = 0; i < serviceClasses.length; i++){ 
			Service s = createByClass(serviceClasses[i]);
			if (null != s) {
				list.add(s);
			}
		}

		return list;
	}

	private static Service createByClass(String className) {
		try {
			// Needs a public no-argument constructor; load and instantiation failures are logged
			// and give null, which getServiceList drops.
			return (Service) Class.forName(className).newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			log.error("Can't create preheat service by " + className, e);
		}
		return null;
	}
	
	  private static boolean isBos() {
		    // A node that is not app-split counts as hosting bos.
		    if (!Instance.isAppSplit()) {
		      return true;
		    }
		    String[] appids = Instance.getAppIds();
		    if (appids != null) {
		      for (String appid : appids) {
		        if ("bos".equals(appid)) {
		          return true;
		        }
		      }
		    }
		    return false;
		  }
	static{
		// Empty, so pure web nodes start only the bos list when it applies.
		webPreHeatServiceClasses = new String[]{
		};

		msPreHeatServiceClasses = new String[]{
				"kd.bos.framework.lifecycle.services.StartupPKTempTableClearService",
				"kd.bos.framework.preheat.DataSourcePreheatService",
				"kd.bos.framework.preheat.PKTempTablePreheatService",
				"kd.bos.mvc.MVCService",
				"kd.bos.framework.preheat.FullTextPreheatService",

				"kd.bos.flydb.starter.FlyDBService",
				"kd.bos.algox.service.AlgoXService",
				"kd.bos.mservice.preheat.DataPreHeatService"
				,"kd.bos.license.service.LicensePreheatService"
		};
		bosPreHeatServiceClasses = new String[]{
				"kd.bos.framework.preheat.TempFileClearPreheatService"
		};
	}

}
