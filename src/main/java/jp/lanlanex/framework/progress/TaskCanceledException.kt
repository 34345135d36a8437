package jp.lanlanex.framework.progress

import jp.lanlanex.framework.exception.CanceledException

/** Thrown by a [Progress] whose task was cancelled, at the next progress report of the task. */
class TaskCanceledException : CanceledException("task canceled")
