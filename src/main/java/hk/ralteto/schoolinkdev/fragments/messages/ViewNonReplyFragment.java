/*
 * Same list screen as ViewResultFragment, pointed at the non-reply endpoint instead.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

// Lists the names of the users who may reply to the message and have not
public class ViewNonReplyFragment extends ViewResultFragment {
    @Override
    public String getApiPath() {
        return "/api/viewNonReply";
    }
}
