package com.telvifen.util.progress

import com.telvifen.util.async.ActionCallback

/**
 * 進捗付きで実行されるタスクに渡されるコールバック ([com.telvifen.util.SwingTaskRunner] が渡すもの)
 */
typealias ProgressTask = ActionCallback
