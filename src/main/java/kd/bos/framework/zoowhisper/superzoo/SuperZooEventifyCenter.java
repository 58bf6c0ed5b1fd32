/*
 * Implements the ZooEventifyCenter node tree on top of a per-region StoreManager, and normalises
 * every directory path to end with a slash before use. A write goes to the store, and then the
 * local message center and the master are told which full path changed. A watch registers a local
 * listener, records the watch path for this instance and notifies the master. Ephemeral nodes
 * written by setNode are kept alive by a repeating task on one shared scheduler thread. These
 * tasks are tracked in refreshTasks, so a later persistent write or a delete can stop them. The
 * static initializer starts ElectorManager and logs, rather than fails, if that throws.
 */
package kd.bos.framework.zoowhisper.superzoo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.framework.zoowhisper.NodeChangeListener;
import kd.bos.framework.zoowhisper.NodeChangeListenerWithInit;
import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.superzoo.m.ElectorManager;
import kd.bos.framework.zoowhisper.superzoo.m.InstanceManager;
import kd.bos.framework.zoowhisper.superzoo.m.LocalListernersManager;
import kd.bos.framework.zoowhisper.superzoo.rpc.EndPointInvokeUtil;
import kd.bos.framework.zoowhisper.superzoo.rpc.MessageCenterWorkService;
import kd.bos.framework.zoowhisper.superzoo.store.StoreManager;
import kd.bos.instance.Instance;
import kd.bos.util.SafeLogUtils;
import kd.bos.util.StringUtils;

public class SuperZooEventifyCenter implements ZooEventifyCenter {

    /**
     * Single-thread scheduler created in the static block, so all refresh tasks run one at a time
     * on it.
     */
    private static ScheduledExecutorService es;

    /**
     * The periodic refresh of each node set by setNode, by region and full node path.
     */
    private static final Map<String, ScheduledFuture<?>> refreshTasks = new ConcurrentHashMap<>();

