/*
 * Event carrying the new file and, privately, the possibly null previous one.
 */
package com.telvifen.cubism.doc.files.event

import java.io.File

class FileChangeEvent(private val previousFile: File?, val currentFile: File) : FileChangeBase()
