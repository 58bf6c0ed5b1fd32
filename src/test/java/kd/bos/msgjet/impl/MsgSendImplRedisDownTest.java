/*
 * Checks that MsgSendImpl.send reports a Redis it cannot reach as a KDException whose cause is
 * Jedis's connection exception. It does this by setting redis.servers to a port with no listener.
 */
package kd.bos.msgjet.impl;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import redis.clients.jedis.exceptions.JedisConnectionException;

class MsgSendImplRedisDownTest {

    @Test
    void aMessageThatCannotBePublishedIsAnError() {
        // nothing listens on port 1
        System.setProperty("redis.servers", "127.0.0.1:1");
        try {
            KDException e = assertThrows(KDException.class, () -> MsgSendImpl.getInstance().send("A", "lost"));
            assertInstanceOf(JedisConnectionException.class, e.getCause());
        } finally {
            // The property is cleared in finally so that later tests in the same JVM use their own
            // servers, even when an assertion fails.
            System.clearProperty("redis.servers");
        }
    }
}
