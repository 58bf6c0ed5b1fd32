/*
 * Lists cluster instance nodes as the children of monitor root paths, read through the message
 * center from ZooEventifyCenterFactory. Each method turns a null child map into an empty result
 * and rethrows any exception wrapped by ExceptionUtil.
 */
package kd.bos.framework.instance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.util.CoreConstants;
import kd.bos.xdb.exception.ExceptionUtil;

public class ClusterInstances {
	/**
	 * 得到所有集群实例
	 */
	public static List<String> getAllInstanceNodes() {
		try {
			ZooEventifyCenter zooEventify = ZooEventifyCenterFactory.getMessageCenter();
			Map<String,String> nodesMap = zooEventify.getChildren("configUrl",CoreConstants.MONITORROOTPATH);
			List<String> allNodes = new ArrayList<>();
			if (nodesMap == null) {
				return allNodes;
			}
			// Keeps each key's text before its first '(', e.g. "node1(x)" becomes "node1"; a key
			// without '(' is kept whole.
			nodesMap.forEach((k,item)->allNodes.add(k.split("\\(")[0]));
			return allNodes;
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}
	
	public static Map<String,String> getAllOriginNodesString(){
		try {
			ZooEventifyCenter zooEventify = ZooEventifyCenterFactory.getMessageCenter();
			Map<String,String> nodesMap = zooEventify.getChildren("configUrl",CoreConstants.MONITORROOTPATH);
			
			// Unlike getAllInstanceNodes, this returns the keys unstripped, together with their
			// values.
			return nodesMap==null?new HashMap<>():nodesMap;
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
		
	}
	
	
	public static Map<String,String> getAllXNodesString(){
		try {
			ZooEventifyCenter zooEventify = ZooEventifyCenterFactory.getMessageCenter();
			Map<String,String> nodesMap = zooEventify.getChildren("configUrl",CoreConstants.XNODE_MONITORROOTPATH);
			
			return nodesMap==null?new HashMap<>():nodesMap;
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
		
	}
}
