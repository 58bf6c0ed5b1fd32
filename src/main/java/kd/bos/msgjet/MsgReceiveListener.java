/*
 * Fans each received message out to every registered MsgReceive on a fixed thread pool. Receivers
 * are held in a static map keyed by class name.
 */
package kd.bos.msgjet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class MsgReceiveListener {
    /**
     * Thread count comes from the websocket.sendthread system property and defaults to 1.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("WebsocketSendMsgToBrowser", Integer.getInteger("websocket.sendthread",1));

    private static Log log = LogFactory.getLog(MsgReceiveListener.class);
    public void recive(String o){
    	try {
            // A rejected submission is caught below and logged, so that message is lost.
            pool.execute(()->{//如果线程池满，抛出拒绝异常，丢弃收到的数据
                try {
                    // An exception from one receiver ends this forEach, so receivers not yet
                    // reached miss this message.
                    listeners.forEach((k,v)->v.onMessage(o));
                }
                catch(Exception | Error e){
                    log.error("websocket sendMessage to Browser error",e);
                }
            });
        }
        catch(Exception | Error e){
            log.error("websocket sendMessage to pool error",e);
        }
    }
    private static Map<String,MsgReceive> listeners = new ConcurrentHashMap<>();
    public static void register(MsgReceive receiver){
        // Keyed by class name, so registering a second instance of the same class replaces the
        // first.
        listeners.put(receiver.getClass().getName(),receiver);
    }
    public static void unregister(String receiverClassName){
        listeners.remove(receiverClassName);
    }
}
