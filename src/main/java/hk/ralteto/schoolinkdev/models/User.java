/*
 * The signed-in user as loaded from the server, kept in the static current. The two ID arrays list
 * the message types the user may reply to or view status for. Each check does a linear search of
 * one of them through contains.
 */
package hk.ralteto.schoolinkdev.models;

public class User {
    public static User current;

    public int userID;
    public boolean replyConfirm, messageListPassword;
    public int[] replyMessageTypes, viewStatusMessageTypes;

    private static boolean contains(int[] messageTypes, int messageTypeID) {
        for (int type : messageTypes) {
            if (type == messageTypeID) {
                return true;
            }
        }
        return false;
    }

    public boolean canReplyMessage(int messageTypeID) {
        return contains(replyMessageTypes, messageTypeID);
    }

    public boolean canViewStatus(int messageTypeID) {
        return contains(viewStatusMessageTypes, messageTypeID);
    }

    public boolean isReplyConfirm() {
        return replyConfirm;
    }
}
