/*
 * Checks the logger on a Robolectric device: level filtering, time-windowed and ordered reads,
 * pruning by age, sending the log through an email intent, and uploading it to the stub
 * TrackerServer. setUp initialises BGGeo and clears the log with destroyLog, so every test reads
 * only what it wrote. tearDown closes the server.
 */
package com.dorbefen.locationmanager

import android.app.Activity
import android.content.Intent
import com.dorbefen.locationmanager.kotlin.BGGeo
import com.dorbefen.locationmanager.kotlin.Logger
import com.dorbefen.locationmanager.kotlin.config.LogLevel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.TrackerServer

@RunWith(RobolectricTestRunner::class)
class LoggerTest {
    private lateinit var logger: Logger
    private val server = TrackerServer(0)

    @Before
    fun setUp() {
        runBlocking {
            BGGeo.init(Device.context)
            BGGeo.instance.ready { }
            logger = BGGeo.instance.logger
            // Device.reset is not called here, so the log is cleared explicitly; without this,
            // rows from earlier tests would show up in getLog.
            logger.destroyLog()
        }
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun levelsAreFilteredByLogLevel() = runBlocking {
        logger.setLogLevel(LogLevel.INFO)
        assertEquals(LogLevel.INFO, logger.getLogLevel())
        // At INFO, notice is written with the INFO label and "warning" maps to WARN, as the
        // expected strings show, while both debug calls are dropped.
        logger.debug("d-msg"); logger.info("i-msg"); logger.notice("n-msg"); logger.warn("w-msg"); logger.error("e-msg")
        logger.log("warning", "w2-msg"); logger.log("debug", "d2-msg")
        val log = logger.getLog()
        for (m in listOf("INFO i-msg", "INFO n-msg", "WARN w-msg", "ERROR e-msg", "WARN w2-msg")) assertTrue(m, log.contains(m))
        assertFalse(log.contains("d-msg") || log.contains("d2-msg"))
        // OFF suppresses even error.
        logger.setLogLevel(LogLevel.OFF)
        logger.error("silent")
        assertFalse(logger.getLog().contains("silent"))
        logger.destroyLog()
        assertEquals("", logger.getLog())
    }

    @Test
    fun getLogHonoursStartEndOrderAndLimit() = runBlocking {
        // Device.now is in milliseconds and Device.advance takes seconds, so the three lines are
        // written at t0, t0+60_000 and t0+120_000.
        val t0 = Device.now()
        logger.info("first")
        Device.advance(60)
        logger.info("second")
        Device.advance(60)
        logger.info("third")
        // Keeps the last space-separated word of each line, which equals the message only because
        // the messages contain no spaces.
        fun lines(log: String) = log.lines().filter { it.isNotEmpty() }.map { it.substringAfterLast(' ') }
        assertEquals(listOf("first", "second", "third"), lines(logger.getLog()))
        assertEquals(listOf("third", "second", "first"), lines(logger.getLog(order = Logger.ORDER_DESC)))
        // The window from 30_000 to 90_000 after t0 holds only the row written at t0+60_000.
        assertEquals(listOf("second"), lines(logger.getLog(start = t0 + 30_000, end = t0 + 90_000)))
        // limit is applied after ordering: in descending order the first two rows are third and
        // second.
        assertEquals(listOf("third", "second"), lines(logger.getLog(order = Logger.ORDER_DESC, limit = 2)))
    }

    @Test
    fun rowsOlderThanLogMaxDaysAreDropped() = runBlocking {
        BGGeo.instance.config.logger.setLogMaxDays(1)
        logger.info("old")
        // Two days pass with logMaxDays at 1, so the first row is past the limit by the time the
        // log is read.
        Device.advance(2 * 86_400)
        logger.info("new")
        assertFalse(logger.getLog().contains("old"))
        assertTrue(logger.getLog().contains("new"))
    }

    @Test
    fun emailLogSendsTheLogFromTheActivity() = runBlocking {
        logger.info("mail-me")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // emailLog starts an ACTION_SEND activity from the given Activity, and shadowOf lets the
        // test read that intent back as the next started activity.
        logger.emailLog("ops@example.test", activity)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals(listOf("ops@example.test"), intent.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("mail-me"))
        // A null Activity fails with exactly this message.
        assertEquals("emailLog requires an Activity", runCatching { logger.emailLog("ops@example.test", null) }.exceptionOrNull()!!.message)
    }

    @Test
    fun uploadLogPostsTheLogAndFailsWhereRefused() = runBlocking {
        logger.info("upload-me")
        logger.uploadLog(server.url() + "/api/log")
        assertTrue(server.logs.single().contains("upload-me"))
        assertTrue(server.logs.single().contains("filename=\"log.txt\""))
        // A path the server refuses makes uploadLog throw with the status code in its message;
        // once the server is closed, the upload fails at the connection itself.
        assertTrue(runCatching { logger.uploadLog(server.url() + "/nowhere") }.exceptionOrNull()!!.message!!.contains("404"))
        server.close()
        assertTrue(runCatching { logger.uploadLog(server.url() + "/api/log") }.isFailure)
    }
}
