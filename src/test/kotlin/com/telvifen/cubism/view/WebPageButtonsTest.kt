/*
 * Checks the market and survey buttons by listening to log4j instead of a browser. A temporary
 * appender on the root logger keeps the address from each "cannot open browser : " message. Both
 * buttons start hidden while no address is set. After the two UUConfig keys are set, each click
 * must log its address, market first. The finally block removes the appender and both keys.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.util.UUConfig
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.Property
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import java.util.Collections

/**
 * The tool bar's market and survey buttons: hidden without their addresses (the settings), they
 * hand the address set to the browser (this machine has none, so the launcher reports it).
 */
class WebPageButtonsTest {

    @Test
    fun theButtonsOpenTheAddressesOfTheirSettings() {
        val view = onUi { appCtrl.mainFrameCtrl.viewCtrl }
        // The list is synchronized because the appender can be called from whichever thread logs.
        val opened = Collections.synchronizedList(ArrayList<String>())
        // The appender is named "browser", has no filter and no layout, and ignores exceptions;
        // the name is what removes it later.
        val recorder = object : AbstractAppender("browser", null, null, true, Property.EMPTY_ARRAY) {
            override fun append(event: LogEvent) {
                event.message.formattedMessage.takeIf { it.startsWith("cannot open browser : ") }?.let { opened += it.split(' ')[4] }
            }
        }
        val root = LoggerContext.getContext(false).configuration.rootLogger
        // The appender is started before it is attached, so it receives events as soon as it is on
        // the root logger.
        recorder.start()
        root.addAppender(recorder, null, null)
        try {
            assertFalse(onUi { view.openNizimaPage().isVisible || view.openSurveyPage().isVisible })
            onUi {
                UUConfig["ResourceUtils.marketPage.url"] = "http://127.0.0.1/market"
                UUConfig["ResourceUtils.surveyPage.url"] = "http://127.0.0.1/survey"
                view.openNizimaPage().getJButton().doClick()
                view.openSurveyPage().getJButton().doClick()
            }
            // The comparison is exact, so each click must log once, market before survey.
            assertEquals(listOf("http://127.0.0.1/market", "http://127.0.0.1/survey"), opened)
        } finally {
            root.removeAppender("browser")
            onUi {
                UUConfig.remove("ResourceUtils.marketPage.url")
                UUConfig.remove("ResourceUtils.surveyPage.url")
            }
        }
    }
}
