/*
 * Decides which application group a user's requests go to during a gray upgrade. initStrategy
 * parses a JSON strategy from a system property into two maps keyed "appid_accountid". One map
 * holds each account's user set and the other holds the gray group id. It runs at class load and
 * again whenever the configuration key changes. getAppGroup takes the account and user from the
 * request context and checks the account's all-app ("*") entry before the per-app entry. A listed
 * user, or the "*" user, gets the gray group; anyone else gets the app's main group. The
 * getUserAppGroup overloads build appid-to-group maps, and an all-app match covers every
 * registered app through getAllAppGroup's per-group cache.
 */
package kd.bos.framework.gray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.instance.AppGroup;
import kd.bos.instance.Cluster;
import kd.bos.instance.GrayUpdateExtension;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.JSONUtils;

public class GrayStrategy {
	/**
	 * System property and configuration key whose JSON value initStrategy parses; a change to this
	 * key triggers a reload.
	 */
	private static final String GRAYSTRATEGY_KEY = "upgrade.graystrategy";
	/**
	 * Prefix marking a user list given as one serialized id set rather than explicit ids;
	 * getUserSet strips it before decoding.
	 */
	public static final  String USERBITSET_PRE ="userbitset:";
	private static final Log log = LogFactory.getLog(GrayStrategy.class);
	/**
	 * Wildcard: as an appid it applies the entry to every app of the account, and inside a user
	 * set it matches every user.
	 */
	public static final String ALL="*";
	/**
	 * Key is "appid_accountid" and value maps accountid to user ids. Every key from one strategy
	 * entry points to the same inner map. A reload puts new maps in place of both.
	 */
	private static volatile Map<String, Map<String, Set<String>>> userStrategyMaps =  new ConcurrentHashMap<String, Map<String, Set<String>>>(2);
	/**
	 * Maps the same "appid_accountid" keys to the gray group id named in the strategy; it is
	 * filled together with userStrategyMaps.
	 */
	private static volatile Map<String, String> appGrayGroups = new ConcurrentHashMap<String, String>(2);
	/**
	 * Caches, per gray group id, a map from every registered appid to that group; it is cleared
	 * whenever the registered appid list is not served from cache.
	 */
	private static Map<String, Map<String, String>> allAppGroupCache;
	
