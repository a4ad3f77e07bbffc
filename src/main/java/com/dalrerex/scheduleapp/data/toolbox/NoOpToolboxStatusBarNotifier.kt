package com.dalrerex.scheduleapp.data.toolbox

/** [ToolboxStatusBarNotifier] that shows and clears nothing. */
object NoOpToolboxStatusBarNotifier : ToolboxStatusBarNotifier {
    /**
     * Both methods return immediately and ignore the date argument.
     */
    override fun show(date: String) = Unit
    override fun clear(date: String) = Unit
}
