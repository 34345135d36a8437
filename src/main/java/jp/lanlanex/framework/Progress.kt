package jp.lanlanex.framework

/** The progress of a task: [jp.lanlanex.framework.progress.Progress], imported from here by older code. */
typealias Progress = jp.lanlanex.framework.progress.Progress
