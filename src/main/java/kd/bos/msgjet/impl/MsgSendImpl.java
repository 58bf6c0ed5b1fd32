/*
 * Sends one message to the cluster channel, after a size check and a call-rate check. The identify
 * key is appended to the message body after the marker "identifytype:".
 */
package kd.bos.msgjet.impl;

import kd.bos.cache.redis.TruncateUtils;
import kd.bos.cache.redis.Utf8ByteCounter;
import kd.bos.msgjet.MsgSend;
import kd.bos.msgjet.WebsocketRequestLimiter;
import kd.bos.msgjet.channel.ChannelFactory;
import kd.bos.msgjet.websocket.WebSocketConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsgSendImpl implements MsgSend {

    private static MsgSend instance = new MsgSendImpl();

    private static final Logger logger = LoggerFactory.getLogger(MsgSendImpl.class);

    @Override
    public void send(String identifyKey, String message) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("identify: %s, send message: %s", identifyKey, TruncateUtils.truncateValue(message)));
        }

        checkMessageSize(message);

        WebsocketRequestLimiter.callTimesCheckAndRecord();

        // For example, message "hello" with key "u1" is published as "helloidentifytype:u1".
        ChannelFactory.getChannel().send(message + "identifytype:" + identifyKey);
    }

    private void checkMessageSize(String message) {
        long actualSize = estimatedUtf8Size(message, WebSocketConfig.getMaxMessageSize());
        WebsocketRequestLimiter.maxMessageSizeCheck(actualSize);
    }

    /**
     * Each UTF-16 char encodes to at least one UTF-8 byte, so a char count above the limit already
     * proves the message is too large, and the byte scan is skipped. With the default limit of
     * 2048, a 3000-char string returns 3000, while 1000 Chinese chars are scanned and return 3000
     * bytes. A null message counts as 0.
     */
    private long estimatedUtf8Size(String message, long maxSize) {
        if(message == null) {
            return 0;
        }
        int charCount = message.length();
        if(charCount > maxSize) {
            return charCount;
        } else {
            return Utf8ByteCounter.calculateUtf8ByteSize(message);
        }
    }

    public static MsgSend getInstance() {
        return instance;
    }
}
