// Stand-in for the Sailthru Mobile SDK's MessageStream (com.sailthru.mobile.sdk), which no package
// registry serves. The stream is a local list a test (or the app) fills; getMessages answers from
// it.
package com.sailthru.mobile.sdk

import com.sailthru.mobile.sdk.model.Message

class MessageStream {

    interface MessagesHandler {
        fun onSuccess(messages: ArrayList<Message>, unreadCount: Int)
        fun onFailure(error: Error)
    }

    companion object {
        /**
         * The messages of the stream, newest first.
         */
        val messages = mutableListOf<Message>()

        /**
         * When set, getMessages fails with this error.
         */
        var failure: Error? = null
    }

    fun getMessages(handler: MessagesHandler) {
        val error = failure
        if (error != null) {
            handler.onFailure(error)
            return
        }
        val current = synchronized(messages) { ArrayList(messages) }
        handler.onSuccess(current, current.count { !it.isRead })
    }
}
