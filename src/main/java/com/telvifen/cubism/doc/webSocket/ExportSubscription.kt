package com.telvifen.cubism.doc.webSocket

/**
 * A session's subscription to a notification: whether it is on, and the API version the
 * subscription was made in (the notifications are written in it).
 */
class ExportSubscription(val enabled: Boolean, val version: String)
