import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;

public class DailyRulesTest {
    @Test
    public void scoreToPercentRisesSteeplyThenLinearlyThenSlowly() {
        assertEquals(0, GameScreen2.scoreToPercent(0));
        // For example, 500 is below 1000, so it earns 3 points each: 1500.
        assertEquals(1500, GameScreen2.scoreToPercent(500)); // up to 1000: three points each
        assertEquals(3000, GameScreen2.scoreToPercent(1000));
        assertEquals(3001, GameScreen2.scoreToPercent(1001)); // up to 7000: one each
        assertEquals(9000, GameScreen2.scoreToPercent(7000));
        assertEquals(9000, GameScreen2.scoreToPercent(7001)); // above: a quarter each
        // 9000 + (15000 - 7000) / 4 = 11000.
        assertEquals(11000, GameScreen2.scoreToPercent(15000));
    }

    @Test
    public void dayNumbersCountEveryDayAcrossMonthEnds() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // the phone's date moved 24 days back and on: at least one month's end lies between
            for (int days = -24; days <= 24; days++) {
                // 24 days in ms still fits in an int; 25 days would overflow.
                TimeZone.setDefault(new SimpleTimeZone(days * 86400000, "shifted"));
                // Today's date as seen in the shifted zone, computed in long.
                LocalDate today = LocalDate.ofEpochDay(Math.floorDiv(System.currentTimeMillis() + days * 86400000L, 86400000L));
                // Days since the fixed start day, so consecutive days always differ by exactly
                // one.
                assertEquals(today.toString(), ChronoUnit.DAYS.between(LocalDate.of(2005, 12, 31), today), GameScreen2.getDayNumber(true));
            }
        } finally {
            // Restores the default zone so other tests are unaffected.
            TimeZone.setDefault(zone);
        }
    }
}
