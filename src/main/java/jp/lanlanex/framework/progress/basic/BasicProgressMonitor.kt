package jp.lanlanex.framework.progress.basic

/** The basic progress monitor: [jp.lanlanex.framework.progress.impl.DefaultProgress]. */
typealias BasicProgressMonitor = jp.lanlanex.framework.progress.impl.DefaultProgress