	static {
		// Loads the strategy once at class init; the listener reloads it on each change of the
		// key.
		initStrategy();
		ConfigurationUtil.observeChange(GRAYSTRATEGY_KEY, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				initStrategy();
			}
		});
		allAppGroupCache =  new ConcurrentHashMap<String, Map<String, String>>(2);
	}
	
	/**
	 * 获取应用灰度组：当前用户命中全部应用或本应用的灰度策略时返回灰度组，否则返回应用的主分组
	 *  
	 * @param appid
	 * @return
	 */
    public static String getAppGroup(String appid) {
		// With gray upgrade off, no strategy is consulted and the fixed "defaultGroup" is
		// returned.
		if(!AppGroup.isGrayUpgrade()) {
			return "defaultGroup";
		}
		RequestContext rc = RequestContext.get();
		// Without a request context, account or user no strategy can match, so the app's main
		// group is used.
		if(rc==null || rc.getAccountId() ==null || rc.getUserId() ==null)
			return AppGroup.getMainAppGroup(appid);
		String userid = rc.getUserId();
		String accountid = rc.getAccountId();
		if(log.isDebugEnabled()) {
			log.debug("GrayStrategy.getAppGroup: accountid="+accountid+" , uid="+userid+",appid="+appid);
		}
		String allKey = getKey(ALL,accountid);
		String appKey = getKey(appid,accountid);
		// An all-app entry for the account wins. When it exists the per-app entry is never
		// checked, so a user missing from the all-app set gets the main group. E.g. if "*_A" lists
		// u1 and "crm_A" lists u2, u2 asking for crm gets the main group.
		Map<String, Set<String>> accountSetStrategy = userStrategyMaps.get(allKey);
		boolean isAllApp = accountSetStrategy != null ;
		if(accountSetStrategy == null) {
			accountSetStrategy = userStrategyMaps.get(appKey);
		}
		if(accountSetStrategy != null) {
			Set<String> userSet =  accountSetStrategy.get(accountid);
			if(userSet!=null) {
				if(userSet.contains(userid) || userSet.contains(ALL)) {
					// The group is read under the same key whose user set matched.
					String groupid = isAllApp ? appGrayGroups.get(allKey):appGrayGroups.get(appKey);
					if(log.isDebugEnabled()) {
						log.debug("GrayStrategy.getAppGroup"+groupid);
					}
					return groupid;
				}
			}
		}
		return AppGroup.getMainAppGroup(appid);
	}
    
    /**
     * 获取用户所属的的所有应用的灰度组
     * 
     * @param userId
     * @return Map&lt;appid,group&gt;
     */
    public static  Map<String, String> getUserAppGroup(String userId,String accountId){
    	Map<String,String> appGroup = new HashMap<String, String>(2);
    	String allKey = getKey(ALL,accountId);
    	
    	Map<String, Set<String>> allStrategy = userStrategyMaps.get(allKey);
    	// When an all-app entry exists, per-app entries are skipped, so a user it does not list
    	// gets an empty map.
    	if(allStrategy != null) {
    		Set<String> userSet =  allStrategy.get(accountId);
    		if(userSet!=null) {
    			if(userSet.contains(userId) || userSet.contains(ALL)) {
    				// Every registered app maps to the all-app group; the map returned is the
    				// instance held in allAppGroupCache.
    				return getAllAppGroup(appGrayGroups.get(allKey));
    			}
    		}
    	}else {
    		userStrategyMaps.forEach((appkey,accountSetStrategy)->{
    			// only keys of this account carry its appid before the suffix
    			if(!appkey.endsWith("_"+accountId)) {
    				return;
    			}
    			Set<String> userSet =  accountSetStrategy.get(accountId);
        		if(userSet!=null) {
        			if(userSet.contains(userId) || userSet.contains(ALL)) {
        				String group =appGrayGroups.get(appkey);
        				// Strips "_" plus the account id from the key. E.g. "crm_A" with account
        				// "A" keeps 5-1-1=3 chars, giving "crm".
        				String appid = appkey.substring(0,appkey.length()-accountId.length()-1);
        				appGroup.put(appid, group);
        			}
        		}	
    		});
    	}
    	return appGroup;
	}
    
	/**
     * 获取账户下存在灰度用户的所有应用的灰度组
     * 
     * @param accountId
     * @return Map&lt;appid,group&gt;
     */
	public static  Map<String, String> getUserAppGroup(String accountId){
    	// Unlike the user overload, any non-empty user set counts here, whatever ids it holds.
    	Map<String,String> appGroup = new HashMap<String, String>(2);
    	String allKey = getKey(ALL,accountId);
    	Map<String, Set<String>> allStrategy = userStrategyMaps.get(allKey);
    	if(allStrategy != null) {
    		Set<String> userSet =  allStrategy.get(accountId);
    		if(userSet!=null && userSet.size()>0) {
    			return getAllAppGroup(appGrayGroups.get(allKey));
    		}
    	}else {
    		userStrategyMaps.forEach((appkey,accountSetStrategy)->{
    			// only keys of this account carry its appid before the suffix
    			if(!appkey.endsWith("_"+accountId)) {
    				return;
    			}
    			Set<String> userSet =  accountSetStrategy.get(accountId);
        		if(userSet!=null &&userSet.size()>0) {
    				String group =appGrayGroups.get(appkey);
    				String appid = appkey.substring(0,appkey.length()-accountId.length()-1);
    				appGroup.put(appid, group);
        		}	
    		});
    	}
    	return appGroup;
	}
    
    private static  Map<String, String> getAllAppGroup(String group){
    	Cluster.RegiestAppids rappids = Cluster.getClusterRegiestAppIds();
    	// A freshly loaded appid list makes every cached map stale, so all groups are rebuilt on
    	// their next request.
    	if(!rappids.isFromcache()) {
    		allAppGroupCache.clear();
    	}
    	// E.g. group "g1" with registered appids bos and crm builds {bos=g1, crm=g1}.
    	return allAppGroupCache.computeIfAbsent(group, k-> {
    		HashMap<String, String>  m = new HashMap<String, String> (2);
    		rappids.getAppids().forEach(appid->{
    			m.put(appid, group);
    		});
    		return m;
    	});
    }

    public static void initStrategy(){
        String strategyStr = System.getProperty(GRAYSTRATEGY_KEY);
        if(strategyStr!= null) {
            try {
            	// The extension may rewrite the raw string before it is parsed.
            	strategyStr = GrayUpdateExtension.getExtension().preHandleGrayStrategy(strategyStr);
            	// Expected shape: each key lists "appid:group" pairs, and each value maps account
            	// id lists to user id lists.
            	Map<String,Map<String,List<String>>>  _userStrategyMaps = (Map<String,Map<String,List<String>>>) JSONUtils.cast(strategyStr,ConcurrentHashMap.class, new Class[]{String.class, ConcurrentHashMap.class});
    			// The entries are built in new maps, put in place once all are built, so readers see
    			// the old strategy or the whole new one. An exception below keeps the old one.
    			Map<String, Map<String, Set<String>>> newUserStrategyMaps = new ConcurrentHashMap<String, Map<String, Set<String>>>(2);
    			Map<String, String> newAppGrayGroups = new ConcurrentHashMap<String, String>(2);
    			_userStrategyMaps.forEach((appids_str,accountidsMap)-> {
    				// Keys and account lists both accept ',' or ';' as separators, e.g.
    				// "crm:g2;*:g1".
    				String[] appids =appids_str.split(",|;");
    				Map<String, Set<String>> accountMapSet = new ConcurrentHashMap<String, Set<String>>(2);
    				accountidsMap.forEach((k,v)-> {
    					Set<String> userSet =  new HashSet<String>();
    					// A single prefixed entry is decoded into ids. If decoding fails, the
    					// error is logged and the prefixed string itself stays in the set.
    					if(v.size()==1 && v.get(0).startsWith(USERBITSET_PRE)) {
        					try {
								v=getUserSet(v.get(0));
							} catch (Exception e1) {
								log.error("GrayStrategy parse strategy error,"+v,e1);
							}
    					}
    					userSet.addAll(v);
    					String[] accountids =k.split(",|;");
    					for(String accountid:accountids) {
    						// All accounts listed in one key share the same user set.
    						accountMapSet.put(accountid, userSet);
    					}
    				});
    				for(String appidPair:appids) {
    					String[] appPair = appidPair.split(":");
    					String appid = appPair[0];
    					// A pair without ':' throws here; the catch below logs the error and the
    					// previous strategy stays in force.
    					String appGroup = appPair[1];
    					accountMapSet.forEach((accountid,userSet)->{
    						// E.g. appid "crm" and account "A" give key "crm_A", mapped to the
    						// pair's group.
    						String key =  getKey(appid, accountid);
    						newAppGrayGroups.put(key,appGroup);
    						newUserStrategyMaps.put(key, accountMapSet);
    					});
    				}
    			});
    			userStrategyMaps = newUserStrategyMaps;
    			appGrayGroups = newAppGrayGroups;
            }catch(Exception e) {
            	log.error("GrayStrategy parse strategy error,",e);
            }
        } else {
            // no strategy: no user is routed to a gray group
            userStrategyMaps = new ConcurrentHashMap<String, Map<String, Set<String>>>(2);
            appGrayGroups = new ConcurrentHashMap<String, String>(2);
        }
    }
    
    
	private static List<String> getUserSet(String string) throws IOException {
		List<String> userlist =  new ArrayList<String>(2);
		string = string.substring(USERBITSET_PRE.length());
		LongIdSet result = LongIdSetFactory.deSeriablize(string);
		Set<Long> lset = result.getAll();
		// Ids are stored as decimal strings so they compare with the String user id taken from the
		// request context.
		lset.forEach(lv-> userlist.add(String.valueOf(lv)));
		return userlist;
	}

	private static String getKey(String appid, String accountid) {
		// E.g. ("crm","A") gives "crm_A", and ALL with "A" gives "*_A".
		return appid+"_"+accountid;
	}


}
