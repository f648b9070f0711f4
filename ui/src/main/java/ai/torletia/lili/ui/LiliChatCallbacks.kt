package ai.torletia.lili.ui

/**
 * Actions the host app handles. Passing [None] hides the clear-session action.
 */
fun interface LiliChatCallbacks {
    fun clearSession()

    companion object {
        val None: LiliChatCallbacks = LiliChatCallbacks { }
    }
}
