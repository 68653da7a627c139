/*
 * Implements MySQL Connector/J's Log interface by forwarding each call to an SLF4J logger taken
 * from the SLF4J package bundled under the plugin's libs namespace. SLF4J has no fatal level, so
 * isFatalEnabled and both logFatal methods map to error. Each message is turned into text with
 * toString before forwarding, so a null message throws NullPointerException.
 */
package com.mysql.cj.log;

import com.lanbebex.invitesrewards.libs.org.slf4j.Logger;
import com.lanbebex.invitesrewards.libs.org.slf4j.LoggerFactory;

public class Slf4JLogger implements Log {
    private Logger log;

    /**
     * The logger is named by the string passed in, one per instance.
     */
    public Slf4JLogger(String name) {
        this.log = LoggerFactory.getLogger(name);
    }

    public boolean isDebugEnabled() {
        return this.log.isDebugEnabled();
    }

    public boolean isErrorEnabled() {
        return this.log.isErrorEnabled();
    }

    /**
     * Fatal counts as enabled exactly when error is.
     */
    public boolean isFatalEnabled() {
        return this.log.isErrorEnabled();
    }

    public boolean isInfoEnabled() {
        return this.log.isInfoEnabled();
    }

    public boolean isTraceEnabled() {
        return this.log.isTraceEnabled();
    }

    public boolean isWarnEnabled() {
        return this.log.isWarnEnabled();
    }

    public void logDebug(Object msg) {
        this.log.debug(msg.toString());
    }

    public void logDebug(Object msg, Throwable thrown) {
        this.log.debug(msg.toString(), thrown);
    }

    public void logError(Object msg) {
        this.log.error(msg.toString());
    }

    public void logError(Object msg, Throwable thrown) {
        this.log.error(msg.toString(), thrown);
    }

    /**
     * Fatal messages are written at error level.
     */
    public void logFatal(Object msg) {
        this.log.error(msg.toString());
    }

    public void logFatal(Object msg, Throwable thrown) {
        this.log.error(msg.toString(), thrown);
    }

    public void logInfo(Object msg) {
        this.log.info(msg.toString());
    }

    public void logInfo(Object msg, Throwable thrown) {
        this.log.info(msg.toString(), thrown);
    }

    public void logTrace(Object msg) {
        this.log.trace(msg.toString());
    }

    public void logTrace(Object msg, Throwable thrown) {
        this.log.trace(msg.toString(), thrown);
    }

    public void logWarn(Object msg) {
        this.log.warn(msg.toString());
    }

    public void logWarn(Object msg, Throwable thrown) {
        this.log.warn(msg.toString(), thrown);
    }
}
