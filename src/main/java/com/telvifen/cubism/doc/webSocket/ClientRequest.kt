package com.telvifen.cubism.doc.webSocket

import com.telvifen.cubism.doc.webSocket.AppModelUidProvider.ApiVersion

/**
 * A request as a handler reads it: the API version it is written in, its "Data" object and the
 * session of the app that sent it (null before the app has registered).
 */
class ClientRequest(val version: ApiVersion, val data: HashMap<*, *>, val session: ClientSession?)
