package net.calmelor.intercom.tv

import android.content.Context

import androidx.leanback.widget.GuidedAction

/**
 * The id is what click handlers use to tell actions apart, so it should be unique within the list.
 */
fun addAction(context: Context, actions: MutableList<GuidedAction>, actionId: Long, title: String, desc: String) {
    val action = GuidedAction.Builder(context)
        .id(actionId)
        .title(title)
        .description(desc)
        .build()
    actions.add(action)
}

fun createSubAction(
    context: Context,
    actions: MutableList<GuidedAction>,
    subActions: MutableList<GuidedAction>,
    actionId: Long,
    title: String,
    desc: String
) {
    val action = GuidedAction.Builder(context)
        .id(actionId)
        .title(title)
        .description(desc)
        .subActions(subActions)
        .build()
    actions.add(action)
}

fun addSubAction(
    context: Context,
    subActions: MutableList<GuidedAction>,
    actionId: Long,
    title: String,
    desc: String,
    checkSetId: Int,
    checked: Boolean
) {
    val action = GuidedAction.Builder(context)
        .id(actionId)
        .title(title)
        .description(desc)
        .checkSetId(checkSetId)
        .checked(checked)
        .build()
    subActions.add(action)
}

fun addSubActionWithoutCheck(
    context: Context,
    subActions: MutableList<GuidedAction>,
    actionId: Long,
    title: String,
    desc: String
) {
    // With no check set, this entry never shows a checkmark.
    val action = GuidedAction.Builder(context)
        .id(actionId)
        .title(title)
        .description(desc)
        .build()
    subActions.add(action)
}
