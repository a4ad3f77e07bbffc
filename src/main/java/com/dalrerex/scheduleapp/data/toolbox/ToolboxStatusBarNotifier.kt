package com.dalrerex.scheduleapp.data.toolbox

/** The ongoing "toolbox check still unconfirmed" status-bar notice for one shift date. */
interface ToolboxStatusBarNotifier {
    fun show(date: String)
    fun clear(date: String)
}
