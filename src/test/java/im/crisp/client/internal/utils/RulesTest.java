/*
 * Checks two small rules. DateUtils.isSameDay ignores the time of day, so 09:15 and 16:40 on one
 * date count as the same day. Initials built from a sender's name ignore stray spaces.
 */
package im.crisp.client.internal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import im.crisp.client.internal.model.MessageSender;
import im.crisp.client.internal.model.UserProfile;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The date and name rules that the message list and the avatars rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void morningAndAfternoonOfOneDayAreTheSameDay() {
        Calendar morning = new GregorianCalendar(2026, Calendar.MARCH, 3, 9, 15);
        Calendar afternoon = new GregorianCalendar(2026, Calendar.MARCH, 3, 16, 40);
        assertTrue(DateUtils.isSameDay(morning.getTime(), afternoon.getTime()));
    }

    @Test
    public void initialsSkipExtraSpaces() {
        // The leading space and the double space produce no empty words, so " Ann  Lee" gives
        // "AL".
        assertEquals("AL", UserProfile.fromSender(new MessageSender(" Ann  Lee", "op-1")).getInitials());
    }
}