    static {
        try{
            ElectorManager.init();
        }catch (Exception e){
            SafeLogUtils.error(ZooEventifyCenter.class,"[superzoo]init elector error",e);
        }
        es = Executors.newScheduledThreadPool(1,new ThreadFactory() {
            private AtomicInteger atomicInteger = new AtomicInteger(0);
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r,"SuperZooEventifyCenter-scheduler-"+atomicInteger.incrementAndGet());
            }
        });
    }

    @Override
    public void addWatch(String region,String path, NodeChangeListener configChangeListener) {
        // The trailing slash keeps the watched directory key the same whether callers pass a/b or
        // a/b/.
        if(!path.endsWith("/"))
            path+="/";
        LocalListernersManager.addWatch(path,configChangeListener);
        StoreManager.getInstance(region).saveNodeWatchPath(Instance.getInstanceId(),path);
        InstanceManager.add(Instance.getInstanceId(),false);
        EndPointInvokeUtil.notifyMasterUpdateWatchList(Instance.getInstanceId(),path);

        // Listeners that want initial state get a snapshot of the directory's children. The
        // snapshot is read after the watch is registered and the master has been told.
        if(configChangeListener instanceof NodeChangeListenerWithInit){
            Map<String, String> allMessages = StoreManager.getInstance(region).getChildren(path);
            ((NodeChangeListenerWithInit) configChangeListener).init(allMessages);
        }
    }


    @Override
    public void setNode(String region, String path, String nodeName, String nodeValue) {

        if (StringUtils.isEmpty(nodeName))
            throw new IllegalArgumentException("nodeName Cannot be empty");

        // The node is written at once and then rewritten as ephemeral every 30 seconds, after a
        // first delay of 30 seconds. The repeating task replaces the node's earlier one, and
        // setNodeWithPersistent or deleteNode of the node cancels it.
        doSaveNode(region, path, nodeName, nodeValue);
        // put returns the task already stored under the same key, if any, and cancelling it leaves
        // one refresh task per node. So a second setNode of the same node with a new value
        // replaces the refresh of the old value.
        cancelRefresh(refreshTasks.put(refreshKey(region, path, nodeName), es.scheduleWithFixedDelay(()->{
            doSaveNode(region, path, nodeName, nodeValue);
        },30,30,executorTimeUnit)));
    }

    private static String refreshKey(String region, String path, String nodeName) {
        // Normalises the slash so that setNode, setNodeWithPersistent and deleteNode agree on the
        // key. Region r, path /cfg and node n give r:/cfg/n, and so does path /cfg/.
        return region + ":" + (path.endsWith("/") ? path : path + "/") + nodeName;
    }

    private static void cancelRefresh(ScheduledFuture<?> refreshTask) {
        if (refreshTask != null) {
            // cancel(false) lets a refresh that is already running finish without interrupting it.
            refreshTask.cancel(false);
        }
    }

    private void doSaveNode(String region, String path, String nodeName, String nodeValue) {
        try {
            // Errors are logged, not thrown, so a failed write neither aborts setNode nor ends the
            // repeating refresh. scheduleWithFixedDelay stops repeating a task once it throws.
            saveNode(region, path, nodeName, nodeValue,true);
        }catch (Exception e){
            //不影响主线程，设置值更新，Cron Job一直更新
            SafeLogUtils.error(ZooEventifyCenter.class,String.format("[superzoo] set node %s/%s error: %s",path,nodeName,e.getMessage()),e);
        }
    }

    @Override
    public void setNode(String region, String path, String nodeName, String nodeValue,boolean isScheduleSave){
        // Delegates to the four-argument setNode, so the node is refreshed whatever isScheduleSave
        // holds.
        setNode(region, path, nodeName, nodeValue);
    }
    @Override
    public void setNodeWithPersistent(String region, String path, String nodeName, String nodeValue){
        if(StringUtils.isEmpty(nodeName))
            throw new IllegalArgumentException("nodeName Cannot be empty");
        // Stops any refresh first, so a later refresh does not rewrite the node as ephemeral.
        cancelRefresh(refreshTasks.remove(refreshKey(region, path, nodeName)));
        saveNode(region, path, nodeName, nodeValue,false);
    }

    private void saveNode(String region, String path, String nodeName, String nodeValue,boolean isEphemeral) {

        if (StringUtils.isEmpty(nodeName))
            throw new IllegalArgumentException("nodeName Cannot be empty");
        if(!path.endsWith("/"))
            path+="/";
        StoreManager.getInstance(region).saveNode(path, nodeName, nodeValue,isEphemeral);
        // Reads the value back right after writing. A mismatch is only logged, with a new
        // Exception to record the calling stack, and the change is still announced.
        String rNodeValue = StoreManager.getInstance(region).getNodeValue(path+ nodeName);
        if(!rNodeValue.equals(nodeValue)){
            SafeLogUtils.warn(ZooEventifyCenter.class,String.format("[superzoo]path:%s,set:%s,get:%s",path+ nodeName,nodeValue,rNodeValue),new Exception("not save node value"));
        }
        // The local message center hears of the change before this instance is registered and the
        // master is notified.
        MessageCenterWorkService.reciveNodeChangeEvent(path+nodeName);
        InstanceManager.add(Instance.getInstanceId(),false);
        EndPointInvokeUtil.notifyMasterNodeChange(Instance.getInstanceId(),path+nodeName);
    }

    @Override
    public void deleteNode(String region, String path, String nodeName) {
        if(StringUtils.isEmpty(nodeName))
            throw new IllegalArgumentException("nodeName Cannot be empty");
        if(!path.endsWith("/"))
            path+="/";

        // Cancelled before the delete, so the refresh task does not write the node back
        // afterwards.
        cancelRefresh(refreshTasks.remove(refreshKey(region, path, nodeName)));
        StoreManager.getInstance(region).deleteNode(path,nodeName);
        EndPointInvokeUtil.notifyMasterNodeChange(Instance.getInstanceId(),path+nodeName);
    }

    @Override
    public void deleteDirectory(String region, String path)
    {
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        // No refresh task is cancelled here, so nodes under the directory that were set through
        // setNode keep being rewritten by their refresh tasks.
        StoreManager.getInstance(region).deleteDirectory(path);
    }

    @Override
    public Map<String, String> getChildren(String region,String path) {
        if(!path.endsWith("/"))
            path+="/";
        return StoreManager.getInstance(region).getChildren(path);
    }

    @Override
    public boolean existsNode(String region, String fullPath){
        // fullPath is passed unchanged, with no slash added.
        return StoreManager.getInstance(region).existsNode(fullPath);
    }

    @Override
    public boolean existsNode(String region, String parentPath, String nodeName)
    {
        if(!parentPath.endsWith("/")){
            parentPath += "/";
        }
        // Joins with a single slash: parent /a and node b check /a/b.
        return existsNode(region, parentPath + nodeName);
    }

    @Override
    public List<String> getChildrenNames(String region, String path) {
        if(!path.endsWith("/"))
            path+="/";
        return StoreManager.getInstance(region).getChildrenNames(path);
    }

    @Override
    public String getNodeValue(String region, String path, String nodeName) {
        if(!path.endsWith("/"))
            path+="/";
        return StoreManager.getInstance(region).getNodeValue(path+ nodeName);
    }



    @Override
    public Map<String, String> getChildrenForCrossCluster(String region, String clusterName, String path){
        if(!path.endsWith("/"))
            path+="/";
        // Works like getChildren, but reads from the store of the named cluster.
        return StoreManager.getInstance(region).getChildren(clusterName,path);
    }
    private static TimeUnit executorTimeUnit = TimeUnit.SECONDS;

    @Override
    public String getAddress(String region)
    {
        return StoreManager.getInstance(region).getAddress();
    }
}
