/*
 * Checks Logger's level filter for each global level. Each run sets FlightRecorder's logLevel,
 * logs one info, one warning and one required message, and reads back what ShadowLog captured
 * under tag FR. The expected lists fix both the filter and the exact prefix of each kind of
 * message. NONE shows nothing, and required messages show at every other level, including a null
 * level.
 */
package co.minevik.android;

import static org.junit.Assert.assertEquals;

import co.minevik.android.enums.FRLogLevel;
import co.minevik.android.logging.Logger;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Logging: which messages each global level lets through. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void levelRules() {
        assertEquals("[]", shown(FRLogLevel.FE_LOG_LEVEL_NONE));
        assertEquals("[### FRLOG INFO:info, ### FRLOG IMPORTANT:required]", shown(FRLogLevel.FE_LOG_LEVEL_INFO));
        assertEquals("[### FRLOG WARNING:warning, ### FRLOG IMPORTANT:required]", shown(FRLogLevel.FE_LOG_LEVEL_WARNING));
        assertEquals("[### FRLOG INFO:info, ### FRLOG WARNING:warning, ### FRLOG IMPORTANT:required]",
                shown(FRLogLevel.FE_LOG_LEVEL_ALL));
        assertEquals("[### FRLOG IMPORTANT:required]", shown(null));
    }

    private static String shown(FRLogLevel level) {
        FlightRecorder.getInstance().logLevel = level;
        // Clears the previous level's lines, so each list holds only these three messages.
        ShadowLog.reset();
        Logger.log("info", FRLogLevel.FE_LOG_LEVEL_INFO);
        Logger.log("warning", FRLogLevel.FE_LOG_LEVEL_WARNING);
        Logger.log("required", FRLogLevel.FE_LOG_LEVEL_REQUIRED);
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FR")) lines.add(item.msg);
        return lines.toString();
    }
}
