/*
 * Carries the display flag that Log4jAdapter attaches to each message.
 */
package com.telvifen.util.log

data class Log4j2ExtendData(val isDisplay: Boolean) {
}
