package com.telvifen.util.image2

/** [WatchService] が監視している [java.nio.file.WatchKey] に対するイベントの種類を示す列挙型です。*/
enum class WatchEventType {

    /**
     * NOT_SUPPORTED covers events that map to none of the other three kinds.
     */
    CREATED, DELETED, MODIFIED, NOT_SUPPORTED;

    companion object

}
