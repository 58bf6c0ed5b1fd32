/*
 * Receives each message from the channel, splits off the identify type, and pushes the remaining
 * text to the local sessions of both the Jetty websocket and the JSR-356 endpoint.
 */
package kd.bos.msgjet.impl;

import kd.bos.msgjet.Constants;
import kd.bos.msgjet.MsgReceive;
import kd.bos.msgjet.MsgReceiveListener;
import kd.bos.msgjet.channel.ChannelCustomer;
import kd.bos.msgjet.websocket.jetty.JettyMsgWebSocket;
import kd.bos.msgjet.websocket.tomcat.MsgwatchEndpoint;

/**
 * Hands each message of the channel, sent as message + "identifytype:" + key, to the browsers of
 * this node connected with that identify type on either endpoint.
 */
public class MsgReceiveImpl implements MsgReceive {

    /**
     * Registers the receiver and subscribes this node to the channel.
     */
    public static void start() {
        // The receiver is registered before the subscription starts, so the first messages already
        // find it in place.
        MsgReceiveListener.register(new MsgReceiveImpl());
        ChannelCustomer.start();
    }

    @Override
    public void onMessage(String message) {
        // The last marker is used. With text T, marker M and type X, the message T+M+X gives text
        // T and type X, and an M inside T stays part of the text.
        int index = message.lastIndexOf(Constants.IDENTIFY_TYPE);
        if (index < 0) {
            // A message without the marker is dropped without any notice.
            return;
        }
        String identifyType = message.substring(index + Constants.IDENTIFY_TYPE.length());
        String text = message.substring(0, index);
        JettyMsgWebSocket.sendMessage(identifyType, text);
        MsgwatchEndpoint.sendMessage(identifyType, text);
    }
}
