/*
 * Open base class with no members that FileChangeEvent extends.
 */
package com.telvifen.cubism.doc.files.event

open class FileChangeBase
