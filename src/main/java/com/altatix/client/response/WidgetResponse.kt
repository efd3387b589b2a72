package com.altatix.client.response

/** A card the app shows in the conversation: its id, its kind, a title and the data it renders. */
data class WidgetResponse(
    val widgetId: String,
    val kind: String,
    val title: String,
    val data: Map<String, Any?>,
)
