// Stand-in for the Helpshift in-app support library, which no registry serves here. The support
// service can't be had, so no support screen opens: the stand-in keeps the conversations and FAQs
// the app asks for in memory, where a test can read them; nothing is sent anywhere.
// Test hooks: getConversationRequestCount(), getRequestedFaqIds(), reset().
package com.helpshift.support;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class Support {
    private static int conversationRequests = 0;
    private static final List<String> faqIds = new ArrayList<String>();

    private Support() {
    }

    public static synchronized void showConversation(Activity activity) {
        conversationRequests++;
    }

    public static synchronized void showSingleFAQ(Activity activity, String publishId) {
        faqIds.add(publishId);
    }

    /** Test hook: how many times the app asked to open a support conversation. */
    public static synchronized int getConversationRequestCount() {
        return conversationRequests;
    }

    /** Test hook: the FAQ ids the app asked to show, oldest first. */
    public static synchronized List<String> getRequestedFaqIds() {
        return new ArrayList<String>(faqIds);
    }

    /** Test hook: forgets all requests. */
    public static synchronized void reset() {
        conversationRequests = 0;
        faqIds.clear();
    }
}
