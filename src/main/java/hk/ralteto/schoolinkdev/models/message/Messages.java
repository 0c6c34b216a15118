/*
 * Message model filled by Gson from the load answer, with up to five reply fields, the user's own
 * replies and an optional expiry time. Loaded messages are kept in a static map keyed by message
 * ID and user ID; save fills it and findMessage reads it. The has checks and isExpired treat a
 * null or empty string as unset.
 */
package hk.ralteto.schoolinkdev.models.message;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class Messages {
    // The messages the app has loaded, by messageID and userID.
    private static final HashMap<String, Messages> loaded = new HashMap<String, Messages>();

    public int messageID, userID, statusID, messageTypeID;
    public boolean isHomework;
    public String expiryDate, title, content;

    /**
     * Reply field n is present when its Type is set. Each field has a title, up to five options
     * and a number range.
     */
    public String replyTitle, replyType, replyOption1, replyOption2, replyOption3, replyOption4, replyOption5;
    public String reply2Title, reply2Type, reply2Option1, reply2Option2, reply2Option3, reply2Option4, reply2Option5;
    public String reply3Title, reply3Type, reply3Option1, reply3Option2, reply3Option3, reply3Option4, reply3Option5;
    public String reply4Title, reply4Type, reply4Option1, reply4Option2, reply4Option3, reply4Option4, reply4Option5;
    public String reply5Title, reply5Type, reply5Option1, reply5Option2, reply5Option3, reply5Option4, reply5Option5;
    public int replyNumberStart, replyNumberEnd, reply2NumberStart, reply2NumberEnd, reply3NumberStart, reply3NumberEnd;
    public int reply4NumberStart, reply4NumberEnd, reply5NumberStart, reply5NumberEnd;

    public String userReply, userReply2, userReply3, userReply4, userReply5;

    private static boolean isSet(String value) {
        return value != null && !value.isEmpty();
    }

    public boolean hasReplyField1() {
        return isSet(replyType);
    }

    public boolean hasReplyField2() {
        return isSet(reply2Type);
    }

    public boolean hasReplyField3() {
        return isSet(reply3Type);
    }

    public boolean hasReplyField4() {
        return isSet(reply4Type);
    }

    public boolean hasReplyField5() {
        return isSet(reply5Type);
    }

    public boolean hasReplyFields() {
        return hasReplyField1() || hasReplyField2() || hasReplyField3() || hasReplyField4() || hasReplyField5();
    }

    public boolean hasUserReplies() {
        return isSet(userReply) || isSet(userReply2) || isSet(userReply3) || isSet(userReply4) || isSet(userReply5);
    }

    private Date parseExpiryDate() {
        // Parsing with a ParsePosition returns null rather than throwing when the text does not
        // match. For example, "2099-12-31 23:59:00" parses but "31/12/2099" does not.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(expiryDate, new ParsePosition(0));
    }

    public boolean isExpired() {
        // isSet is checked first, so an empty or null expiry is never parsed and counts as not
        // expired.
        return isSet(expiryDate) && parseExpiryDate().before(new Date());
    }

    public String getExpiryDate(String format) {
        return new SimpleDateFormat(format, Locale.US).format(parseExpiryDate());
    }

    public void save() {
        // The key is "messageID/userID", for example "1/1". Saving the same pair again replaces
        // the earlier message.
        loaded.put(messageID + "/" + userID, this);
    }

    public static Messages findMessage(int messageID, int userID) {
        return loaded.get(messageID + "/" + userID);
    }
}
