/*
 * Checks that one set reply type or user reply is enough for the any-field and any-reply checks,
 * and that an empty expiry string is not expired.
 */
package hk.ralteto.schoolinkdev.models.message;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MessagesTest {
    @Test
    public void fieldsRepliesAndExpiryCountOnlyWhenNotEmpty() {
        Messages message = new Messages();
        message.reply5Type = "freeText";
        message.userReply5 = "Yes";
        assertFalse(message.hasReplyField4());
        assertTrue(message.hasReplyFields());
        assertTrue(message.hasUserReplies());

        message.expiryDate = "";
        assertFalse(message.isExpired());
    }
}
